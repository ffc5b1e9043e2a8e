/*
 * Applies the action's tag values (mValues) to each target resolved by getTargetList. A data
 * provider takes the values and may re-execute. A widget is updated at once, after a delay through
 * a ModifyActionTimerTask on the shared static Timer, or over a duration through RunAnimation.
 * Each deferred path calls LoadView.incrementActionRefreshCount before scheduling work, and the
 * matching timer task or AnimationCompleteListener calls decrementActionRefreshCount when it
 * finishes, so increments and decrements must stay paired one-to-one. The delay and duration
 * properties are seconds, converted to milliseconds.
 */
package com.dalrilio.viz.actions;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is responsible for executing the modify action which causes an
 * RFWidget or a data provider to update its state.
 */
public class RFModifyAction extends RFAction
{
	/**
	 * One timer thread shared by all modify actions and created on first delayed or animated use.
	 * executeAnimation and RunAnimation schedule on it and rely on execute having created it.
	 */
	protected static Timer sTimer = null;
	protected TimerTask mTimerTask;
	
	/**
	 * 1000 / 33f is about 30.3, which the cast truncates to 30 ms.
	 */
	protected long ANIMATION_INTERVAL_MSEC = (long)(1000 / 33f); 
	
	public RFModifyAction(String onOperation, String conditional) 
		throws RFActionException
	{
		super(onOperation, conditional);
	}
	
	public String getName()
	{
		return "modify";
	}
		
	public boolean execute(RFObject rfObject, List<RFObject> callList)
			 throws RFActionException, RFShortcodeException, Exception 
	{
    	// When super.execute returns false, no target is touched and false is returned.
    	if (super.execute(rfObject, callList))
    	{
	    	// Resolve the targets of this action
	    	List<RFObject> targetList = getTargetList(rfObject, rfObject, callList);
	    	
	    	Iterator<RFObject> targetIter = targetList.iterator();
	    	while (targetIter.hasNext())
	    	{
	    		RFObject target = targetIter.next();
	    		if (null != target)
	    		{
		    		// The values are converted again for each target, so each target receives its
		    		// own list.
		    		List<TagValue> tagValues = mValues.toTagValues();
		    		
		    		if (target instanceof RFDataProvider)
		    		{
			        	// Data provider path: the values are set and merged, then autoExecute
			        	// decides whether the provider runs again. The return ends the loop, so
			        	// targets after the first data provider are not processed.
			        	target.setProperties(tagValues, true, false);
			        	target.mergeTagValues(tagValues);
			        	
			        	boolean fRebind = target.autoExecute(tagValues);
			        	if (fRebind)
			        	{
			        		// The provider's own execute result becomes the result of this action.
			        		return target.execute(rfObject, callList);
			        	}
			        	return true;
		    		}
		    		else if (target instanceof RFWidget)
		    		{
		    			RFWidget targetWidget = (RFWidget)target;
		    			
			        	// The values are compared as text with "0", so "0.0" takes the timed path
			        	// and parses to 0 ms.
			        	String delayString = getProperties().getStringProperty("delay", "0");
			        	String durationString = getProperties().getStringProperty("duration", "0");
			        	if (!durationString.equals("0"))
			        	{
			        		// For example, a duration of "1.5" gives 1500 ms.
			        		long durationMsec = (long)(1000.0f * Float.parseFloat(durationString));
			        		long delayMsec = (long)(1000.0f * Float.parseFloat(delayString));
			        		if (null == sTimer)
			        		{
			        			sTimer = new Timer();
			        		}
			        		
			        		Activity activity = targetWidget.getActivity();
			        		// The cast requires the widget's activity to implement
			        		// RFActivityInterface and throws ClassCastException otherwise.
			        		RFActivityInterface rfActivityInterface = (RFActivityInterface)activity;
							LoadView loadView = rfActivityInterface.getLoadView();
			        		executeAnimation(loadView.getMainWidget(), targetWidget, tagValues, rfObject, callList, delayMsec, durationMsec);
			        	}
			        	else if (!delayString.equals("0"))
			        	{
			        		if (null == sTimer)
			        		{
			        			sTimer = new Timer();
			        		}
			        		
			        		long delayMsec = (long)(1000.0f * Float.parseFloat(delayString));
			        		// Paired with the decrement in ModifyActionTimerTask.run once the
			        		// values are applied.
			        		LoadView.incrementActionRefreshCount();
			        		ModifyActionTimerTask timerTask = new ModifyActionTimerTask(targetWidget, tagValues);
			        		sTimer.schedule(timerTask, delayMsec);
			        	}
			        	else
			        	{
				        	// Immediate path, with no delay and no duration.
				        	targetWidget.mergeTagValues(tagValues);
				        	
				        	// This is necessary to handle width and height... since
				        	// we're not using them to explicitly change the layout
				        	TagValue.clear(targetWidget.getTagValues());
				        	targetWidget.setProperties(targetWidget.getTagValues(), false, false);

				        	// The widget is queued for refresh with the changed values.
				        	targetWidget.addToRefreshList(tagValues);
				        	
				        	// If the widget rebinds, its execute result is ignored and the loop
				        	// moves on to the next target.
				        	boolean fRebind = targetWidget.autoExecute(tagValues);
				    		if (fRebind)
				    		{
				    			targetWidget.execute(rfObject, callList);
				    		}
			        	}
		    		}
		    		else
		    		{
		    			// Only RFWidget and RFDataProvider targets are supported
		    			throw new RFActionException("RFModifyAction cannot be applied to class " +
		    										target.getClass());
		    		}
	    		}
	    	}
	    	
	    	return true;
    	}
		
		return false;
	}
	
