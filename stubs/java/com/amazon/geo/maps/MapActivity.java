/*
 * Plain stand-in for the Amazon Maps API (com.amazon.geo.maps), which only Amazon devices carry:
 * the activity that hosts a MapView, here a plain Activity.
 */
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the activity shows driving directions. */
    protected abstract boolean isRouteDisplayed();
}
