/*
 * Shows one location on a Google Maps MapView, with a balloon marker, inside a window placed
 * between the app's header and footer. onCreate reads the point, title, address and bar heights
 * from the launching intent, then sizes the window. It also feeds map touches to a gesture
 * detector and centres the map on the point. Gestures hide balloons or zoom in, and back finishes
 * with BACK_BUTTON_PRESSED. sendNavigationIntent and DecodeAddress turn an address or point into a
 * geo: URI for an external map app, reverse-geocoding off the UI thread when needed.
 */
package com.zalnovio.app.pages.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends MapActivity{

    private static final int        INITIAL_MAP_ZOOM         = 17;
    public static final String      POINT_KEY                = "location";
    public static final String      POINT_ADDRESS_KEY        = "address_key";
    public static final String      POINT_TITLE_KEY          = "title_key";
    /**
     * POINT_KEY holds a double[] of {latitude, longitude}. FOOTER_AND_HEADER_SIZE_KEY holds an
     * int[] of {header, footer, status bar} in pixels. The other two keys hold the balloon's
     * strings.
     */
    public static final String      FOOTER_AND_HEADER_SIZE_KEY = "dimensions";

    /**
     * The result code set when back closes the map.
     */
    public static final int         BACK_BUTTON_PRESSED      = 2;
    /**
     * Static handle to the live instance, set in onCreate and cleared in its onDestroy (unless a
     * later map has set it since); it is null whenever no map is showing.
     */
    public static Activity          mapsActivityPointer      = null;
    private static final int        BALLON_BOTTOM_OFFSET     = 5;

    private MapView                 mMapView;
    /**
     * Time of the last press on the map in milliseconds, or -1 before any press. It is compared
     * with the overlay's tap time to decide whether a single tap hides balloons.
     */
    private long                    downTime                 = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first, so MapPageController can finish this window when another map is
        // requested.
        MapsActivity.mapsActivityPointer = this;
        setContentView(R.layout.map_view);

        mMapView = (MapView) findViewById(R.id.mapview);

        int headerHeight = 0;
        int footerHeight = 0;
        int statusBarHeight = 0;

        GeoPoint geoPoint = null;
        String title = null;
        String address = null;
        Drawable pointMarker = getResources().getDrawable(R.drawable.ic_location);
        BalloonOverlay balloonOverlay = new BalloonOverlay(pointMarker, mMapView);
        balloonOverlay.setBalloonBottomOffset(BALLON_BOTTOM_OFFSET);
        Intent intent = getIntent();
        
        // Resizing the map
        if (intent != null) {
            int dimensions[] = intent.getIntArrayExtra(FOOTER_AND_HEADER_SIZE_KEY);
            if (dimensions != null) {
                // Without dimensions all three heights stay 0, and the window takes the full
                // display height from the top.
                headerHeight = dimensions[0];
                footerHeight = dimensions[1];
                statusBarHeight = dimensions[2];
            }
            
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Example: an 800px display with a 25px status bar, 60px header and 50px footer gives
            // a 665px-high window placed at y = 85.
            params.height = display.getHeight() - statusBarHeight - headerHeight - footerHeight;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.y = statusBarHeight + headerHeight;

            double location[] = intent.getDoubleArrayExtra(POINT_KEY);
            if (location != null) {
                // GeoPoint takes microdegrees, so a latitude of 10.5 becomes 10500000; the cast
                // truncates toward zero.
                geoPoint = new GeoPoint((int) (location[0] * 1E6), (int) (location[1] * 1E6));
            }
            
            title = intent.getStringExtra(POINT_TITLE_KEY);
            address = intent.getStringExtra(POINT_ADDRESS_KEY);
        }
        
        // Touching logic
        final GestureDetector gestureDetector = new GestureDetector(this, new MyGestureDetector());
        View.OnTouchListener rootListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        mMapView.setOnTouchListener(rootListener);
        Window win = this.getWindow();
        // Because the window is not touch-modal, touches outside it, such as on the header and
        // footer, reach the windows behind. Dimming is cleared so those windows stay visible.
        win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Without a location the map is left unpositioned and no marker is added.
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
        return false;
    }

    /**
     * A non-blank address is searched straight away on the caller's thread. Otherwise a background
     * thread reverse-geocodes the point, since Geocoder can block. If nothing is found it falls
     * back to the raw coordinates at zoom 18, e.g. "geo: 10.5,20.25?z=18".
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
     * Reverse-geocodes the point and joins the first match's address lines with commas, e.g. lines
     * "A" and "B" give "A,B". Returns null on IOException, when there are no matches, or when the
     * match has no lines. The lookup blocks.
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

                // A match with no lines has a max index of -1, so the loop never runs and the
                // string stays empty.
                if (addressString.length() == 0) {
                    return null;
                }

                // Drops the comma added after the last line.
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

            // Balloons are hidden only when the last press came after the time held in
            // BalloonItemizedOverlay.tapTime.
            if (downTime > BalloonItemizedOverlay.tapTime) {
                List<Overlay> overLays = mMapView.getOverlays();
                for (Overlay overlay : overLays) {
                    if (overlay instanceof BalloonItemizedOverlay) {
                        ((BalloonItemizedOverlay) overlay).hideBalloon();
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
            // Zooms in one level while keeping the tapped pixel fixed on screen.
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
        // Back is consumed: the result code is set before finish so the caller receives it. Other
        // keys get default handling.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pointer is cleared only if it still refers to this instance, so a newer map that has
        // already replaced it keeps its handle.
        if (mapsActivityPointer == this) {
            mapsActivityPointer = null;
        }

    }

}
