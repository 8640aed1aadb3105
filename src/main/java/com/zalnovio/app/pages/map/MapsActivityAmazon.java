/*
 * Shows one location on an Amazon Maps MapView with a balloon marker. Unlike the Google Maps
 * activity, it neither resizes its window nor publishes a static handle. onCreate reads the point,
 * title and address from the launching intent, routes map touches through a gesture detector and
 * centres the map on the point. Gestures hide balloons or zoom in, and back finishes with
 * BACK_BUTTON_PRESSED. sendNavigationIntent and DecodeAddress build a geo: URI from the given
 * address, or else from the point's reverse-geocoded address or its coordinates.
 */
package com.zalnovio.app.pages.map;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapActivity;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.Overlay;
import com.amazon.geo.maps.OverlayItem;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsActivityAmazon extends MapActivity {

    private static final int INITIAL_MAP_ZOOM = 17;
    private static final int BALLON_BOTTOM_OFFSET = 5;
    /**
     * POINT_KEY must hold a double[] of {latitude, longitude}. The title and address keys hold the
     * strings shown in the balloon.
     */
    public static final String POINT_KEY = "location";
    public static final String FOOTER_AND_HEADER_SIZE_KEY = "dimensions";
    public static final String POINT_ADDRESS_KEY = "address_key";
    public static final String POINT_TITLE_KEY = "title_key";

    /**
     * The result code set when back closes the map.
     */
    public static final int       BACK_BUTTON_PRESSED      = 2;
    

    private MapView mMapView;
    /**
     * Last press time in milliseconds, or -1 until the first press; MyGestureDetector compares it
     * with the overlay's tap time.
     */
    private long downTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view_amazon);

        mMapView = (MapView) findViewById(R.id.mapviewAmazon);

        GeoPoint geoPoint = null;
        String title = null;
        String address = null;
        Drawable pointMarker = getResources().getDrawable(R.drawable.ic_location);
        
        BalloonOverlayAmazon balloonOverlay = new BalloonOverlayAmazon(pointMarker, mMapView);
        balloonOverlay.setBalloonBottomOffset(BALLON_BOTTOM_OFFSET);
        Intent intent = getIntent();
        if (intent != null) {

            double location[] = intent.getDoubleArrayExtra(POINT_KEY);
            if (location != null) {
                // Degrees are scaled to microdegrees for GeoPoint, so 20.25 becomes 20250000.
                geoPoint = new GeoPoint((int) (location[0] * 1E6), (int) (location[1] * 1E6));
            }

            title = intent.getStringExtra(POINT_TITLE_KEY);
            address = intent.getStringExtra(POINT_ADDRESS_KEY);
        }

        final GestureDetector gestureDetector = new GestureDetector(this, new MyGestureDetector());
        View.OnTouchListener rootListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        // Every map touch goes to the gesture detector, and its result is returned.
        mMapView.setOnTouchListener(rootListener);
        Window win = this.getWindow();
        // Touches outside this window pass to the windows behind it, and no dim is drawn over
        // them.
        win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Without a location there is no centring, zoom or marker.
        if (geoPoint != null) {
            MapController mapController = mMapView.getController();
            mapController.animateTo(geoPoint);
            mapController.setZoom(INITIAL_MAP_ZOOM);

            OverlayItem overlayitem = new OverlayItem(geoPoint, title, address);

            balloonOverlay.addOverlay(overlayitem);

            mMapView.getOverlays().add(balloonOverlay);
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // IMPORTANT: This method must return true if your Activity displays
        // driving directions. Otherwise, the method must return false.
        return true;
    }

    /**
     * A non-blank address is sent as a geo query at once. Otherwise a background thread runs the
     * blocking reverse lookup. If that finds nothing, it uses the coordinates at zoom 18, e.g.
     * "geo: 10.5,20.25?z=18".
     */
    public void sendNavigationIntent(final GeoPoint point, String address) {
        final Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW);

        if (!Utils.Strings.isBlankString(address)) {
            String uri = "geo: 0,0?q=" + Uri.encode(address);
            navIntent.setData(Uri.parse(uri));
            startActivity(navIntent);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String adressString = DecodeAddress(point);
                    String uri = "";
                    if (adressString == null) {
                        uri = "geo: " + (point.getLatitudeE6() / 1E6) + "," + (point.getLongitudeE6() / 1E6) + "?z=18" ;
                    } else {
                        uri = "geo: 0,0?q=" + Uri.encode(adressString);
                    }
                    navIntent.setData(Uri.parse(uri));
                    startActivity(navIntent);
                }
            });
            thread.start();
        }
    }

    /**
     * Returns the first of up to 100 reverse-geocode matches as its address lines joined by
     * commas. Returns null on IOException, when there are no matches, or when the match has no
     * lines.
     */
    public String DecodeAddress(GeoPoint point) {
        Geocoder geoCoder = new Geocoder(this, Locale.getDefault());

        try {
            List<Address> addresses = geoCoder.getFromLocation(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, 100);
            if (addresses != null && addresses.size() != 0) {
                Address address = addresses.get(0);

                String addressString = "";

                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressString += address.getAddressLine(i) + ",";
                }

                if (addressString.length() == 0) {
                    return null;
                }

                // Removes the trailing comma: for a single line "A" the loop builds "A," and this
                // returns "A".
                addressString = addressString.substring(0, addressString.length() - 1);
                return addressString;

            }
        } catch (IOException e) {
            return null;
        }
        return null;

    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // A single tap hides balloons only when its press is later than
            // BalloonItemizedOverlayAmazon.tapTime.
            if (downTime > BalloonItemizedOverlayAmazon.tapTime) {
                List<Overlay> overLays = mMapView.getOverlays();
                for (Overlay overlay : overLays) {
                    if (overlay instanceof BalloonItemizedOverlayAmazon) {
                        ((BalloonItemizedOverlayAmazon) overlay).hideBalloon();
                    }
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {

            downTime = System.currentTimeMillis();
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zooms in one level around the tapped point.
            int x = (int) e.getX();
            int y = (int) e.getY();
            MapController controller = mMapView.getController();
            controller.zoomInFixing(x, y);

            return super.onDoubleTap(e);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
        // Back sets the result before finishing and reports the key as handled.
        case KeyEvent.KEYCODE_BACK:
            setResult(BACK_BUTTON_PRESSED, null);
            finish();
            result = true;
            break;
            
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        
        return result;
    }

}
