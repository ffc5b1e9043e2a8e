/*
 * Plays a movie inside a frame view. The movie can come from a file packaged in the app, an
 * embedded asset or a remote URL, or the link can be handed to an outside viewer.
 * setPropertiesInternal records the movie location and flags. execute builds a SurfaceView in the
 * frame and a MediaPlayer with listeners, then setDataSourceAndPlay picks how the source is
 * loaded. Remote sources go through WebService to MovieHandler, which calls prepareAsync, and the
 * prepared listener then starts playback. The surface callbacks, the source paths and
 * startStopPause all share mSourceSet, mfHolderAssigned, mSurfaceView and mProgress, so their
 * order matters.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.handlers.ActionPendingIntent;
import com.dalrilio.viz.network.WebRequest;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFSimpleFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RFMovieWidget extends RFSoundWidget implements SurfaceHolder.Callback {
	protected final String TAG = "RFMovieWidget";
	
	/**
	 * Runs after the player finishes preparing, as MovieHandler requests with prepareAsync: drops
	 * the spinner, applies the loop flag kept by the sound widget, starts playback and fires
	 * 'load-playable' actions.
	 */
	protected class RFMovieWidgetOnPreparedListener implements MediaPlayer.OnPreparedListener {
		public void onPrepared(MediaPlayer mp) {
			removeLoadingIndicator();
			mMediaPlayer.setLooping(mfLoop);
			
			mMediaPlayer.start();
			
			// let any 'load-playable' action handlers execute
			executeMatchingActions("load-playable", mObjectList);
		}

	}

	/**
	 * Turns buffering percentages into one-shot events: mStarted lets 'started-buffering' fire
	 * only on the first update below 100, and at 100 the listener detaches so 'finished-buffering'
	 * fires once. Example: updates 10, 40, 100 fire started at 10, nothing at 40 and finished at
	 * 100; a first update of 100 fires only finished.
	 */
	protected class RFMovieWidgetBufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
		protected boolean mStarted = false;
		
		public RFMovieWidgetBufferingUpdateListener() {}
		
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.d(TAG, "buffering " + percent);
		
			if (percent == 100)
			{
				// stop listening for buffering
				mMediaPlayer.setOnBufferingUpdateListener(null);
				
				// finished buffering
				executeMatchingActions("finished-buffering", mObjectList);
			} else if (!mStarted) {
				// not started yet
				executeMatchingActions("started-buffering", mObjectList);
				mStarted = true;
			}
		}

	}

	/**
	 * Stores the natural video size in device pixels, which getPreferredSizeForLayoutSize uses for
	 * any axis without a defined size, then calls refreshAncestorList with the current tag values.
	 */
	protected class RFMovieWidgetVideoSizeChangedListener implements MediaPlayer.OnVideoSizeChangedListener {

		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Log.d(TAG, "video size is " + width + ", " + height);
			
			mVideoWidth = width;
			mVideoHeight = height;
			
			refreshAncestorList(getTagValues());
		}

	}

	protected class RFMovieWidgetErrorListener implements MediaPlayer.OnErrorListener {

		public boolean onError(MediaPlayer mp, int what, int extra) {
			String error = "media player error what = " + what + " extra = " + extra;
			
			Log.e(TAG, error);
			
			Toast toast = Toast.makeText(mActivity, error, Toast.LENGTH_LONG);
			toast.show();
			
			// let error handlers deal with this
			executeMatchingActions("error", mObjectList);
			
			// returning false allows completion handler to be notified as well
			return false;
		}

	}

	/**
	 * Handles the end of a PendingIntent send: reads the 'id' and 'event-name' extras and runs
	 * that object's matching actions; nothing happens if either extra is missing or no object in
	 * mObjectList has the id.
	 */
	public class PendingIntentFinished implements PendingIntent.OnFinished {

		public void onSendFinished(PendingIntent pendingIntent, Intent intent, int resultCode, String resultData,
				Bundle resultExtras) {
			String id = intent.getStringExtra("id");
			String eventName = intent.getStringExtra("event-name");
			
			// find object with this id
			if (id != null && eventName != null)
			{
				
				RFObject eventObject = RFObject.findObjectById(mObjectList, id);
				if (eventObject != null)
				{
					// execute actions for objects with matching events
					eventObject.executeMatchingActions(eventName, mObjectList);
				}
			}
		}
	}

	/**
	 * Side of the square loading spinner in device pixels, used both when measuring and when
	 * centering it.
	 */
	public static final int PROGRESS_BAR_SIZE = 64;

	private SurfaceView mSurfaceView = null;
	private SurfaceHolder mHolder;
	protected int mVideoWidth;
	protected int mVideoHeight;
	protected boolean mOpenLinksExternally = false;
	protected boolean mfSized = false;
	private ProgressBar mProgress;
	/**
	 * True once the current player has mHolder as its display; createSizedSurface clears it for a
	 * new surface, so each source path calls setDisplay at most once per surface.
	 */
	protected boolean mfHolderAssigned = false;

	/**
	 * Read only when the surface is created, so changing 'bring-to-front' later does not affect a
	 * surface that already exists.
	 */
	protected boolean mfBringToFront = false;
	
	/**
	 * The frame view is built here only when fAssignTagValues is true; mAutoPlay is cleared after
	 * super, so execute on an existing surface replays only if mAutoPlay is set true again later.
	 */
	public RFMovieWidget(Activity activity, boolean fAssignTagValues, String widgetName, List<RFObject> objectList) {
		super(activity, fAssignTagValues, widgetName, objectList);
		
		if (fAssignTagValues == true) {
			this.createView(activity);
		}
		
		// video shouldn't auto-play
		mAutoPlay = false;
	}
	
	// assign a frame layout as parent view, the video surface is added 
	// to it when the movie is executed.
	public void createView(Context context) {
		// The frame hosts both the surface and the spinner; a null mSurfaceView makes the next
		// execute build a fresh surface and player.
		mView = new RFSimpleFrame(this, context);
		mSurfaceView = null;
	}

	/**
	 * Replaces mMediaPlayer with a new player that has all four listeners, and clears mSourceSet
	 * so the next setDataSourceAndPlay resets and loads the source.
	 */
	public void init(Context context) {
		mMediaPlayer = new MediaPlayer();
	
	    mMediaPlayer.setOnPreparedListener(new RFMovieWidgetOnPreparedListener());
	    mMediaPlayer.setOnBufferingUpdateListener(new RFMovieWidgetBufferingUpdateListener());
	    mMediaPlayer.setOnVideoSizeChangedListener(new RFMovieWidgetVideoSizeChangedListener());
	    mMediaPlayer.setOnErrorListener(new RFMovieWidgetErrorListener());

	    mSourceSet = false;
	}
	
	/**
	 * Converts the virtual frame to device pixels and lays out the frame as left, top, right,
	 * bottom: origin (10,20) with size (100,50) gives layout(10,20,110,70). The spinner is then
	 * re-centered; hidden widgets are skipped.
	 */
	public void applyLayout() {
		if (!this.isHidden())
		{
			// update frame to device
			CGRect deviceFrame = this.mFrame.sizeToDevice();

			Log.d(TAG, "applyLayout virtual " + getId() + " " + this.mFrame.toString());
			Log.d(TAG, "applyLayout device " + getId() + " " + deviceFrame.toString());

			int right = (int)(deviceFrame.origin.x + deviceFrame.size.width);
			int bottom = (int)(deviceFrame.origin.y + deviceFrame.size.height);

			mView.layout((int)deviceFrame.origin.x, (int)deviceFrame.origin.y, right, bottom);

			layoutLoadingIndicator();
		}
	}

	/**
	 * For each axis the size is the defined setting, else the natural video size converted from
	 * device units, else the requested size; constrainProportionally then fits it into the
	 * requested space. Measuring the frame at the exact device size is a side effect callers rely
	 * on for later measured sizes.
	 */
	public CGSize getPreferredSizeForLayoutSize(CGSize requestedSize) {
		// use the defined size, else the natural video size, else the requested size
		
		float width;
		
		if (layoutInfo.widthIsDefined())
		{
			width = settings.getSizeSetting("width", requestedSize.width, 0.0f);
		}
		else
		{
			if (mVideoWidth != 0)
			{
				width = CGSize.widthFromDevice(mVideoWidth); 
			}
			else
			{
				width = requestedSize.width;
			}
		}
		
		float height;
		
		if (layoutInfo.heightIsDefined())
		{
			height = settings.getSizeSetting("height", requestedSize.height, 0.0f);
		}
		else
		{
			if (mVideoHeight != 0)
			{
				height = CGSize.heightFromDevice(mVideoHeight);
			}
			else
			{
				height = requestedSize.height;
			}
		}
		
		CGSize returnedSize = new CGSize(width, height);
		
		// adjust size proportionally if necessary to fit space given
		returnedSize.constrainProportionally(requestedSize);
		
		int measureWidth = (int)CGSize.widthToDevice(returnedSize.width);
		int measureHeight = (int)CGSize.heightToDevice(returnedSize.height);

		// OR-ing EXACTLY with a plain size builds an exact MeasureSpec as long as the size fits in
		// the spec's size bits.
		int preferredWidthSpec = MeasureSpec.EXACTLY | measureWidth;
		int preferredHeightSpec = MeasureSpec.EXACTLY | measureHeight;

		mView.measure(preferredWidthSpec, preferredHeightSpec);

		return returnedSize;
	}
	
	/**
	 * Takes 'movie-location', 'open-links-externally' and 'bring-to-front' from the tags the
	 * superclass left over and returns the rest. Entries with a null value are dropped and never
	 * returned.
	 */
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
		List<TagValue> list = super.setPropertiesInternal(tagValueList, fAddShortcodes, fExecute);
		List<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
		
		for (int iProp = 0; iProp < list.size(); ++iProp) {
			TagValue tagValue = list.get(iProp);
			
			if (tagValue.mValue != null)
			{
				if (tagValue.mTag.equals("movie-location"))
				{
					if (mDataSource != null)
					{
						// a source was already set, drop any pending loading indicator
						removeLoadingIndicator();
					}
					
					// mfSourceChanged is set only for a different value; repeating the same
					// location keeps the current source. A new one is loaded on the next play.
					if (mDataSource == null || !mDataSource.equals(tagValue.mValue))
					{
						mDataSource = tagValue.mValue;
						mfSourceChanged = true;
						// Clearing mSourceSet forces setDataSourceAndPlay to reset the player and
						// load the new location instead of just calling start.
						mSourceSet = false;
					}
				}
				else if (tagValue.mTag.equals("open-links-externally"))
				{
					mOpenLinksExternally = Utility.getBoolean(tagValue.mValue);
				}
				else if (tagValue.mTag.equals("bring-to-front"))
				{
					mfBringToFront = Utility.getBoolean(tagValue.mValue);
				}
				else {
					unprocessedTagValues.add(tagValue);
				}
			}
		}

		// When the source is marked changed and is now null or empty, the player and surface are
		// torn down at once instead of on the next play.
		if (mfSourceChanged) {
			if (mDataSource == null || mDataSource.equals("")) {
				// data-source is empty -> call RFMovieWidget.release() 
				release();
			}
		}

		return unprocessedTagValues;
	}
	
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged called id = " + this.getId() + " width = " + width + " height = " + height);
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called id " + this.getId());

		// we are losing the surface so we are going to lose any data being used 
		// call release to stop and clear the media player
		release();
	}

	/**
	 * Fires once the surface added by createSizedSurface is ready; playDeviceSource acts only for
	 * sources packaged with the app, and other sources are loaded by setDataSourceAndPlay.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated id " + this.getId());
		try {
			// play the movie	
			playDeviceSource();
		}
		catch (IOException ioex) {
			Utility.LogException(TAG, ioex);
		}
	}

	/**
	 * Centers the spinner using the frame's measured size: a 320x240 frame gives center (160,120)
	 * and bounds (128,88) to (192,152).
	 */
	public void layoutLoadingIndicator() {
		if(mProgress != null) {
			int widthSpec = MeasureSpec.EXACTLY | PROGRESS_BAR_SIZE;
			int heightSpec = MeasureSpec.EXACTLY | PROGRESS_BAR_SIZE;
			
			mProgress.measure(widthSpec, heightSpec);
			
			int centerWidth = mView.getMeasuredWidth() / 2;
			int centerHeight = mView.getMeasuredHeight() / 2;
			
			mProgress.layout(centerWidth - PROGRESS_BAR_SIZE/2, centerHeight - PROGRESS_BAR_SIZE/2,
							 centerWidth + PROGRESS_BAR_SIZE/2, centerHeight + PROGRESS_BAR_SIZE/2);
		}
	}

	/**
	 * Called right before each web request, so the spinner shows until onPrepared or a
	 * MovieHandler error removes it.
	 */
	public void createLoadingIndicator() {
		mProgress = new ProgressBar(mView.getContext());
		mProgress.setIndeterminate(true);
		((ViewGroup)mView).addView(mProgress);
		
		layoutLoadingIndicator();
	}
	
	/**
	 * The surface fills the frame, and registering this widget as holder callback makes surface
	 * creation start device playback and surface loss release the player.
	 */
	public void createSizedSurface(Context context) {
		// don't replace an existing surface!
		if (mSurfaceView == null) {
			mSurfaceView = new SurfaceView(context);
			if (mfBringToFront)
			{
				mSurfaceView.setZOrderOnTop(true);
			}
			mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 
					  FrameLayout.LayoutParams.FILL_PARENT));
		
			mHolder = mSurfaceView.getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			// add it to our frame view
			((ViewGroup)mView).addView(mSurfaceView);

			// setup correct layout: the surface is measured as in setFrame and placed over the frame
			mSurfaceView.measure(MeasureSpec.EXACTLY | mView.getMeasuredWidth(), MeasureSpec.EXACTLY | mView.getMeasuredHeight());
			mSurfaceView.layout(0, 0, mView.getMeasuredWidth(), mView.getMeasuredHeight());
			mView.forceLayout();
			
			// indicate that we haven't set the holder yet.
			mfHolderAssigned = false;
		}
	}

	public void removeLoadingIndicator() {
		if(mProgress != null) {
			((ViewGroup)mView).removeView(mProgress);
			mProgress = null;
		}
	}

	/**
	 * mSurfaceView is nulled before removeView because removing the view can destroy its surface
	 * and call surfaceDestroyed, which calls release again; the nested call then skips this block.
	 */
	public void release() {
		Log.d(TAG, "release id " + this.getId());

		super.release();
		
		if (mSurfaceView != null && mView != null)
		{
			// hide the surface view and detach it from the frame
			View tempView = mSurfaceView;
			mSurfaceView = null;
			
			tempView.setVisibility(View.GONE);
			((RFSimpleFrame)mView).removeView(tempView);
		}
	}

	/**
	 * The view argument is ignored; the frame and its surface are always shown or hidden together.
	 */
	public void applyVisibility(View v, boolean visible) {
		if (visible)
		{
			mView.setVisibility(View.VISIBLE);
			if (mSurfaceView != null)
			{
				mSurfaceView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			mView.setVisibility(View.GONE);
			if (mSurfaceView != null)
			{
				mSurfaceView.setVisibility(View.GONE);
			}
		}
	}

	// when executed call setDataSourceAndPlay()
	public boolean execute(RFObject callerObject, List<RFObject> objectList) throws Exception {
		// Returns false only when there is no source, after releasing any existing surface; every
		// other path returns true.
		boolean result = true;
		
		if (mDataSource != null && mDataSource.length() != 0)
		{
			// Matches 'youtube' or 'vimeo' anywhere in the source text. Setting
			// mOpenLinksExternally here makes startStopPause ignore all later operations for this
			// widget.
			if (mDataSource.contains("youtube") || mDataSource.contains("vimeo") || mOpenLinksExternally)
			{
				// open the link in an external activity
				Intent eventIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mDataSource));
				mOpenLinksExternally = true;
				ActionPendingIntent.launchActivity(getActivity(), eventIntent, this, "playback-stopped");
			}
			else if (mSurfaceView == null)
			{
				// first time called	
				// create views, set media player params, set data source and play it
				createSizedSurface(mView.getContext());
				init(mView.getContext());
				setDataSourceAndPlay();
			}
			else
			{
				try {
					if (mAutoPlay == true) {
						setDataSourceAndPlay();
					}
				}
				catch (Exception ex) {
					Utility.LogException(TAG, ex);
				}
			}
		}
		else
		{
			if (mSurfaceView != null && (mDataSource == null || mDataSource.length() == 0))
			{
				release();
			}
			result = false;
		}
		
		return result;
	}

	// setup the media player using data source from the apk file and play it
	protected synchronized void playDeviceSource() throws IOException {
		if (Utility.isDeviceResource(mDataSource))
		{
			try {
		        String mediaFileName = Utility.getDeviceResourceName(mDataSource);
		        
		        AssetManager assetManager = mView.getContext().getAssets();
		        AssetFileDescriptor assetFd = assetManager.openFd(mediaFileName);
		        
		        long length = assetFd.getLength(); 	        // video size 
		        long start = assetFd.getStartOffset(); 		// offset of the video in the apk
		        
		        getMediaPlayer().setDataSource(assetFd.getFileDescriptor(), start, length);
		        
				if (!mfHolderAssigned)
				{
					mMediaPlayer.setDisplay(mHolder);
					mfHolderAssigned = true;
				}
				
				// setup the media player
				mMediaPlayer.prepare();
				
			    // play the media player
				mMediaPlayer.start();
				
		        mSourceSet = true;
			}
			catch (Exception ex) {
				Utility.LogException(TAG, ex);
			}
		}
	}

	// set the data source of this media player,
    @Override
	protected synchronized void setDataSourceAndPlay() {
		if (mDataSource != null && mDataSource.length() != 0)
		{
			if (mMediaPlayer == null) {
				init(mActivity);
			}
			
			try {
				
				if (!mSourceSet) {	
					// clear history, set source
					mMediaPlayer.reset();
					
					// setup the source - remote or local
					if (!Utility.isDeviceResource(mDataSource))
					{
						Uri uri = Uri.parse(mDataSource);
						if (uri.isAbsolute()) {
							// use absolute URL
							createLoadingIndicator();
							WebService.makeRequest(mDataSource, new MovieHandler(this));
						}
						else if (getMovieFromEmbeddedAsset(mView.getContext(), mDataSource))
						{
							// movie located and loaded successfully
						}
						else 
						{
							// see if movie can be found on the server
							String moviePath = LoadView.getDownloadUrl(this, mDataSource);
							createLoadingIndicator();
							WebService.makeRequest(moviePath, new MovieHandler(this));
						}
					}
					else
					{
						// movie is packaged with the app
						playDeviceSource();
					}
				}
				else
				{
					// just play it
					mMediaPlayer.start();
				}
	        }
	        catch (Exception ex) {
				Utility.LogException(TAG, ex);
			}
		}
		else
		{
			// stop media player, remove surface from its parent
			if (mMediaPlayer.isPlaying())
			{
				mMediaPlayer.stop();
				
				if (mSurfaceView != null)
				{
					((ViewGroup)mSurfaceView.getParent()).removeView(mSurfaceView);
					mSurfaceView = null;
				}
			}
		}
	}

    /**
     * Equality is checked before super replaces mFrame. The surface and spinner are re-measured at
     * the frame's measured size, then the spinner is made square: 64 when either side is under 64,
     * else the shorter side, so a 300x200 frame gives 200x200.
     */
    public void setFrame(CGRect frame) {
    	boolean fFrameChanged = !this.mFrame.equals(frame);
    	
    	super.setFrame(frame);
    	if (fFrameChanged)
    	{
	    	int widthSpec = MeasureSpec.EXACTLY | mView.getMeasuredWidth();
	    	int heightSpec = MeasureSpec.EXACTLY | mView.getMeasuredHeight();

			if (mSurfaceView != null)
			{
				mSurfaceView.measure(widthSpec, heightSpec);
			}

			if (mProgress != null)
			{
				mProgress.measure(widthSpec, heightSpec);
				if (mView.getMeasuredWidth() < PROGRESS_BAR_SIZE || mView.getMeasuredHeight() < PROGRESS_BAR_SIZE)
				{
					widthSpec = MeasureSpec.EXACTLY | PROGRESS_BAR_SIZE;
					heightSpec = MeasureSpec.EXACTLY | PROGRESS_BAR_SIZE;
					mProgress.measure(widthSpec, heightSpec);
				}
				else
				{
					int size = Math.min(mView.getMeasuredWidth(), mView.getMeasuredHeight());
					widthSpec = MeasureSpec.EXACTLY | size;
					heightSpec = MeasureSpec.EXACTLY | size;
					
					mProgress.measure(widthSpec, heightSpec);
				}
			}
    	}
    }

	/**
	 * Only converts 0..1 alpha to 0..255 with truncation, so 0.5 gives 127; no view is changed.
	 */
	public int applyAlphaToView(float alpha) {
		int pixelAlpha = (int)(255.0f * alpha);
		
		return pixelAlpha;
	}
	
	public boolean getMovieFromEmbeddedAsset(Context context, String movieFileName)
	{
		boolean retVal = false;
		AssetManager am = context.getAssets();

		// Asset paths are relative, so "/movies/a.mp4" becomes "movies/a.mp4"; callers pass a
		// non-empty name because charAt(0) runs outside the try.
		if (movieFileName.charAt(0) == '/')
		{
			movieFileName = movieFileName.substring(1);
		}
	
		try {
	        AssetFileDescriptor assetFd = am.openFd(movieFileName);
	        
	        long length = assetFd.getLength(); 	        // video size 
	        long start = assetFd.getStartOffset(); 		// offset of the video in the apk
	        
	        getMediaPlayer().setDataSource(assetFd.getFileDescriptor(), start, length);

			if (!mfHolderAssigned)
			{
				getMediaPlayer().setDisplay(mHolder);
				mfHolderAssigned = true;
			}
	
	    	mMediaPlayer.prepare();
	    	mMediaPlayer.start();
	    	mSourceSet = true;
	        
	        retVal = true;
		} 
		catch (Exception ex) {
	        Utility.LogException(TAG, ex);
	    }
		
		return retVal;
	}
	
	/**
	 * Returns true for 'start', 'stop', 'pause' and 'toggle-pause', and false for any other op
	 * unless the link was opened externally, when every op is ignored and returns true.
	 */
	public boolean startStopPause(String op, RFPropertiesImpl properties, List<RFObject> objectList) 
		throws RFActionException, RFShortcodeException, Exception {
		
		boolean retVal = false;
		
		if (mOpenLinksExternally) {
			// do nothing here, has been opened externally with separate intent
			retVal = true;
		}
		else if (op.equals("start")) {
			execute(null, objectList);
			retVal = true;
		}
		else if (op.equals("stop")) {
			release();
			mPaused = false;
			retVal = true;
		}
		else if (op.equals("pause")) {
			if (mMediaPlayer != null) {
				mMediaPlayer.pause();
				mPaused = true;
			}
			retVal = true;
		}
		else if (op.equals("toggle-pause")) {
			if (mMediaPlayer == null) {
				init(mActivity);
			}
			// Cases are tried in order: pause while playing, load when no source is set, resume
			// when paused, otherwise restart.
			if (mSourceSet == true && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mPaused = true;
				retVal = true;
			}
			else if (mSourceSet == false) {
	        	 setDataSourceAndPlay();
	        	 retVal = true;
			}
			else if (mPaused == true) {
				mMediaPlayer.start();
				retVal = true;
			}
			else {
				// The source is set but the player is neither playing nor paused, so the movie
				// played to its end (stop releases the player), and start plays it again.
				mMediaPlayer.start();
				retVal = true;
			}
		}
		
		return retVal;
	}
	
    /**
     * Receives the web request outcome as a Message: what 0 carries the WebRequest, what 1 the
     * exception. On success the spinner stays up until onPrepared removes it.
     */
    public class MovieHandler extends Handler {
    	protected RFMovieWidget mMovieWidget;
    	
    	public MovieHandler(RFMovieWidget movieWidget) {
    		mMovieWidget = movieWidget;
    	}
    	
        public void handleMessage(Message message) {
        	
           // 0: web request result, 1: web request exception
           if (message.what == 0)
           {
        	   try {
	        	   WebRequest webRequest = (WebRequest)message.obj;
	        	   
	        	   if (mMovieWidget.getMediaPlayer() != null)
	        	   {
	        		   mMovieWidget.getMediaPlayer().reset();
	        		   // Streams from the request's URL, so a relative name plays from the
	        		   // download URL that LoadView built, not from mDataSource.
	        		   mMovieWidget.getMediaPlayer().setDataSource(webRequest.getURL());
	        		   mSourceSet = true;
	        		      				
						if (!mfHolderAssigned)
						{
							mMovieWidget.getMediaPlayer().setDisplay(mHolder);
							mfHolderAssigned = true;
						}
	        		   
	        		   // prepareAsync returns at once; playback starts in
	        		   // RFMovieWidgetOnPreparedListener, and failures reach
	        		   // RFMovieWidgetErrorListener.
	        		   mMovieWidget.getMediaPlayer().prepareAsync();
	        	   }
        	   }
        	   catch (IOException ioex) {
        		   removeLoadingIndicator();
        		   Utility.LogException(TAG, ioex);
        		   Toast toast = Toast.makeText(mActivity, ioex.getMessage(), Toast.LENGTH_SHORT);
        		   toast.show();
        	   }
           }
           else if (message.what == 1)
           {
        	  removeLoadingIndicator();
        	  
        	  Exception ex = (Exception)message.obj;
        	  Utility.LogException(TAG, ex);
        	  Toast toast = Toast.makeText(mActivity, ex.getMessage(), Toast.LENGTH_SHORT);
        	  toast.show();
           }
        }
     }
}
