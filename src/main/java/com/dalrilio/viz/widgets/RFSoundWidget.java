/*
 * Plays one sound for a widget that has no view, driven by tag properties and named actions.
 * setPropertiesInternal records the source, looping and auto-play settings, and execute and the
 * start, play and toggle-pause actions lead to setDataSourceAndPlay. That method creates the
 * player on demand, loads an asset through a file descriptor and starts it at once, or hands any
 * other source string to the player to prepare in the background. The shared flags mSourceSet and
 * mPaused decide whether a call reloads the source or only resumes. Player callbacks start
 * playback once a background prepare ends, and run the widget's error, buffering and
 * playback-stopped actions.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.network.WebRequest;
import com.dalrilio.viz.util.Utility;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RFSoundWidget extends RFWidget {
	protected final String TAG = "RFSoundWidget";
	protected MediaPlayer mMediaPlayer;

	/**
	 * Starts true. execute, autoExecute and executeOnLoad read it, so with it off a new source is
	 * recorded but not played until an explicit play.
	 */
	protected boolean mAutoPlay = true;
	/**
	 * True once the current mDataSource has been handed to the player. False makes the next play
	 * reset the player and load again; a new source, stop and init clear it.
	 */
	protected boolean mSourceSet = false;
	protected String mDataSource = null;
	/**
	 * Set when toggle-pause pauses the player; a new source and stop clear it.
	 */
	protected boolean mPaused = false;
    protected boolean mfLoop = false;

	protected boolean mIsReallyPlaying = false;
	/**
	 * Set by a new sound-location or by turning auto-play on; execute plays only when both this
	 * and mAutoPlay are true.
	 */
	protected boolean mfSourceChanged = false;
    /**
     * Stays -1 until a number-of-loops tag is parsed.
     */
    protected int     mNumberOfLoops = -1;

    /**
     * createView does nothing for this widget, and no player exists yet; the first play creates
     * one through init(Context).
     */
    public RFSoundWidget(Activity activity, boolean fAssignTagValues, String name, List<RFObject> objectList) {
        super(activity,name,objectList);

        mDataSource = null;
        mView = null;
        mAutoPlay = true;

        if (fAssignTagValues)
            createView(activity);
    }

    /**
     * Resets only the source and auto-play settings; the player and its flags are left as they
     * are.
     */
    public void init() {
        mDataSource = null;
        mAutoPlay = true;
    }

    public void restart() {
    }

    public void createView(Context context) {
    }

    /**
     * Builds a fresh player with all five listeners attached, so the buffering listener's one-time
     * flag starts over for each new player. Marks the source as unloaded and registers the widget
     * with Config. setDataSourceAndPlay and toggle-pause call this whenever mMediaPlayer is null.
     */
    public void init(Context context) {
        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setOnErrorListener(new RFSoundWidgetErrorListener());
        mMediaPlayer.setOnBufferingUpdateListener(new RFSoundWidgetBufferingUpdateListener());
        mMediaPlayer.setOnPreparedListener(new RFSoundWidgetOnPreparedListener());
        mMediaPlayer.setOnCompletionListener(new RFSoundWidgetOnCompletionListener());
        mMediaPlayer.setOnInfoListener(new RFSoundWidgetOnInfoListener());

        mSourceSet = false;

        Config.registerMediaPlayer(this);
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Stops the player if it is playing, then releases it and drops the reference, so the next
     * play builds a new player through init.
     */
    public void release() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();

            mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }


    /**
     * The superclass consumes its own tags first; this consumes four more and returns the rest for
     * any subclass. Tags with a null value are skipped and are not passed on. For example,
     * number-of-loops "3" stores 3, while a non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
        List<TagValue> restValues = super.setPropertiesInternal(tagValues, fAddShortcodes, fExecute);

        ArrayList<TagValue> remainingTagValues = new ArrayList<TagValue>();

        for (int iProp = 0; iProp < restValues.size(); iProp++) {
            TagValue tagValue = restValues.get(iProp);

            if (tagValue.mValue == null)
                continue;

            // Clearing mSourceSet and mPaused makes the next play reset the player and load this
            // source instead of resuming the old one.
            if (tagValue.mTag.equals("sound-location")) {
                mDataSource = tagValue.mValue;
                mSourceSet = false;
                mPaused = false;
                mfSourceChanged = true;
            }
            else if (tagValue.mTag.equals("loop")) {
                mfLoop = Utility.getBoolean(tagValue.mValue);
            }
            else if (tagValue.mTag.equals("number-of-loops")) {
                mNumberOfLoops = Integer.parseInt(tagValue.mValue);
            }
            else if (tagValue.mTag.equals("auto-play")) {
                boolean fAutoPlay = Utility.getBoolean(tagValue.mValue);
                // turning auto-play on makes the next execute play the source
                if (fAutoPlay && !mAutoPlay)
                    mfSourceChanged = true;
                mAutoPlay = fAutoPlay;
            }
            else {
                remainingTagValues.add(tagValue);
            }
        }

        return remainingTagValues;
    }

    public boolean autoExecute(List<TagValue>tagValues) {
        return mAutoPlay;
    }


    public boolean executeOnLoad() {
        return mAutoPlay;
    }

    public void applyVisibility(View v, boolean fVisible) {
    	// sound widgets have no view to hide or show
    }

    /**
     * Always returns true; playback happens only when auto-play is on and the source changed.
     */
    public boolean execute(RFObject callerObject, List<RFObject> objectList) throws Exception {
        if (mAutoPlay && mfSourceChanged) 
            setDataSourceAndPlay();

        return true;
    }

    /**
     * Synchronized on the widget, so concurrent plays don't interleave reset, load and start. An
     * empty or null source only stops a playing player.
     */
    synchronized protected void setDataSourceAndPlay() {
        if (mDataSource == null || mDataSource.length() == 0) {
        	if (mMediaPlayer != null && mMediaPlayer.isPlaying())
        		mMediaPlayer.stop();
        }
        else {
            if (mMediaPlayer == null)
                init(mActivity);
            try {
                // reset clears any earlier source, because the player refuses a new data source
                // while one is loaded.
                if (!mSourceSet) {
                    mMediaPlayer.reset();

                    AssetManager assetManager = mActivity.getApplicationContext().getAssets();
                    AssetFileDescriptor fd = null;
                    String fileName = null;

                    // A relative URI is looked up among the app's assets, with a leading slash
                    // stripped: "/sounds/a.mp3" opens "sounds/a.mp3". An absolute URI such as one
                    // with an http scheme skips the asset lookup. If the plain asset fails to
                    // open, the exception is swallowed and fd stays null.
                    Uri uri = Uri.parse(mDataSource);

                    if (!uri.isAbsolute()) {
                        if (Utility.isDeviceResource(mDataSource)) {
                            fileName = Utility.getDeviceResourceName(mDataSource);
                            fd = assetManager.openFd(fileName);
                        }
                        else {
                            try {
                                fileName = mDataSource;
                                if (fileName.charAt(0) == '/')
                                    fileName = fileName.substring(1);
                                fd = assetManager.openFd(fileName);
                            }
                            catch(Exception ex) {
                            }
                        }
                    }

                    // Asset path: the player is prepared synchronously and started right here.
                    if (fd != null) {
                        fd = assetManager.openFd(fileName);

                        FileDescriptor theFD = fd.getFileDescriptor();
                        long len = fd.getLength();
                        long offset = fd.getStartOffset();
                        mMediaPlayer.setDataSource(theFD, offset, len);

                        fd.close();
                        mSourceSet = true;
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    }
                    else {
                        mSourceSet = true;

                        getMediaPlayer().reset();

                        getMediaPlayer().setDataSource(mDataSource);
                        getMediaPlayer().prepareAsync();
                    }
                }
                else {
                    mMediaPlayer.start();
                }
            } catch (IOException ioex) {
                Utility.LogException(TAG, ioex);
            }
        }
    }

    /**
     * Loads the asset onto the existing player, so init must have created it. Prepares
     * synchronously and starts, stripping a leading slash as setDataSourceAndPlay does. Any
     * exception from opening or playing is logged and gives false.
     */
    public boolean getSoundFromEmbeddedAsset(Context context, String assetPath) {
        boolean fSuccess = false;

        AssetManager assetManager = context.getAssets();
        AssetFileDescriptor fd = null;

        String fileName = assetPath;
        if (fileName.charAt(0) == '/')
            fileName = fileName.substring(1);

        try {
            fd = assetManager.openFd(fileName);

            long len = fd.getLength();
            long offset = fd.getStartOffset();
            getMediaPlayer().setDataSource(fd.getFileDescriptor(), offset, len);

            mMediaPlayer.prepare();

            mMediaPlayer.start();

            fSuccess = true;
        } catch (Exception ex) {
            Utility.LogException(TAG, ex);
        }

        return fSuccess;
    }

    /**
     * The superclass gets the first chance at the named function; only names it doesn't handle
     * reach startStopPause.
     */
    public boolean applyFunction(String name, RFPropertiesImpl propertiesImpl, List<RFObject> objectList) throws RFActionException, RFShortcodeException, Exception {
        return super.applyFunction(name, propertiesImpl, objectList) ? true : startStopPause(name, propertiesImpl, objectList);
    }

    /**
     * Returns true for start, play, stop and toggle-pause, and false for any other name so the
     * caller knows it wasn't handled.
     */
    public boolean startStopPause(String name, RFPropertiesImpl propertiesImpl, List<RFObject> objectList) throws RFActionException, RFShortcodeException, Exception {
        boolean fRet = false;

        if (name.equals("start") || name.equals("play")) {
            fRet = true;
            setDataSourceAndPlay();
        }
        else if (name.equals("stop")) {
            fRet = true;
            if (mMediaPlayer != null)
                mMediaPlayer.stop();
            // Clearing the flags keeps a later play or toggle-pause from calling start on a
            // stopped player: the source is set and prepared again.
            mPaused = false;
            mSourceSet = false;
        }
        else if (name.equals("toggle-pause")) {
            fRet = true;
            if (mMediaPlayer == null)
                init(mActivity);

            // Order matters: playing pauses, never loaded (or stopped) loads and plays, paused
            // resumes. Otherwise the sound played to its end, and start plays it again.
            if (mSourceSet && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mPaused = true;
            }
            else if (!mSourceSet) {
                setDataSourceAndPlay();
            }
            else if (mPaused) {
                mMediaPlayer.start();
            }
            else {
                mMediaPlayer.start();
            }
        }

        return fRet;
    }

    /**
     * Message 0 carries a WebRequest whose URL becomes the player's source, prepared in the
     * background; it is skipped when there is no player. Message 1 carries an exception to log and
     * show as a toast.
     */
    public class SoundHandler extends Handler {
        protected RFSoundWidget mSoundWidget;

        public SoundHandler(RFSoundWidget soundWidget) {
            mSoundWidget = soundWidget;
        }

        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                try {
                    WebRequest webRequest = (WebRequest) msg.obj;
                    if (mSoundWidget.getMediaPlayer() != null) {
                        mSoundWidget.getMediaPlayer().reset();
                        mSoundWidget.getMediaPlayer().setDataSource(webRequest.getURL());
                        mSoundWidget.getMediaPlayer().prepareAsync();
                    }
                } catch (IOException ioex) {
                    Utility.LogException(TAG, ioex);
                    Toast toast = Toast.makeText(mActivity, ioex.getMessage(), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
            else if (msg.what == 1) {
                Exception ex = (Exception) msg.obj;
                Utility.LogException(TAG, ex);
                Toast toast = Toast.makeText(mActivity, ex.getMessage(), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Logs the codes, shows them in a toast and runs the error actions. Returning false means the
     * player then calls the completion listener, so playback-stopped actions run after an error
     * too.
     */
    protected class RFSoundWidgetErrorListener implements  MediaPlayer.OnErrorListener {
	    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	    {
	    	String error = "media player error what = " + what + " extra = " + extra;
	    	Log.e(TAG, error);

	        Toast toast = Toast.makeText(mActivity, error, Toast.LENGTH_LONG);
	        toast.show();

	        executeMatchingActions("error", mObjectList);

	    	return false;
	    }
    }

    /**
     * Runs after each background prepare; looping is applied here from mfLoop before playback
     * starts.
     */
    protected class RFSoundWidgetOnPreparedListener implements  MediaPlayer.OnPreparedListener {
	    public void onPrepared(MediaPlayer mediaPlayer)
	    {
            mMediaPlayer.setLooping(mfLoop);
	    	mMediaPlayer.start();
	    }
    }
		    
    /**
     * started-buffering fires once per listener instance, which init recreates with each player.
     * finished-buffering fires every time 100 percent is reported.
     */
    protected class RFSoundWidgetBufferingUpdateListener implements  MediaPlayer.OnBufferingUpdateListener {
	    protected boolean mStarted = false;
	    
	    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percentBuffered)
	    {
	    	Log.d(TAG,"buffering " + percentBuffered);
	    	
	    	if (percentBuffered == 100)
	            executeMatchingActions("finished-buffering", mObjectList);
	        else if (!mStarted) {
	            executeMatchingActions("started-buffering", mObjectList);
	            mStarted = true;
	        }
	    }
	}
		    
    protected class RFSoundWidgetOnCompletionListener implements  MediaPlayer.OnCompletionListener {
	    public void onCompletion(MediaPlayer mediaPlayer)
	    {	    	
	        executeMatchingActions("playback-stopped", mObjectList);
	    }
	}
		    
    /**
     * Only logs; returning true tells the player the info was handled.
     */
    protected class RFSoundWidgetOnInfoListener implements  MediaPlayer.OnInfoListener {
	    public boolean onInfo(MediaPlayer mp, int what, int extra)
	    {
	    	Log.d(TAG, "info what = " + what + " extra = " + extra);
	
	    	return true;
	    }
    }
}
