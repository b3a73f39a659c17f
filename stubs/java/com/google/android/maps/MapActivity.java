/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a renderer that no registry serves:
 * just the members the app calls. The activity that holds a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
