package com.zalnovio.app.pages.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The places of MapsActivity; a tap on a place's balloon starts navigation to it, with its snippet
 * as the address.
 */
public class BalloonOverlay extends BalloonItemizedOverlay<OverlayItem> {

    private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

    public BalloonOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker, mapView);
    }

    public void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
        // populate must follow every change to the items, since it rereads size and createItem
        // before the overlay draws them.
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }

    /**
     * The map view's context must be a MapsActivity.
     */
    @Override
    protected void onBalloonTap(int index, OverlayItem item) {
        ((MapsActivity) getMapView().getContext()).sendNavigationIntent(item.getPoint(), item.getSnippet());
    }
}
