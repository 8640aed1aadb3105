/*
 * Plain stand-in for the Amazon Maps API (com.amazon.geo.maps), which only Amazon devices carry:
 * a layer drawn above the map that may take the map's taps.
 */
package com.amazon.geo.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** A tap on the map at point p; true when this overlay handled it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
