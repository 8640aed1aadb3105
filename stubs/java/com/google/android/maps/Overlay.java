/*
 * Plain stand-in for the Google Maps add-on (com.google.android.maps), which the build cannot have:
 * a layer drawn above the map that may take the map's taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** A tap on the map at point p; true when this overlay handled it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
