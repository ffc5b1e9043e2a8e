/*
 * Shows a bitmap in an image view and gets it from embedded assets, the bitmap cache or a web
 * download, depending on the "image" property. setPropertiesInternal records the name and the
 * sizing options, then grabImageBitmap tries assets and the cache at once. Otherwise it starts a
 * request whose result reaches SetImageHandler, which decodes the response while writing it to the
 * cache and posts SetImageRunnable to the UI thread. While a download is pending and the indicator
 * is enabled, mView is an RFSimpleFrame that wraps the image view and a ProgressBar, and
 * removeLoadingIndicator later unwraps it. mCurrentHandler tracks the pending request so that a
 * newer image or recycleBitmap can cancel it.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.cache.CacheInputStream;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.network.WebRequest;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFImageView;
import com.dalrilio.viz.views.RFSimpleFrame;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RFImageWidget extends RFWidget
{
	/**
	 * Shared by all instances: addBitmapToCount raises these and removeBitmapFromCount lowers
	 * them, and in this class they feed only the debug log lines.
	 */
	public static int sLiveImageCount = 0;
	public static int sLiveImagePixels = 0;
	private static final int BITMAP_INCREMENT_SIZE = 4096;

	/**
	 * Posted through runOnUiThread, so the view is changed on the UI thread.
	 */
	public class SetImageRunnable implements Runnable
	{
		protected RFImageWidget mImageWidget;
		protected Bitmap mBitmap;
		
		public SetImageRunnable(RFImageWidget imageWidget, Bitmap bm)
		{
			mImageWidget = imageWidget;
			mBitmap = bm;
		}
		
		@Override
		public void run() 
		{
			// The indicator has to go before the cast below, because while it is shown the
			// widget's view is the RFSimpleFrame, not an ImageView.
			if(!mfHideLoadingIndicator)
				removeLoadingIndicator();

			ImageView imageView = (ImageView)mImageWidget.getView();
			
			imageView.setImageBitmap(mBitmap);
			// The new bitmap may change the preferred size, so layout is refreshed right after it
			// is set.
			refreshOnNewImage();
		}
	}
	
	protected static final String[] SIZE_CONSTANTS = {"width", "height", "max-width", "max-height"};
	protected static final String TAG = "RFImageWidget"; 
	
	/**
	 * Trimmed name of the image shown or being fetched. setPropertiesInternal compares against it
	 * to skip reloading, and restoreBitmap uses it to fetch again when the view has lost its
	 * bitmap.
	 */
	protected String 		mImageName = null;
	protected String 		mMaxWidth = null;
	protected String 		mMaxHeight = null;
	protected boolean		mfAllowStretch = false;
	/**
	 * Defaults to true, so no progress bar appears unless "hide-loading-indicator" is set to
	 * false.
	 */
	protected boolean		mfHideLoadingIndicator = true;
	/**
	 * Handler of the one outstanding download, or null; it is cancelled whenever a new load starts
	 * or the bitmap is recycled.
	 */
	protected SetImageHandler 	mCurrentHandler;
	
	/**
	 * Cap, in device pixels, on the square the progress bar is measured to in setFrame.
	 */
	protected final int PROGRESS_BAR_SIZE = 72;
	protected final int MAX_IMAGE_SIZE = 64 * 1024;
	
	/**
	 * When fAssignTagValues is false, no view is built here, and createView must run before
	 * anything that touches mView.
	 */
	public RFImageWidget(Activity activity, boolean fAssignTagValues, String widgetName, List<RFObject> objectList) 
	{
		super(activity, widgetName, objectList);
		
		if(fAssignTagValues)
			createView(activity);
	}

	@Override
	public void createView(Context context) 
	{	
		// CENTER_CROP matches the default mfAllowStretch of false used by setDeviceImageScaling.
		mView = new RFImageView(this, context);    
		((ImageView)mView).setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * The cast of child 0 holds because createLoadingIndicator adds the image view to the frame
	 * before the progress bar.
	 */
	public RFImageView getImageView()
	{
		// if we have used a loading indicator, then we have a 
		// RFSimpleFrame as the parent of the ImageView that displays
		// the image, so we have to get the first child

		if(mView instanceof RFSimpleFrame)
			return (RFImageView)((ViewGroup)mView).getChildAt(0);
		
		return (RFImageView)mView;
	}
	
	@Override
	public void init()
	{
		// Only a widget that had an image name recycles its bitmap here; the other fields go back
		// to their defaults so a reused widget starts fresh.
		if(mImageName != null) // if we had a bitmap image
		{
			recycleBitmap();
			mImageName = null;
		}

		mMaxWidth = null;
		mMaxHeight = null;
		mfAllowStretch = false;
		mfHideLoadingIndicator = true; 
	}
	
	@Override
	public void setOnTouchListener(View.OnTouchListener listener)
	{
		mOnTouchListener = listener;
		// The listener goes on the inner image view, so it keeps working whether or not the
		// loading frame wraps it.
		getImageView().setOnTouchListener(mOnTouchListener);
	}
	
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> properties, boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException 
	{
		boolean fLoadImage = false;
		// The base class takes its own tags first, and only the leftovers are examined here; tags
		// not known here are returned to the caller.
		List<TagValue> unprocessedTagValues = super.setPropertiesInternal(properties, fAddShortcodes, fExecute);
		List<TagValue> unclaimedTagValues = new ArrayList<TagValue>();
		RFImageView imageView = getImageView();
		String imageName = null;
		
        for(int iProp = 0; iProp < unprocessedTagValues.size(); ++iProp)
        {
        	TagValue tv = unprocessedTagValues.get(iProp);
        	
        	// A null value is skipped entirely, so only an empty string clears the image.
        	if(tv.mValue == null)
        		continue;
    	
        	if(tv.mTag.equals("image"))
        	{
        		// An empty "image" releases the current bitmap and leaves fLoadImage false, so
        		// nothing new is fetched.
        		if(tv.mValue == null || tv.mValue.equals(""))
        			recycleBitmap();
        		
    			if((tv.mValue != null) && !tv.mValue.equals("")) // new value
    			{
    				// The raw value is compared to the trimmed stored name: with "a.png" loaded,
    				// "a.png" causes no reload but " a.png" does.
    				if((mImageName == null) || !tv.mValue.equals(mImageName))
        				fLoadImage = true;
    			}
    			
    			imageName = tv.mValue;
        	}
    		else if(tv.mTag.equals("allow-stretch"))
    		{
    			mfAllowStretch = Utility.getBoolean(tv.mValue);
    			// Scaling is reapplied at once so a change of allow-stretch shows without waiting
    			// for the next setFrame.
    			setDeviceImageScaling(getFrame().size, imageView);
    		}
    		else if(tv.mTag.equals("max-width"))
    		{
    			mMaxWidth = tv.mValue;
    		}
    		else if(tv.mTag.equals("max-height"))
    		{
    			mMaxHeight = tv.mValue;
    		}  		
    		else if(tv.mTag.equals("hide-loading-indicator"))
    		{
    			mfHideLoadingIndicator = Utility.getBoolean(tv.mValue);
    		}  		
    		else
    			unclaimedTagValues.add(tv);
        }

        // The load waits until after the loop, so options such as hide-loading-indicator apply
        // however the tags are ordered.
        if(fLoadImage)
        {
			// Recycling first cancels any pending request and frees the old bitmap before the new
			// one is counted.
			recycleBitmap();
        	mImageName = imageName.trim();
            grabImageBitmap(mImageName);
        }
        
		return unclaimedTagValues;
	}

	@Override
	public int applyAlphaToView(float fAlpha) 
	{
		// Maps 0..1 to 0..255 by truncation, e.g. 0.5 gives 127.5, stored as 127.
		int nAlpha = (int) (fAlpha * 255.0f);

		if(!(mView instanceof RFImageView))
		{
			// With the loading frame in place only the image view fades; the progress bar keeps
			// full alpha.
			RFSimpleFrame frame = (RFSimpleFrame)mView;
			ImageView iv = (ImageView)frame.getChildAt(0);
			iv.setAlpha(nAlpha);
		}
		else
			((RFImageView)mView).setAlpha(nAlpha);

		return nAlpha;
	}

    /**
     * Wraps the image view so a spinner can sit over it; it returns early when mView is already a
     * frame, so repeated calls never nest frames.
     */
    protected void createLoadingIndicator()
	{
		// To display the loading indicator, we create a new "depth" to the
		// UI hierarchy as follows:
		//
		// RFSimpleFrame
		// 	- RFImageView
		// 	- ProgressBar
		
		if(!(mView instanceof RFImageView))
			return;
	
		RFSimpleFrame frame = new RFSimpleFrame(this,  mView.getContext());
		
		ViewGroup parentView = (ViewGroup)mView.getParent();
		
		if(parentView != null)
		{
			// The frame takes the image view's slot at the same index, so the order of siblings in
			// the parent is kept.
			int index = parentView.indexOfChild(mView);
			parentView.removeView(mView);

			parentView.addView(frame, index);
		}

		// The image view must leave its old parent before this, because an Android view can have
		// only one parent.
		frame.addView(mView);
		frame.setWidget(this);
		
		ProgressBar progressBar = new ProgressBar(mView.getContext()); 

		progressBar.setIndeterminate(true);	
		frame.addView(progressBar);
		
		progressBar.invalidate();
		// From here on mView is the frame, which is what getImageView, setFrame, applyLayout and
		// removeLoadingIndicator test for.
		mView = frame;
	}
	
	/**
	 * Undoes createLoadingIndicator and does nothing when mView is already the bare image view.
	 */
	protected void removeLoadingIndicator()
	{
		if(!(mView instanceof RFImageView))
		{
			RFSimpleFrame frame = (RFSimpleFrame)mView;
			ImageView imageView = (ImageView)frame.getChildAt(0);
			ViewGroup parentView = (ViewGroup)frame.getParent();
			
			if(parentView != null)
			{
				int index = parentView.indexOfChild(frame);
				parentView.removeView(frame);
	
				// The image view is detached from the frame before it joins the parent at the
				// frame's old index, for the same single-parent rule.
				frame.removeView(imageView);
				parentView.addView(imageView, index);
	
				int newIndex = parentView.indexOfChild(imageView);
	
				Log.d(TAG, "removeLoadingIndicator frame index = " + index + " image index = " + newIndex);
			}
			else // a frame not yet attached lets go of the ImageView too, so a layout can take it
				frame.removeView(imageView);

			mView = imageView;
		}
	}

	/**
	 * No layout refresh happens while a view is being parsed.
	 */
	protected void refreshOnNewImage()
	{
		// going to do a re-layout when the image bitmap is loaded
		// so that any layout sizes that are based on the bitmap will
		// be correctly resolved.
		
		if(LoadView.inParseView())
			return;
		
		// With explicit width and height the size does not depend on the bitmap, so a redraw is
		// enough; otherwise ancestors are laid out again so they pick up the new preferred size.
		if(settings.settingExists("height") && settings.settingExists("width"))
			getView().invalidate();
		else
			refreshAncestorList(null);
	}

	protected void grabImageBitmap(String bitmapName)
	{		
		// Cancelling the earlier request keeps a late answer for an older image from replacing
		// this one.
		if(mCurrentHandler != null)
		{
			mCurrentHandler.setCancel(true);
			mCurrentHandler = null;
		}
		
		ImageView 	imageView = getImageView();
		Bitmap 		bitmap = null;
		
		// This action fires before any source is tried; each route below then fires "image-loaded"
		// or "image-not-found", except when no download URL can be formed.
		executeMatchingActions("image-began-loading", mObjectList);
		
		if(Utility.isDeviceResource(bitmapName))
		{
			// The URL denotes a resource in the embedded assets
			
			String imageFileName = bitmapName.substring("device://".length());
			
			if(!getImageFromEmbeddedAsset(imageView, imageFileName))
				executeMatchingActions("image-not-found", mObjectList);
		}
		else
		{
			if((bitmapName != null) && Uri.parse(bitmapName).isAbsolute())
			{
				// the bitmapName is an absolute URL

				// check to see if the image is in the cache
				bitmap = Config.getBitmapCache().getBitmap(mActivity, bitmapName);	
			
				if(bitmap != null)
				{
					// A cache hit is counted and shown synchronously, with no handler and no
					// indicator.
					addBitmapToCount(bitmap, bitmapName);
					imageView.setImageBitmap(bitmap);
					refreshOnNewImage();
					executeMatchingActions("image-loaded", mObjectList);
				}
				else
				{
					// Add loading indicator
					if(!mfHideLoadingIndicator)
						createLoadingIndicator();
					
					// The handler becomes mCurrentHandler before the request starts, so a
					// following grabImageBitmap or recycleBitmap can cancel it.
					SetImageHandler handler = new SetImageHandler(this, bitmapName);
			
					mCurrentHandler = handler;
					
					BackgroundHandler bh = new BackgroundHandler(handler);
					WebService.makeRequest(bitmapName, false, bh); 
				}
			}
			else
			{
				// now try to see if the fileName refers to an image
				// file that is embedded with the application
				
				if(!getImageFromEmbeddedAsset(imageView, bitmapName))
				{
					SetImageHandler handler = null;
					// A relative name not found in the assets is turned into a download URL; a
					// null URL ends the load with no action fired.
					String url = LoadView.getDownloadUrl(this, bitmapName); // turn the download file name into a full URL
					
					if(url == null)
					{
						Log.e(TAG, "grabImageBitmap bitmapName is null");
						return;
					}
					
					// check the cache first
					bitmap = Config.getBitmapCache().getBitmap(mActivity, url);	
				
					if(bitmap != null)
					{
						addBitmapToCount(bitmap, url);
						imageView.setImageBitmap(bitmap);
						refreshOnNewImage();
						executeMatchingActions("image-loaded", mObjectList);
					}
					else
					{
						// Add loading indicator
						if(!mfHideLoadingIndicator)
							createLoadingIndicator();
						
						// The handler keeps the plain name, not the URL, and uses it only for log
						// lines.
						handler = new SetImageHandler(this, bitmapName);
						
						mCurrentHandler = handler;
						
						BackgroundHandler bh = new BackgroundHandler(handler);			
						
						WebService.makeRequest(url, bh);
					}	
				}
			}
		}
	}

	/**
	 * Returns true only when the asset was opened, decoded and shown; a missing asset or a null
	 * decode gives false so the caller can try elsewhere.
	 */
	public boolean getImageFromEmbeddedAsset(ImageView imageView, String imagePath)
	{
		AssetManager assetMan = imageView.getContext().getAssets();
		Bitmap bitmap = null;
		InputStream is = null;
		
		if(imagePath == null || imagePath.equals(""))
			return false;
		
		// A leading slash means a path from the asset root, e.g. "/img/a.png" opens "img/a.png";
		// other paths are joined to mDownloadPrefix when it is set.
		if(imagePath.charAt(0) == '/')
			imagePath = imagePath.substring(1);
		else if(mDownloadPrefix != null)
			imagePath = Utility.combinePath(mDownloadPrefix, imagePath);

		try 
		{
			is = assetMan.open(imagePath);
			
			try
			{
				bitmap = decodeStream(is, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
			}
			catch(OutOfMemoryError oomex)
			{
				Utility.LogException(TAG, oomex);
				LoadView.onLowMemory(mActivity);
			}
			
			if(bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
				addBitmapToCount(bitmap, imagePath);
				refreshOnNewImage();
				executeMatchingActions("image-loaded", mObjectList);
			}
			else
			{
				// A decode that yields no bitmap is reported as a memory shortage before failing.
				LoadView.onLowMemory(mActivity);
				return false;
			}
		} 
		catch(IOException ex) 
		{
			return false;
		}
		finally
		{
			try 
	        {
	            is.close();
	        } 
	        catch(Exception e){}
		}	

		return true;
	}
	
	/**
	 * Only mfAllowStretch decides the outcome: FIT_XY fills the bounds and ignores the aspect
	 * ratio, while CENTER_CROP keeps the ratio and crops the overflow.
	 */
	public void setDeviceImageScaling(CGSize size, RFImageView imageView)
	{
		if(mfAllowStretch)
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		else
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	@Override
	public void setFrame(CGRect frame) 
	{
		super.setFrame(frame);

		if(mView instanceof RFSimpleFrame)
		{
			// ORing EXACTLY into a pixel count builds a measure spec, so the image view is forced
			// to the frame's measured size.
			int width = mView.getMeasuredWidth() | View.MeasureSpec.EXACTLY;
			int height = mView.getMeasuredHeight() | View.MeasureSpec.EXACTLY;	
			
			RFImageView imageView = (RFImageView) ( (RFSimpleFrame)mView).getChildAt(0);

			// set the appropriate measure of the RFImageView
			
			imageView.measure(width, height);

			// The spinner is measured to a square: a 200x150 frame gives 72x72, while a 60x40
			// frame gives 40x40, the smaller side.
			ProgressBar progressBar = (ProgressBar) ( (RFSimpleFrame)mView).getChildAt(1); 

			// set the default measured size for the ProgressBar in this widget
			
			if(mView.getMeasuredWidth() > PROGRESS_BAR_SIZE || mView.getMeasuredHeight() > PROGRESS_BAR_SIZE )
			{
				width = PROGRESS_BAR_SIZE | View.MeasureSpec.EXACTLY;
				height =  PROGRESS_BAR_SIZE | View.MeasureSpec.EXACTLY;	
				progressBar.measure(width, height);
			}
			else
			{
				int dim = Math.min(mView.getMeasuredWidth(), mView.getMeasuredHeight());
				
				width = dim | View.MeasureSpec.EXACTLY;
				height =  dim | View.MeasureSpec.EXACTLY;	
				progressBar.measure(width, height);
			}
			
			setDeviceImageScaling(frame.size, imageView);
		}
		else
			setDeviceImageScaling(frame.size, (RFImageView)mView);
	}
	
	@Override
	public void applyLayout()
	{
		if(getView() != null)
		{
			// mFrame is in virtual units; sizeToDevice gives the device-pixel rectangle used for
			// layout.
			CGRect frame = mFrame.sizeToDevice();
			
			Log.d(TAG, "applyLayout virtual " + getId() + " " + mFrame.toString());
			Log.d(TAG, "applyLayout device " + getId() + " " + frame.toString());
			
			int left = (int)frame.origin.x;
			int top = (int)frame.origin.y;
			int right = (int)(frame.origin.x + frame.size.width);
			int bottom = (int)(frame.origin.y + frame.size.height);
				
			if(mView instanceof RFSimpleFrame)
			{
				mView.layout(left, top, right, bottom);
				
				// get the center of the bounds rect (this is where we will put
				// the image rect and the progress bar.
	
				int centerX = (int)(frame.size.width * 0.5f);
				// The children are laid out in the frame's own coordinates, centred on it; in a
				// 200x150 frame a 72x72 spinner lands at (64, 39, 136, 111).
				int centerY = (int)(frame.size.height * 0.5f);
				
				RFImageView imageView = getImageView();
				
				imageView.layout(centerX - imageView.getMeasuredWidth() / 2, centerY - imageView.getMeasuredHeight() / 2, centerX + imageView.getMeasuredWidth() / 2, centerY + imageView.getMeasuredHeight() / 2);
				
				ProgressBar progressBar = (ProgressBar) ( (RFSimpleFrame)mView).getChildAt(1); 
				progressBar.layout(centerX - progressBar.getMeasuredWidth() / 2, centerY - progressBar.getMeasuredHeight() / 2, centerX + progressBar.getMeasuredWidth() / 2, centerY + progressBar.getMeasuredHeight() / 2);
			}
			else
				mView.layout(left, top, right, bottom);
		}
	} 

	/**
	 * Returns the size in virtual units, or 0x0 while there is no drawable, and also measures the
	 * image view to match.
	 */
	@Override
	public CGSize getPreferredSizeForLayoutSize(CGSize layoutSize) 
	{
		
		RFImageView imageView = getImageView();
		BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable(); 
		CGSize newSize = null;
		
		if(drawable == null)
			newSize = new CGSize(0, 0); // nothing to report (there is no image)
		else
		{
			int imageWidth = drawable.getIntrinsicWidth();
			int imageHeight = drawable.getIntrinsicHeight();
			
			// adjust the image dimensions by the ratio between the
			// vertical and horizontal device scaling.
			
			float imageDownscale = CGSize.heightToDevice(100.0f) / CGSize.widthToDevice(100.0f);
			
			if(imageDownscale > 1.0f)
				imageHeight = (int)(imageHeight / imageDownscale); 
			else
				imageWidth = (int)(imageWidth / imageDownscale); 
			
			// now get the current max width and height of the
			// frame (defaulting to the image dimensions) in
			// virtual pixels.
			
			float maxWidth = settings.getSizeSetting("max-width", layoutSize.width, imageWidth);
			// When no max-width or max-height setting exists, the limits default to the image's
			// own size, which leaves the image unscaled.
			float maxHeight = settings.getSizeSetting("max-height", layoutSize.height, imageHeight);
			
			if(maxHeight < imageHeight || maxWidth < imageWidth)
			{
				float maxImageRatio = 0;
				float imageRatio = (float)imageHeight / (float)imageWidth;
				
				if(maxHeight < imageHeight && maxWidth < imageWidth)
				{
					// With both limits exceeded, the tighter axis wins: a 400x300 image (ratio
					// 0.75) with 200x200 limits (ratio 1.0) scales from width to 200x150.
					maxImageRatio = maxHeight / maxWidth;
					
					if(maxImageRatio < imageRatio) // then scale from max height
						newSize = new CGSize(imageWidth * (maxHeight / imageHeight), maxHeight);
					else // scale from max width
						newSize = new CGSize(maxWidth, imageHeight * (maxWidth / imageWidth));
				}
				else if(maxHeight < imageHeight)
					newSize = new CGSize(imageWidth * (maxHeight / imageHeight), maxHeight);
				else if(maxWidth < imageWidth)
					newSize = new CGSize(maxWidth, imageHeight * (maxWidth / imageWidth));
			}
			else
				newSize = new CGSize(imageWidth, imageHeight);

			// set the appropriate measure of the RFImageView for future
			// layout computations that might depend on the size of the
			// image.
			
			int width = (int) CGSize.widthToDevice(newSize.width);
			int height = (int) CGSize.heightToDevice(newSize.height);
			
			width |= View.MeasureSpec.EXACTLY;
			height |= View.MeasureSpec.EXACTLY;

			// Measuring now lets layouts computed before the next pass see the image-based size.
			imageView.measure(width, height);
		}	
		
		return newSize;
	}

	/**
	 * Receives the outcome of a download: what 0 carries the WebRequest of a completed request,
	 * and what 1 carries the Exception of a failed one. View changes are sent to the UI thread.
	 */
	protected class SetImageHandler extends Handler 
	{
		protected boolean	mfCancel;
		protected String	mBitmapName;
		protected RFImageWidget mRFImageWidget;
		
		public SetImageHandler(RFImageWidget imageWidget, String bitmapName) 
		{
			Log.d(TAG, "initiating request for " + bitmapName);
			mRFImageWidget = imageWidget;
			mBitmapName = bitmapName;
			mfCancel = false;
		}

		public SetImageHandler(Looper looper, RFImageWidget imageWidget, String bitmapName) 
		{
			super(looper);
			
			Log.d(TAG, "initiating request for " + bitmapName);
			mRFImageWidget = imageWidget;
			mBitmapName = bitmapName;
			mfCancel = false;
		}

		/**
		 * Marks the request as superseded; grabImageBitmap and recycleBitmap call this before
		 * dropping their reference.
		 */
		public void setCancel(boolean fCancel)
		{
			Log.d(TAG, "cancel request for " + mBitmapName);
			mfCancel = true;
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			if(msg.what == 0) // a complete
			{
				WebRequest wreq = (WebRequest) msg.obj;
				
		        InputStream is = null;
		        FileOutputStream os = null;
		        CacheInputStream cis = null;
		        Bitmap bm = null;
		        
				try 
				{
					is = wreq.getInputStream();
					// The cache is checked again because the same URL may have been cached after
					// this request started.
					bm = Config.getBitmapCache().getBitmap(mActivity, wreq.getURL()); // check the cache again before downloading
					
					if(bm == null)
					{
				        os = Config.getBitmapCache().addStream(wreq.getURL());
				        
				        // The decoder reads through this wrapper, which is also given the cache
				        // output stream, so the download is decoded and cached in one pass.
				        cis = new CacheInputStream(is, os);
		
						bm = decodeStream(cis, mRFImageWidget.getView().getMeasuredWidth(), mRFImageWidget.getView().getMeasuredHeight());
					}

					if(bm == null) // if unable to decode the image
						Log.e(TAG, "null image for " + wreq.getURL());

					// The bitmap is counted even when the request was cancelled.
					addBitmapToCount(bm, wreq.getURL());
					// Cancelling only stops the display and the "image-loaded" (or, for an answer
					// that is no picture, "image-not-found") actions; the decode and the cache write
					// above still run.
					if(!mfCancel)
					{
						Log.d(TAG, "completing request for " + mBitmapName);
				        if(bm != null)
				        	mActivity.runOnUiThread(new SetImageRunnable(mRFImageWidget, bm));
				        else
			                mActivity.runOnUiThread(
				                new Runnable()
				                {
                        			public void run()
                        			{
    				        			if(!mfHideLoadingIndicator)
    			                			removeLoadingIndicator();

                        			}
								}
				            );
						
						// The actions run on this handler's thread, not on the UI thread.
						executeMatchingActions(bm != null ? "image-loaded" : "image-not-found", mObjectList);
					}
				}
	            catch (OutOfMemoryError oomex) 
	            {
	                // On an out-of-memory error the spinner is still cleared, but neither
	                // "image-loaded" nor "image-not-found" fires.
	                mActivity.runOnUiThread(
		                new Runnable()
		                {
                			public void run()
                			{
			        			if(!mfHideLoadingIndicator)
		                			removeLoadingIndicator();

                			}
						}
		            );
					
					LoadView.onLowMemory(mActivity);
	            }
				catch(Exception ex)
				{
					Utility.LogException(TAG, ex);
				}
				finally
				{
					try 
	                {
	                    // Closing the response releases its connection, also on a cache hit. os stays
	                    // null on a cache hit or an early failure; the empty catch absorbs that.
	                    is.close();
	                    os.close();		
					
					} 
	                catch(Exception e){}
				}
			}
			else if(msg.what == 1 && !mfCancel) // exception, for the image still wanted
			{
				// A failure for an image still wanted clears the spinner, fires "image-not-found"
				// and shows the exception message in a toast.
				mActivity.runOnUiThread(
					new Runnable()
					{
						public void run()
						{
							if(!mfHideLoadingIndicator)
								removeLoadingIndicator();
						}
					}
				);

				executeMatchingActions("image-not-found", mObjectList);
				Exception ex = (Exception) msg.obj;
				Log.e(TAG, "exception thrown trying to load image " + ex.getMessage());
				Toast toast = Toast.makeText(mActivity, ex.getMessage(), Toast.LENGTH_LONG);
				toast.show();
			}
		}

	}

	@Override
	public synchronized void recycleBitmap() 
	{
		if(mView == null)
			return;

		// A pending download is cancelled, and the indicator removed, so that getImageView below
		// returns the bare image view.
		if(mCurrentHandler != null)
		{
			mCurrentHandler.setCancel(true);
			mCurrentHandler = null;
		}
		
		removeLoadingIndicator();
		
		BitmapDrawable bitmapDrawable = (BitmapDrawable)getImageView().getDrawable();

		if(bitmapDrawable == null)
			return;

		Bitmap recycledBitmap = bitmapDrawable.getBitmap();

		if(recycledBitmap == null)
			return;
		
		removeBitmapFromCount(recycledBitmap, mImageName);
		
		// The view drops its reference before recycle, so it never draws a recycled bitmap.
		getImageView().setImageBitmap(null); // clear out the image before applying recycle
		recycledBitmap.recycle();
		// The name is cleared only when a bitmap was actually recycled.
		mImageName = null;
	}
	
	public static void addBitmapToCount(Bitmap bm, String name)
	{
		if(bm != null)
		{
			String shortName = name;
			
			int ich = name.lastIndexOf('/');
			
			if(ich != -1)
				shortName = name.substring(ich);
			
			++sLiveImageCount;
			
			// The count is in pixels, not bytes: a 640x480 bitmap adds 307200.
			int size = bm.getWidth() * bm.getHeight();
			sLiveImagePixels += size;

			Log.d(TAG, "addBitmapToCount " + shortName + " count = " + sLiveImageCount + " image size = " + size + " total size = " + sLiveImagePixels);
		}
	}

	public static void removeBitmapFromCount(Bitmap bm, String name)
	{
		if(bm != null)
		{
			String shortName = name;
			
			int ich = name.lastIndexOf('/');
			
			if(ich != -1)
				shortName = name.substring(ich);
			
			--sLiveImageCount;

			int size = bm.getWidth() * bm.getHeight();
			sLiveImagePixels -= size;

			Log.d(TAG, "removeBitmapFromCount " + shortName + " count = " + sLiveImageCount + " image size = " + size + " total size = " + sLiveImagePixels);
		}
	}
	
	@Override
	public void restoreBitmap()
	{
		if(mView == null)
			return;
		
		BitmapDrawable bitmapDrawable = (BitmapDrawable)getImageView().getDrawable();

		// Fetches again only when the view has no usable bitmap but an image name is still
		// recorded.
		if((bitmapDrawable == null || bitmapDrawable.getBitmap() == null) && mImageName != null)
			grabImageBitmap(mImageName);
	}
	
	@Override
	public boolean supportsDirectAlpha()
	{
		return true;
	}

	public static Bitmap decodeStream(InputStream is, int displayWidth, int displayHeight) throws IOException
	{
		// The image is decoded at full size; the display width and height do not enter this call.
		return BitmapFactory.decodeStream(is);
	}
}
