/*
 * Plain stand-in for MapActivity of the Google Maps v1 add-on (com.google.android.maps), written
 * for this project. The add-on is not served by any package registry, so the project compiles
 * against this instead. It is an ordinary Activity.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
