/*
 * Runs the map page on a device that reports deviceVariant 1 through the DeviceInfoEx plugin and
 * checks that the map tab starts MapsActivityAmazon. It reuses MapPageTest's launch and tab
 * helpers, builds that activity from the started intent and taps the marker so its balloon shows
 * the point's title and address.
 */
package com.zalnovio.app.pages.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalnovio.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webstub.WebLayer;

/** Issue 7, job 4: on an Amazon device (run by the amazon-device surefire execution). */
@RunWith(RobolectricTestRunner.class)
public class MapPageAmazonTest {

	@Test
	@SuppressWarnings("unchecked")
	public void theMapPageOpensAmazonsMapWithMarkerAndBalloon_deviceVariant1() throws Exception {
		// Navigation type 0 lays the pages out as tabs; launch also records the map page's tab
		// index.
		WebLayer web = MapPageTest.launch(0);
		// Reads the plugin's answer to confirm the device variant this run needs.
		JSONObject device = (JSONObject) web.exec("DeviceInfoEx", "getExtendedDeviceInfo").lastMessage();
		assertEquals(1, device.getInt("deviceVariant"));

		MapPageTest.tab(web, MapPageTest.map);
		Intent intent = shadowOf(web.activity()).getNextStartedActivity();
		// The activity class is loaded by the name the intent carries.
		Class<? extends Activity> amazon = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		assertEquals("com.zalnovio.app.pages.map.MapsActivityAmazon", amazon.getName());
		View map = Robolectric.buildActivity(amazon, intent).setup().get().findViewById(R.id.mapviewAmazon);

		long t = SystemClock.uptimeMillis();
		// The same marker point that MapsActivityTest taps: the map's center, 5 px up.
		float x = map.getWidth() / 2, y = map.getHeight() / 2 - 5;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		// Idling the main looper runs the tap's handling before the balloon is read.
		shadowOf(Looper.getMainLooper()).idle();
		View balloon = map.findViewById(R.id.balloon_inner_layout);
		assertTrue(balloon.isShown());
		assertEquals("Office", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
		assertEquals("1 Main St", ((TextView) balloon.findViewById(R.id.balloon_item_snippet)).getText().toString());
	}
}
