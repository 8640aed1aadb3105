/*
 * Tests build MapsActivity from the extras the app puts when it shows a map, then drive its map
 * view with synthetic touches. start sets a header-and-footer array, the point, its title and,
 * optionally, an address. tap sends a down and an up 10 ms apart, then idles past the double-tap
 * timeout so the tap counts as a single tap. The first test covers window placement, the marker's
 * balloon, navigation from the balloon, double-tap zoom and the back key. The last two cover
 * navigation without an address, with either the default Geocoder or a shadow that names the
 * point.
 */
package com.zalnovio.app.pages.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.zalnovio.app.R;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** MapsActivity started with the extras ConduitFragAct.showMap puts. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    private MapsActivity start(String address) {
        // dimensions {100, 50, 20} are the numbers the window placement is checked against below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("dimensions", new int[] { 100, 50, 20 })
                .putExtra("location", new double[] { 32.5, 34.75 })
                .putExtra("title_key", "Office");
        if (address != null) {
            intent.putExtra("address_key", address);
        }
        return Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
    }

    private static void touch(View view, int action, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** A tap, then the double-tap timeout passes; the taps' times come from the wall clock. */
    private static void tap(View view, float x, float y) throws InterruptedException {
        // A short real wait keeps this tap's time stamps apart from the previous tap's.
        Thread.sleep(5);
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, x, y);
        touch(view, MotionEvent.ACTION_UP, t + 10, x, y);
        // 500 ms of main-looper time passes the double-tap timeout, so the tap is handled as a
        // single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void tapMarker(MapView map) throws InterruptedException {
        // The marker's hit point: the map's center, 5 px up.
        tap(map, map.getWidth() / 2, map.getHeight() / 2 - 5);
    }

    private static void tapBalloon(MapView map) throws InterruptedException {
        View balloon = map.findViewById(R.id.balloon_inner_layout);
        // A point 3 px inside the balloon's top-left corner.
        tap(map, balloon.getLeft() + 3, balloon.getTop() + 3);
    }

    @Test
    public void marker_balloon_navigation_zoom_back() throws Exception {
        MapsActivity activity = start("1 Rothschild Blvd, Tel Aviv");
        MapView map = (MapView) activity.findViewById(R.id.mapview);

        // The window starts 120 px down, which is 100 + 20 from the extras, and is the display
        // height less 170 tall, which is 100 + 50 + 20.
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertEquals(120, window.y);
        assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight() - 170, window.height);
        // The center is in microdegrees: 32.5 × 1,000,000 = 32500000.
        assertEquals(32500000, map.getMapCenter().getLatitudeE6());
        assertEquals(34750000, map.getMapCenter().getLongitudeE6());
        assertEquals(17, map.getZoomLevel());

        tapMarker(map);
        View balloon = map.findViewById(R.id.balloon_inner_layout);
        assertTrue(balloon.isShown());
        assertEquals("Office", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
        assertEquals("1 Rothschild Blvd, Tel Aviv",
                ((TextView) balloon.findViewById(R.id.balloon_item_snippet)).getText().toString());

        // A tap away from the marker hides the balloon.
        tap(map, 10, 10);
        assertFalse(balloon.isShown());

        tapMarker(map);
        // Tapping the shown balloon starts navigation to the address: a geo URI at 0,0 with the
        // URL-encoded address as its query.
        tapBalloon(map);
        Intent nav = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertEquals("geo: 0,0?q=1%20Rothschild%20Blvd%2C%20Tel%20Aviv", nav.getData().toString());

        // Two taps 100 ms apart make a double tap, which raises the zoom from 17 to 18 once the
        // looper idles.
        long t = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, t, 10, 10);
        touch(map, MotionEvent.ACTION_UP, t + 10, 10, 10);
        touch(map, MotionEvent.ACTION_DOWN, t + 100, 10, 10);
        touch(map, MotionEvent.ACTION_UP, t + 110, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(18, map.getZoomLevel());

        // Back sets the BACK_BUTTON_PRESSED result and finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MapsActivity.BACK_BUTTON_PRESSED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** A Geocoder that names every point with two address lines. */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        /**
         * Shadows getFromLocation to give one US address of two lines for any point.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            address.setAddressLine(1, "Tel Aviv");
            return Collections.singletonList(address);
        }
    }

    /** A tap on the balloon of a place without an address; the intent comes from a thread. */
    private Intent navigateWithoutAddress() throws Exception {
        MapsActivity activity = start(null);
        MapView map = (MapView) activity.findViewById(R.id.mapview);

        tapMarker(map);
        tapBalloon(map);
        Intent nav = null;
        // The intent is started from another thread, so this polls up to 100 times at 20 ms, about
        // 2 s, and returns null if nothing arrives.
        for (int i = 0; i < 100 && nav == null; i++) {
            Thread.sleep(20);
            nav = shadowOf(activity).getNextStartedActivity();
        }
        return nav;
    }

    @Test
    public void withoutAddress_navigatesToThePointTheGeocoderCannotName() throws Exception {
        // When the Geocoder names nothing, navigation goes to the point itself with zoom 18.
        assertEquals("geo: 32.5,34.75?z=18", navigateWithoutAddress().getData().toString());
    }

    @Test
    @Config(shadows = NamingGeocoder.class)
    public void withoutAddress_navigatesToTheAddressTheGeocoderFinds() throws Exception {
        // The found lines are joined with a comma and URL-encoded into the query.
        assertEquals("geo: 0,0?q=1%20Main%20St%2CTel%20Aviv", navigateWithoutAddress().getData().toString());
    }
}