	/**
	 * The values are set and merged first, then split. Interpolatable tags are animated, and the
	 * remaining fixed tags are applied only when the animation completes.
	 */
	public void executeAnimation(RFWidget rootWidget, RFWidget targetWidget, 
								 List<TagValue> tagValues, RFObject callerObject, 
								 List<RFObject> callList, long delayMsec, long durationMsec)
			throws Exception
	{
		targetWidget.setProperties(tagValues, true, false);
    	targetWidget.mergeTagValues(tagValues);

    	List<TagValue> interpolatedValues = new ArrayList<TagValue>();
		List<TagValue> fixedValues = new ArrayList<TagValue>();
		Iterator<TagValue> iter = tagValues.iterator();
		while (iter.hasNext())
		{
			TagValue tagValue = iter.next();
			if (tagValue.isInterpolatableTag())
			{
				interpolatedValues.add(new TagValue(tagValue));
			}
			else
			{
				fixedValues.add(tagValue);
			}
		}
		
		// With only fixed values there is nothing to animate, so they are applied by a timer task
		// after delayMsec.
		if (!fixedValues.isEmpty() && interpolatedValues.isEmpty())
		{
			LoadView.incrementActionRefreshCount();
			ModifyActionTimerTask timerTask = new ModifyActionTimerTask(targetWidget, fixedValues);
			sTimer.schedule(timerTask, delayMsec);
			
			targetWidget.addToRefreshList();
		}

		// RunAnimation receives the fixed values and hands them to a completion listener.
		if (!interpolatedValues.isEmpty())
		{
			new RunAnimation(callerObject, rootWidget, targetWidget, callerObject, callList, 
							 interpolatedValues, fixedValues, durationMsec, delayMsec);
		}
		else
		{
			Log.e("RFAction", "cannot execute animation on " + targetWidget.getId() +
				  " with " + tagValues.toString());
		}
	}

	/**
	 * This class sets up and starts the animations of a modify action.
	 */
	private class RunAnimation
	{
		protected Animation mAlphaAnimation;
		protected RFWidget mRootWidget;
		protected RFWidget mTarget;
		protected long mDuration;
		protected List<TagValue> mFinalValues;
		protected List<RFAnimation> mLayoutAnimationSet;
		
		/**
		 * Scans for a layout animation on a container widget that is a ScaleAnimation, or an
		 * AnimationSet holding one. The outer loop stops at the first match.
		 */
		public boolean anyContainersBeingResized(List<RFAnimation> layoutAnimationSet)
		{
			boolean result = false;
			
			Iterator<RFAnimation> iter = layoutAnimationSet.iterator();
			while (iter.hasNext() && !result)
			{
				RFAnimation rfAnimation = iter.next();
				if (!(rfAnimation.mRFWidget instanceof RFWidgetContainer))
				{
					continue;
				}
				if (rfAnimation.mAnimation instanceof ScaleAnimation)
				{
					result = true;
				}
				else if (rfAnimation.mAnimation instanceof AnimationSet)
				{
					// look for a scale animation inside the set
					Iterator<Animation> iterSet = ((AnimationSet)rfAnimation.mAnimation).getAnimations().iterator();
					while (iterSet.hasNext())
					{
						if (iterSet.next() instanceof ScaleAnimation)
						{
							result = true;
							break;
						}
					}
				}
			}
			
			return result;
		}
		
