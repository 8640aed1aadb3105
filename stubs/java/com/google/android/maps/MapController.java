/*
 * Plain stand-in for the Google Maps add-on (com.google.android.maps), which the build cannot have:
 * moves and zooms its MapView (at once, without animation).
 */
package com.google.android.maps;

public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mMapView.moveTo(point, mMapView.getZoomLevel());
    }

    /** Returns the zoom level set, kept within 1..MapView.MAX_ZOOM. */
    public int setZoom(int zoomLevel) {
        mMapView.moveTo(mMapView.getMapCenter(), Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel)));
        return mMapView.getZoomLevel();
    }

    /** Zooms in one level, keeping the place under pixel (x, y) there; false at the top level. */
    public boolean zoomInFixing(int x, int y) {
        int zoom = mMapView.getZoomLevel();
        if (zoom >= MapView.MAX_ZOOM) {
            return false;
        }
        GeoPoint fixed = mMapView.fromPixels(x, y);
        GeoPoint center = mMapView.getMapCenter();
        // One level up halves the distance in degrees between the centre and the fixed place.
        mMapView.moveTo(new GeoPoint((fixed.getLatitudeE6() + center.getLatitudeE6()) / 2,
                (fixed.getLongitudeE6() + center.getLongitudeE6()) / 2), zoom + 1);
        return true;
    }
}
