package com.zalnovio.app.pages.map;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Itemized overlay that shows a balloon (R.layout.balloon_overlay) with the title and snippet of
 * the item whose marker is tapped, above the marker; a tap on the balloon goes to onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    /**
     * Time of the last tap this overlay took; MapsActivity hides the balloons only on a press that
     * began after it, so the tap that opens a balloon does not close it.
     */
    public static long tapTime = -1;

    private final MapView mMapView;
    private final int mMarkerHeight;
    private int mBalloonBottomOffset;
    private View mBalloonView;
    private int mBalloonIndex;

    /**
     * boundCenterBottom anchors the marker's bottom centre on its point, so the marker's top sits
     * mMarkerHeight pixels above the point; showBalloon builds on that.
     */
    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(boundCenterBottom(defaultMarker));
        mMapView = mapView;
        mMarkerHeight = defaultMarker.getIntrinsicHeight();
    }

    protected MapView getMapView() {
        return mMapView;
    }

    /** Space in pixels between the marker's top and the balloon's bottom. */
    public void setBalloonBottomOffset(int pixels) {
        mBalloonBottomOffset = pixels;
    }

    /** The balloon of the item at index was tapped. */
    protected abstract void onBalloonTap(int index, Item item);

    @Override
    protected boolean onTap(int index) {
        // tapTime is static, so all overlays of this class share it; the close and balloon clicks
        // below stamp it too.
        tapTime = System.currentTimeMillis();
        showBalloon(index);
        // true: the tap is consumed here.
        return true;
    }

    public void hideBalloon() {
        if (mBalloonView != null) {
            mBalloonView.setVisibility(View.GONE);
        }
    }

    private void showBalloon(int index) {
        // Inflated once and reused. The listeners read mBalloonIndex when clicked, so they act on
        // the item shown last.
        if (mBalloonView == null) {
            mBalloonView = LayoutInflater.from(mMapView.getContext()).inflate(R.layout.balloon_overlay, mMapView, false);
            mBalloonView.findViewById(R.id.close_img_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tapTime = System.currentTimeMillis();
                    hideBalloon();
                }
            });
            mBalloonView.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tapTime = System.currentTimeMillis();
                    onBalloonTap(mBalloonIndex, getItem(mBalloonIndex));
                }
            });
        }
        mBalloonIndex = index;
        Item item = getItem(index);
        ((TextView) mBalloonView.findViewById(R.id.balloon_item_title)).setText(item.getTitle());
        ((TextView) mBalloonView.findViewById(R.id.balloon_item_snippet)).setText(item.getSnippet());

        // BOTTOM_CENTER with a y offset of -(marker height + offset) lifts the balloon's bottom
        // above the marker's top; e.g. a 40 px marker and an offset of 5 put it 45 px above the
        // point.
        MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), 0, -(mMarkerHeight + mBalloonBottomOffset),
                MapView.LayoutParams.BOTTOM_CENTER);
        mBalloonView.setVisibility(View.VISIBLE);
        // hideBalloon only sets GONE, so the view stays attached; later shows just move it with
        // new layout params.
        if (mBalloonView.getParent() == null) {
            mMapView.addView(mBalloonView, params);
        } else {
            mBalloonView.setLayoutParams(params);
        }
    }
}