		/**
		 * The constructor does all the work: it builds the layout animations, attaches listeners,
		 * handles background color and alpha, then starts every animation.
		 */
		public RunAnimation(RFObject rfObject, RFWidget rootWidget, RFWidget targetWidget, 
				            RFObject callerObject, List<RFObject> callList,
				            List<TagValue> finalValues, List<TagValue> nonInterpolatedValues, 
				            long durationMsec, long delayMsec)
			throws Exception
		{
			mRootWidget = rootWidget;
			mTarget = targetWidget;
			mDuration = durationMsec;
			mFinalValues = finalValues;
			// The update parent is cast to RFLayoutWidget. The result may be null, which both
			// loops below check.
			mLayoutAnimationSet = RFAnimation.createAnimationSet((RFLayoutWidget)targetWidget.getUpdateParent(), targetWidget, finalValues);
			mAlphaAnimation = null;

			// only the first layout animation gets the completion listener
			boolean fSetCompletionListener = true;
			if (null != mLayoutAnimationSet)
			{
				Iterator<RFAnimation> iter = mLayoutAnimationSet.iterator();
				while (iter.hasNext())
				{
					RFAnimation rfAnimation = iter.next();
					if (fSetCompletionListener)
					{
						// One refresh count for the single listener attached to the first layout
						// animation.
						LoadView.incrementActionRefreshCount();
						rfAnimation.mAnimation.setAnimationListener(new AnimationCompleteListener(rootWidget, targetWidget, nonInterpolatedValues));
						fSetCompletionListener = false;
					}
					// Every layout animation gets the same duration and start offset, so they run
					// in step.
					rfAnimation.mAnimation.setDuration(mDuration);
					rfAnimation.mAnimation.setStartOffset(delayMsec);
				}
			}

			// If a tag appears more than once, the last matching value is kept.
			TagValue backgroundColorTagValue = null;
			TagValue backgroundAlphaTagValue = null;
			Iterator<TagValue> iter = mFinalValues.iterator();
			while (iter.hasNext())
			{
				TagValue tagValue = iter.next();
				if (tagValue.isTag("background-color"))
				{
					backgroundColorTagValue = tagValue;
				}
				else if (tagValue.isTag("alpha"))
				{
					backgroundAlphaTagValue = tagValue;
				}
			}
			// A background color always goes through a TransitionDrawable cross-fade. So does
			// alpha on a widget that cannot animate alpha directly. The final values are then
			// applied by a timer task once delayMsec and durationMsec have passed.
			if (null != backgroundColorTagValue || 
				(null != backgroundAlphaTagValue && !mTarget.supportsDirectAlpha()))
			{
				final TransitionDrawable transitionDrawable = RFAnimation.backgroundColorTransitionDrawable(mTarget.getActivity(), mTarget, mFinalValues);
				mTarget.getView().setBackgroundDrawable(transitionDrawable); 
				// the transition starts once the delay has passed
				mTarget.getView().postDelayed(new Runnable()
				{
					public void run()
					{
						// Cast to int for startTransition, so 1500 ms stays 1500.
						transitionDrawable.startTransition((int)durationMsec);
					}
				}, delayMsec);

				// Collects the color and alpha values that the cross-fade itself does not persist.
				List<TagValue> colorTagValues = new ArrayList<TagValue>();
				if (null != backgroundColorTagValue)
				{
					colorTagValues.add(backgroundColorTagValue);
				}
				if (null != backgroundAlphaTagValue)
				{
					colorTagValues.add(backgroundAlphaTagValue);
				}

				if (!fSetCompletionListener)
				{
					colorTagValues.addAll(nonInterpolatedValues);
				}
				if (!colorTagValues.isEmpty())
				{
					if (!fSetCompletionListener)
					{
						colorTagValues.addAll(nonInterpolatedValues);
						fSetCompletionListener = true;
					}
					
					// apply the final color values once the transition has finished
					LoadView.incrementActionRefreshCount();
					ModifyActionTimerTask timerTask = new ModifyActionTimerTask(mTarget, colorTagValues);
					// Scheduled for delayMsec + durationMsec, so the task lands as the transition
					// finishes.
					sTimer.schedule(timerTask, delayMsec + durationMsec);
				}
			}

			// allow alpha and layout transitions to be run at same time
			if (null != backgroundAlphaTagValue && mTarget.supportsDirectAlpha())
			{
				mAlphaAnimation = RFAnimation.createAlphaAnimation(targetWidget, backgroundAlphaTagValue);
				mAlphaAnimation.setDuration(mDuration);
				mAlphaAnimation.setStartOffset(delayMsec);
				List<TagValue> finishedValues = new ArrayList<TagValue>();
				finishedValues.add(backgroundAlphaTagValue);
				// When a layout listener already exists, the fixed values are also added to this
				// list, so both listeners apply them.
				if (!fSetCompletionListener)
				{
					finishedValues.addAll(nonInterpolatedValues);
				}
				
				// A second refresh count, paired with this alpha listener's decrement.
				LoadView.incrementActionRefreshCount();
				mAlphaAnimation.setAnimationListener(new AnimationCompleteListener(rootWidget, targetWidget, finishedValues));
			}

			if (null != mLayoutAnimationSet)
			{
				Iterator<RFAnimation> iter1 = mLayoutAnimationSet.iterator();
				while (iter1.hasNext())
				{
					RFAnimation rfAnimation = iter1.next();
					// Each animation starts on its own widget's view, which may differ from the
					// target.
					rfAnimation.mRFWidget.getView().startAnimation(rfAnimation.mAnimation);
				}
			}

			if (null != mAlphaAnimation)
			{
				mTarget.getView().startAnimation(mAlphaAnimation);
			}
		}
	}

