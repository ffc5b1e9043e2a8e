/*
 * Map-capable counterpart of BrariVel that extends MapActivity and forwards the same events to its
 * own LoadView. It needs no maps probe, since extending MapActivity already requires the maps
 * library, and it always passes itself as the map activity class. Its one-time setup is gated by
 * the static flag first rather than by LoadView.isEmpty(). mLoadView is created only after that
 * setup.
 */
package com.brarivel.mgd;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.MapActivity;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.cache.TextCache;
import com.dalrilio.viz.interfaces.RFActivityInterface;

/**
 * Map-capable twin of BrariVel. It passes both activity classes to LoadView so views can move
 * between them.
 */
public class MapBrariVel extends MapActivity implements RFActivityInterface {
	public final String APP_XML_FILE = "RFAppConfig.xml";

	public boolean fClearCache = false;
    public LoadView mLoadView;
    
    String APP_XML_ROOT = "http://cdn.appbuilder.example/AppConfigFiles/WholeEnchilada";
    String APP_CODE = "YOUR_APP_CODE";

    
    public final String TAG = "MapBrariVel"; 

    public LoadView getLoadView()
	{
		return(mLoadView);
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
    
    /**
     * Static, so it is shared by every instance in the process. It is cleared only inside the
     * fClearCache branch, so with fClearCache false each onCreate calls setAppCode again.
     */
    static boolean first = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        if(first) {
        	// Clear the cache
        	if(fClearCache) {
        		// 5*1024*1024 = 5,242,880, the same value BrariVel passes to clearCache.
        		final int CACHE_REMOVE = 5*1024*1024;
        		TextCache textCache = new TextCache(this);
        		textCache.clearCache(this, 0, 0, CACHE_REMOVE);
        		first = false;
                LoadView.setAllowCaching(false);
        	}

            // Set the app code
            LoadView.setAppCode(APP_CODE);
        }
        
        // Every other handler uses mLoadView, so none of them may run before this assignment.
        mLoadView = new LoadView();
        // LoadView receives both activity classes, as in BrariVel when its maps probe succeeds;
        // the file and root strings match BrariVel's values.
        mLoadView.onCreate(this, BrariVel.class, MapBrariVel.class, savedInstanceState, APP_XML_FILE, APP_XML_ROOT);
    }

    @Override
    protected boolean isRouteDisplayed() {
    	return(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLoadView.onPause(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        mLoadView.onSaveInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Unlike BrariVel, resuming never clears the cache.
        super.onResume();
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
    	// As in BrariVel, menus and dialogs go through static LoadView methods.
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
