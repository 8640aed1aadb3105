/*
 * Plain stand-in for the Google Maps add-on (com.google.android.maps), which the build cannot have:
 * the activity that hosts a MapView, here a plain Activity.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the activity shows driving directions. */
    protected abstract boolean isRouteDisplayed();
}
