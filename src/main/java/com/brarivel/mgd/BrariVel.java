/*
 * Activity with no UI work of its own. onCreate builds a LoadView and starts it, and every other
 * lifecycle, back, state, result, menu, dialog and configuration event is forwarded to it with
 * this activity as the first argument. onCreate must run first, because mLoadView is null until
 * then and every other handler dereferences it. Before starting LoadView it sets process-wide
 * LoadView state and probes the system maps jar to decide whether MapBrariVel can be offered.
 */
package com.brarivel.mgd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.cache.TextCache;
import com.dalrilio.viz.interfaces.RFActivityInterface;

import dalvik.system.DexClassLoader;

/**
 * Activity that hands every lifecycle, menu and dialog event to a LoadView. If the maps library is
 * present, LoadView is also given MapBrariVel as the map-capable activity class.
 */
public class BrariVel extends Activity implements RFActivityInterface {
    /**
     * The file name and the root location are passed together to LoadView.onCreate as the
     * configuration to load.
     */
    public final String APP_XML_FILE = "RFAppConfig.xml";
    String APP_XML_ROOT = "http://cdn.appbuilder.example/AppConfigFiles/WholeEnchilada";

    /**
     * Handed to LoadView.setAppCode during one-time setup in onCreate.
     */
    String APP_CODE = "YOUR_APP_CODE";

    /**
     * When true, onCreate and onResume clear the text cache and turn LoadView caching off; with
     * the default false neither branch runs.
     */
    public boolean fClearCache = false;
    public final String TAG = "BrariVel"; 
    public LoadView mLoadView;

    public LoadView getLoadView() {
		return( mLoadView );
    }
    @Override
    public void onBackPressed() {
        mLoadView.onBackPressed(this);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        mLoadView.onRestoreInstanceState(this, state);
    }

    @Override
    public void onUserLeaveHint() {
        mLoadView.onUserLeaveHint(this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        mLoadView = new LoadView();
        // Static LoadView setup runs only when LoadView.isEmpty() reports true and is skipped
        // otherwise.
        if(LoadView.isEmpty()) {
            // Clear the cache
            if(fClearCache) {
                // 5*1024*1024 = 5,242,880, passed as the last argument of clearCache; caching is
                // then switched off in LoadView.
                final int CACHE_REMOVE = 5*1024*1024; 
                TextCache textCache = new TextCache(this);
                textCache.clearCache(this, 0, 0, CACHE_REMOVE);
                LoadView.setAllowCaching(false);
            }
            
            // Set the app code
            LoadView.setAppCode(APP_CODE);
        }
         
        // Detect a Map level and if the step fails we don't have one
        Class<MapBrariVel> mapClass = null;
        ClassLoader parentLoader = this.getClassLoader();
        String writePath = this.getFilesDir().getAbsolutePath();
        // The app's files directory serves as the optimized-output directory for the loaded jar.
        ClassLoader dcl = new DexClassLoader("/system/framework/com.google.android.maps.jar", writePath, null, parentLoader);
        // If the jar or MapActivity is absent, loadClass throws ClassNotFoundException, mapClass
        // stays null and LoadView starts without a map activity class.
        try {
            Class<?> cls = dcl.loadClass("com.google.android.maps.MapActivity");
            if(cls != null) {
                mapClass = MapBrariVel.class;
            }
        }
        catch(ClassNotFoundException e) {
            // If we fail to find the class we don't have a map
        }
        
        // Start the app
        mLoadView.onCreate(this, BrariVel.class, mapClass, savedInstanceState, APP_XML_FILE, APP_XML_ROOT);
    }

    @Override
    protected void onPause() {
        // The superclass call comes first, as Android requires for this callback, and LoadView
        // sees the event afterwards.
        super.onPause();
        mLoadView.onPause(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only LoadView handles saving state here; the superclass method is not called.
        mLoadView.onSaveInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clear the cache
        if((LoadView.viewStackDepth() <= 1) && fClearCache) {
            // Unlike onCreate, clearing here also needs a view stack depth of at most one, so
            // resuming deeper in the stack keeps the cache.
            final int CACHE_REMOVE = 5*1024*1024; 
            TextCache textCache = new TextCache(this);
            textCache.clearCache(this, 0, 0, CACHE_REMOVE);
            LoadView.setAllowCaching(false);
        }
        mLoadView.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLoadView.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        mLoadView.onRestart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mLoadView.onStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Menu and dialog events go to static LoadView methods rather than to mLoadView, and their
    	// boolean or Dialog result is returned to Android unchanged.
    	return(LoadView.createMenu(menu));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return(LoadView.onOptionsItemSelected(this, item));
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
       return(LoadView.onCreateDialog(this, id));
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mLoadView.onConfigurationChanged(this, newConfig);
    }
}
