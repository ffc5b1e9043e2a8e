package com.dalrilio.viz.actions;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.CGPoint;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pairs a widget with the Android Animation to run on it. The static helpers build animations from
 * frame differences or from target property values.
 */
public class RFAnimation
{
	protected static final String TAG = "RFAnimation";
	
	public RFWidget mRFWidget;
	public Animation mAnimation;
	
	public RFAnimation(RFWidget rfWidget, Animation animation)
	{
		this.mRFWidget = rfWidget;
		this.mAnimation = animation;
	}
	
	/**
	 * Returns null unless the widget supports direct alpha and an end value is given. The start
	 * value is the widget's current "alpha" property. A non-numeric value makes Float.parseFloat
	 * throw NumberFormatException.
	 */
	public static Animation createAlphaAnimation(RFWidget rfWidget, TagValue alphaEnd)
	{
      AlphaAnimation animation = null;
      
      if (rfWidget.supportsDirectAlpha() && alphaEnd != null)
      {
         List<TagValue> tagValueList = new ArrayList<TagValue>(1);
         
         // The null value is a slot that getProperties fills with the widget's current alpha.
         TagValue alphaStart = new TagValue("alpha", null);
         tagValueList.add(alphaStart);
         rfWidget.getProperties(tagValueList);
         
         float startAlpha = Float.parseFloat(alphaStart.mValue);
         float endAlpha = Float.parseFloat(alphaEnd.mValue);
         animation = new AlphaAnimation(startAlpha, endAlpha); 
      }
      
      return animation;
	}
	
	/**
	 * create a TranslateAnimation and/or ScaleAnimation from differences, if any, between startRect and endRect.
	 * 
	 * @return the animation, or null if the rects are equal
	 */
	public static Animation createTranslateScaleAnimation(Context context, RFWidget rfWidget, CGRect startRect, CGRect endRect)
	{
	   List<Animation> animationList = new ArrayList<Animation>();
	   
      if (!endRect.size.equals(startRect.size))
      {
         // Scale factors are end size over start size in device units. For example, a width going
         // from 100 to 150 gives xscale 1.5.
         float xscale = CGSize.widthToDevice(endRect.size.width) / CGSize.widthToDevice(startRect.size.width);
         float yscale = CGSize.heightToDevice(endRect.size.height) / CGSize.heightToDevice(startRect.size.height);
         // The four-argument ScaleAnimation pivots at the view's top-left corner, so scaling never
         // moves the origin. Position changes are handled only by the translation below.
         ScaleAnimation scale = new ScaleAnimation(1.0f, xscale, 1.0f, yscale);
         // Keeps the view drawn at the final scale after the animation ends, instead of snapping
         // back to its original size.
         scale.setFillAfter(true);
         scale.setFillEnabled(true);
         animationList.add(scale); 
      }
      
      if (!endRect.origin.equals(startRect.origin))
      {
         // Deltas are relative to the current position, because the translation starts at 0. For
         // example, an x origin going from 10 to 40 gives xDelta 30, which moves the view right.
         float xDelta = CGPoint.xToDevice(endRect.origin.x) - CGPoint.xToDevice(startRect.origin.x);
         float yDelta = CGPoint.yToDevice(endRect.origin.y) - CGPoint.yToDevice(startRect.origin.y);
         TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f, 
               TranslateAnimation.ABSOLUTE, xDelta, 
               TranslateAnimation.ABSOLUTE, 0f, 
               TranslateAnimation.ABSOLUTE, yDelta);
         // Applies the starting transformation before the animation begins, so the view does not
         // flash at another position during any start offset.
         translate.setFillBefore(true);
         translate.setFillEnabled(true);
         animationList.add(translate);
      }

      Animation animation;
      
      // No change gives null and a single change is returned as is. Both changes go into an
      // AnimationSet that shares one interpolator, so scale and translation keep the same timing
      // curve.
      if (animationList.size() == 0)
      {
         animation = null;
      }
      else if (animationList.size() == 1)
      {
         animation = animationList.get(0);
      }
      else
      {
         // multiple animations added to an AnimationSet with shared interpolator = true
         AnimationSet animationSet = new AnimationSet(true);      
         for (Animation item : animationList)
         {
            animationSet.addAnimation(item);
         }
         animation = animationSet;
      }
      