	/**
	 * This class is a listener for animation complete.
	 */
	protected class AnimationCompleteListener implements Animation.AnimationListener
	{
		protected RFWidget mRootWidget;
		protected RFWidget mTargetWidget;
		protected List<TagValue> mNonInterpolatedValues;
		
		public AnimationCompleteListener(RFWidget rootWidget, RFWidget targetWidget,
										 List<TagValue> nonInterpolatedValues)
		{
			mRootWidget = rootWidget;
			mTargetWidget = targetWidget;
			mNonInterpolatedValues = nonInterpolatedValues;
		}
		
		/**
		 * Android calls this on the UI thread. The method applies the fixed values, forces a
		 * layout of the target alone, and clears the resize flag before releasing its refresh
		 * count.
		 */
		public void onAnimationEnd(Animation animation)
		{
        	// Apply the values that were not animated
            mTargetWidget.setProperties(mNonInterpolatedValues, true, false);
            mTargetWidget.fNeedsLayout = true;
            mTargetWidget.fChildrenNeedLayout = false;
        	mTargetWidget.applyLayout();
            mTargetWidget.setLayoutFlagResize(false);
            
            try
			{
	            // Wrapped so that a failure is logged instead of being thrown out of the animation
	            // callback.
	            LoadView.decrementActionRefreshCount(mRootWidget.getActivity());
			} 
			catch (Exception ex)
			{
    			Utility.LogException("RFAction", ex);
			}
		}

		public void onAnimationRepeat(Animation animation)
		{

		}
		
		public void onAnimationStart(Animation animation)
		{

		}
	}
	
	/**
	 * TimerTask.run executes on the Timer's background thread, so the update is posted to the
	 * activity's UI thread.
	 */
	private class ModifyActionTimerTask extends TimerTask
	{
		protected RFWidget mTarget;
		protected List<TagValue> mTagValues;
		
		public ModifyActionTimerTask(RFWidget target, List<TagValue> tagValues)
		{
			mTarget = target;
			mTagValues = tagValues;
		}
		
		public void run()
		{
    		mTarget.getActivity().runOnUiThread(new Runnable()
    		{
				public void run()
				{
					// Applies and merges the stored values, then queues the widget for refresh.
					mTarget.setProperties(mTagValues, false, false);
			        mTarget.mergeTagValues(mTagValues);
			        
			        mTarget.addToRefreshList();
		        	try
					{
                        // Releases the count taken when this task was scheduled.
                        LoadView.decrementActionRefreshCount(mTarget.getActivity());
					} 
					catch (Exception ex)
					{
		    			Utility.LogException("RFAction", ex);
					}
				}
    		});
		}
	}
}
