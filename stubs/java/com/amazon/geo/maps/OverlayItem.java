/*
 * Plain stand-in for the Amazon Maps API (com.amazon.geo.maps), which only Amazon devices carry:
 * one marked place of an ItemizedOverlay.
 */
package com.amazon.geo.maps;

public class OverlayItem {

    private final GeoPoint mPoint;
    private final String mTitle;
    private final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