      return animation;
	}
	
	/**
	 * recursive function called by createAnimationSetOld
	 * 
	 * @param widget
    * @param animationSet
	 */
   public static void getAnimations(RFWidget widget, List<RFAnimation> animationSet)
   {
      // Compares each widget's saved previous frame with its current frame. It walks depth-first,
      // so a parent's animation is added before its children's. Results build up in the caller's
      // list.
      Animation animation = createTranslateScaleAnimation(widget.getActivity(), widget, widget.getPreviousFrame(), widget.getFrame());
		if (animation != null)
		{
			animationSet.add(new RFAnimation(widget, animation));
		}
		   
      if (widget instanceof RFWidgetContainer)
      {
         RFWidgetContainer container = (RFWidgetContainer)widget;
         
         RFWidget[] childList = container.getSubwidgets();      
         
         for (RFWidget child : childList)
         {
            getAnimations(child, animationSet);
         }
      }
   }
   
   /**
    * Return true if any widgets included in animationSet that are containers have an animaiton 
    * that includes scaling, arguing in favor of calling applyLayout() up front to create the
    * animation. 
    * 
    * @param layoutAnimationSet
    */
   public static boolean anyContainersBeingResized(List<RFAnimation> layoutAnimationSet)
   {
      // Only a top-level ScaleAnimation, or one placed directly inside an AnimationSet, is
      // detected. Nested sets are not searched.
      for (RFAnimation rfAnimation : layoutAnimationSet)
      {
         if (!(rfAnimation.mRFWidget instanceof RFWidgetContainer))
            continue;
         
         if (rfAnimation.mAnimation instanceof ScaleAnimation)
            return true;
         
         // check for a multi-property or combination animation
         if (!(rfAnimation.mAnimation instanceof AnimationSet))
            continue;
            
         for (Animation animation : ((AnimationSet)rfAnimation.mAnimation).getAnimations())
         {
            if (animation instanceof ScaleAnimation)
               return true;
         }         
      }
      
      return false;
   }
   
	/**
	 * create a List<RFAnimation> from the difference between the current and just-changed layout.
	 * 
	 * @param rootWidget
	 * @param targetWidget
	 * @param tagValueList
	 * @return the list of animations, empty if the layout was applied directly
	 */
	public static List<RFAnimation> createAnimationSetOld(RFWidget rootWidget, RFWidget targetWidget, List<TagValue> tagValueList)
	{
	   long beforeTime = System.currentTimeMillis();
	   
      targetWidget.setLayoutFlagResize(true, tagValueList);
      
      CGRect rect = CGRect.CGRectIntegral(RFLayoutWidget.getInternalLayoutRectForWidget(rootWidget, new CGRect(rootWidget.getFrame())));
      
      targetWidget.setLayoutFlagResize(true, tagValueList);
            
      // Must run before layoutWidgetContentsInRect, so the previous frames hold the pre-layout
      // geometry that getAnimations compares against.
      rootWidget.savePreviousFrame();
      rootWidget.setChildLayoutFlag();
      rootWidget.layoutWidgetContentsInRect(rect);
      
      long afterTime = System.currentTimeMillis();      
      Log.d(LoadView.TAG_TIME, "refresh layout time = " + (afterTime - beforeTime) + " msec");
      
      List<RFAnimation> animationSet = new ArrayList<RFAnimation>();
      
      getAnimations(rootWidget, animationSet);
      
      // check for animations on any container widgets that are being scaled and if any found,
      // apply the the change without animation, otherwise ScaleAnimation is much much slower
      if (anyContainersBeingResized(animationSet))
      {
         // Commits the new layout at once. The empty list tells the caller there is nothing to
         // animate.
         rootWidget.applyLayout();
         animationSet.clear();
      }
      
      // Cleared on both paths, whether or not animations are returned.
      rootWidget.setLayoutFlag(false);

		return animationSet;
	}
	
   /**
    * create an animation for targetWidget from its current frame to the frame computed from tagValueList
    * and returns a List of it.
    * 
    * @param parentWidget
    * @param targetWidget
    * @param tagValueList
    * @return the list, or null if the frame does not change
    */
   public static List<RFAnimation> createAnimationSet(RFLayoutWidget parentWidget, RFWidget targetWidget, List<TagValue> tagValueList)
   {
      // The new properties are applied and merged first, so the frame computed below reflects
      // them.
      targetWidget.setProperties(tagValueList, false, false);
      targetWidget.mergeTagValues(tagValueList);

      CGRect absoluteLayoutRect = new CGRect(parentWidget.getBounds());
      
      // Marks only this widget for layout, not its children, so getWidgetFrame computes just the
      // target's frame.
      targetWidget.fNeedsLayout = true;
      targetWidget.fChildrenNeedLayout = false;

      // first determine the new frame for the targetWidget, ignoring constraints from the size of the parent widget

      RFLayoutWidget.RFFrameWithOffset frameAndOffset = parentWidget.getWidgetFrame(targetWidget, absoluteLayoutRect, 0, 0, false, true);

      targetWidget.fNeedsLayout = false;
      
      List<RFAnimation> animationList;

      // Returns null rather than an empty list when nothing changes, unlike createAnimationSetOld,
      // so callers must check for null.
      if (frameAndOffset.frame.equals(targetWidget.getFrame()))
      {
         animationList = null;
      }
      else
      {
         // The original frame is captured before setFrame replaces it, and is used as the start of
         // the animation.
         CGRect originalFrame = targetWidget.getFrame();
         
         // set the new frame on the target Widget and interpolate from the original to the new
         targetWidget.setFrame(frameAndOffset.frame);

         Animation animation = createTranslateScaleAnimation(targetWidget.getActivity(), targetWidget, originalFrame, frameAndOffset.frame);
         RFAnimation rfAnimation = new RFAnimation(targetWidget, animation);

         animationList = new ArrayList<RFAnimation>();
         animationList.add(rfAnimation);
      }
      
      return animationList;
   }
	
	/**
	 * create an Animation for a RFWidget from the end values of width and height (a scale),
	 * top and left position (a translation) and alpha. Returns null if none of these are set.
	 * 
	 * @param context
	 * @param rfWidget
	 * @param endValues
	 */
	public static Animation createAnimation(Context context, RFWidget rfWidget, List<TagValue> endValues)
	{
      List<Animation> animationList = new ArrayList<Animation>();
      
		TagValue widthEnd = TagValue.find("width", endValues);
      TagValue heightEnd = TagValue.find("height", endValues);
      if (widthEnd != null || heightEnd != null)
      {
         // find the widget's current size and if either width or height is null, use existing value
         List<TagValue> tagValueList = new ArrayList<TagValue>(2);
         
         TagValue widthStart = new TagValue("width", null);
         tagValueList.add(widthStart);
         TagValue heightStart = new TagValue("height", null);
         tagValueList.add(heightStart);
         rfWidget.getProperties(tagValueList);
         
         
   		// A missing end width or height falls back to the start value, giving a factor of 1 on
   		// that axis.
   		float startWidth  = rfWidget.getScaledValue(widthStart);
         float startHeight = rfWidget.getScaledValue(heightStart);
		   float endWidth = widthEnd != null ? rfWidget.getScaledValue(widthEnd) : startWidth;
         float endHeight = heightEnd != null ? rfWidget.getScaledValue(heightEnd) : startHeight;
         // For example, a height going from 200 to 100 gives yscale 0.5. As elsewhere, the scale
         // pivots at the top-left corner.
         float xscale = CGSize.widthToDevice(endWidth)/CGSize.widthToDevice(startWidth);
         float yscale = CGSize.heightToDevice(endHeight)/CGSize.heightToDevice(startHeight);
      
         ScaleAnimation scale = new ScaleAnimation(1.0f, xscale, 1.0f, yscale);
         animationList.add(scale); 
      }
      
      TagValue topPositionEnd = TagValue.find("top-position", endValues);
      TagValue leftPositionEnd = TagValue.find("left-position", endValues);
      if (topPositionEnd != null || leftPositionEnd != null) 
      {
         // find the widget's current position and if either top or left is null, use existing value
         List<TagValue> tagValueList = new ArrayList<TagValue>(2);
         
         TagValue topPositionStart = new TagValue("top-position", null);
         tagValueList.add(topPositionStart);
         TagValue leftPositionStart = new TagValue("left-position", null);
         tagValueList.add(leftPositionStart);
         rfWidget.getProperties(tagValueList);

         float startTop = rfWidget.getScaledValue(topPositionStart);
         float startLeft = rfWidget.getScaledValue(leftPositionStart);
         float endTop = topPositionEnd != null ? rfWidget.getScaledValue(topPositionEnd) : startTop;
         float endLeft = leftPositionEnd != null ? rfWidget.getScaledValue(leftPositionEnd) : startLeft;
         float startLeftPx = CGSize.widthToDevice(startLeft);
         float endLeftPx = CGSize.widthToDevice(endLeft);
         float startTopPx = CGSize.heightToDevice(startTop);
         float endTopPx = CGSize.heightToDevice(endTop);
         // As in createTranslateScaleAnimation, the translation runs from 0 by the delta, because
         // its offsets are relative to the view's own position.
         TranslateAnimation translate = new TranslateAnimation(
               Animation.ABSOLUTE,  0f, Animation.ABSOLUTE,  endLeftPx - startLeftPx,
               Animation.ABSOLUTE,  0f, Animation.ABSOLUTE,  endTopPx - startTopPx );
         animationList.add(translate);         
      }
      
      // Alpha is animated only for widgets that support direct alpha. For other widgets an "alpha"
      // end value is ignored here.
      if (rfWidget.supportsDirectAlpha())
      {
         TagValue alphaEnd = TagValue.find("alpha", endValues);
         if (alphaEnd != null)
         {
            List<TagValue> tagValueList = new ArrayList<TagValue>(1);
            
            TagValue alphaStart = new TagValue("alpha", null);
            tagValueList.add(alphaStart);
            rfWidget.getProperties(tagValueList);
            
            float startAlpha = Float.parseFloat(alphaStart.mValue);
            float endAlpha = Float.parseFloat(alphaEnd.mValue);
            AlphaAnimation alpha = new AlphaAnimation(startAlpha, endAlpha); 
            animationList.add(alpha);
         }
      }
            
      Animation animation;
      if (animationList.size() == 0)
      {
         animation = null;
      }
      else if (animationList.size() == 1)
      {
         animation = animationList.get(0);
      }
      else
      { // multiple animations added to an AnimationSet with shared interpolator = true
         // Several property changes share one interpolator, so they move in step.
         AnimationSet animationSet = new AnimationSet(true);      
         for (Animation item : animationList)
         {
            animationSet.addAnimation(item);
         }
         animation = animationSet;
      }
            
      return animation;
	}
	
	/**
	 * Builds a two-layer transition from the widget's current background color. The end layer is
	 * either the given "background-color", or the start color faded to the given "alpha". The
	 * caller must start the transition for it to animate.
	 */
	public static TransitionDrawable backgroundColorTransitionDrawable(Context context, RFWidget rfWidget, List<TagValue> endValues)
	{
		TagValue colorEnd = TagValue.find("background-color", endValues);
		
		List<TagValue> tagValueList = new ArrayList<TagValue>(1);
		
		TagValue colorStart = new TagValue("background-color", null);
		tagValueList.add(colorStart);
		rfWidget.getProperties(tagValueList);

		int colorStartColor = Utility.getColorHexValue(colorStart.mValue);
		Drawable[] layers = new Drawable[2];
		layers[0] = new ColorDrawable(colorStartColor);
		TransitionDrawable transitionDrawable;
		
		if (colorEnd == null)
		{
			// no end color: transition the start color to the end alpha
			TagValue alphaEnd = TagValue.find("alpha", endValues);
			// With no "background-color" end value, an "alpha" end value is required. Otherwise
			// alphaEnd is null and this line throws NullPointerException.
			float alpha = Float.parseFloat(alphaEnd.mValue);
			int colorEndColor = Utility.getColorHexValue(colorStart.mValue);
			layers[1] = new ColorDrawable(colorEndColor);
			// Converts 0..1 to 0..255 by truncating, so 0.5 gives 127.
			int pixelAlpha = (int) (alpha * 255);
			layers[1].setAlpha(pixelAlpha);
		}
		else
		{	
			int colorEndColor = Utility.getColorHexValue(colorEnd.mValue);
			layers[1] = new ColorDrawable(colorEndColor);
		}

		transitionDrawable = new TransitionDrawable(layers);
		// An alpha-only change cross-fades, so the start layer is not drawn under the end layer once
		// done (the widget's alpha goes to both layers).
		transitionDrawable.setCrossFadeEnabled(colorEnd == null);

		return transitionDrawable;
	}	

}
