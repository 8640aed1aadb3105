package com.zalnovio.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() {
        assertEquals("Zalnovio", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertEquals(R.id.header_text, RuntimeEnvironment.getApplication().getResources().getIdentifier("header_text", "id", "com.zalnovio.app"));
    }
}
