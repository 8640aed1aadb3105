/*
 * Plain stand-in for the Amazon Maps API (com.amazon.geo.maps), which only Amazon devices carry:
 * a view group that draws no tiles. It keeps its centre, zoom and overlays, draws the overlays,
 * places its children at their GeoPoints and hands a tap to its overlays (topmost first) with the
 * GeoPoint under it. Points are placed by a linear projection around the centre: at zoom z the
 * 360 degrees of longitude span 256 * 2^z pixels, and a degree of latitude as many as one of
 * longitude.
 */
package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    static final int MAX_ZOOM = 21;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = 1;
    private float mDownX;
    private float mDownY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    void moveTo(GeoPoint center, int zoom) {
        mCenter = center;
        mZoom = zoom;
        requestLayout();
        invalidate();
    }

    private double pixelsPerE6() {
        return 256.0 * (1 << mZoom) / 360E6;
    }

    Point toPixels(GeoPoint point) {
        double scale = pixelsPerE6();
        return new Point(
                getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - mCenter.getLongitudeE6()) * scale),
                getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - mCenter.getLatitudeE6()) * scale));
    }

    GeoPoint fromPixels(int x, int y) {
        double scale = pixelsPerE6();
        return new GeoPoint(mCenter.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / scale),
                mCenter.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / scale));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled; a drag does not pan the map in this stub, unlike the real
        // MapView.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = event.getX();
            mDownY = event.getY();
            break;
        case MotionEvent.ACTION_UP:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
                GeoPoint point = fromPixels((int) event.getX(), (int) event.getY());
                for (int i = mOverlays.size() - 1; i >= 0; i--) {
                    if (mOverlays.get(i).onTap(point, this)) {
                        break;
                    }
                }
            }
            break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each overlay is drawn once, with shadow false. The real MapView first draws every
        // overlay's shadow pass, then its content pass.
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Each child's bottom centre goes on its point, moved by its x and y offsets. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Point at = toPixels(lp.point);
            int left = at.x + lp.x - child.getMeasuredWidth() / 2;
            int top = at.y + lp.y - child.getMeasuredHeight();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /** Places a child at a GeoPoint; bottom centre is the one alignment there is. */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public static final int BOTTOM_CENTER = 81;

        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
