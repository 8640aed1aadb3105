/*
 * Runs the same contract against both CacheManager implementations: a miss returns null, items are
 * keyed by URL, and setting an existing URL replaces its response and expiration time.
 */
package com.zalnovio.app.core.network.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CachesTest {

    @Test
    public void bothCachesStoreUpdateAndReturnItemsByUrl() {
        Context context = RuntimeEnvironment.getApplication();
        // The key holds an apostrophe and a query string, so quoting and special characters in the
        // URL must not change the lookup.
        String url = "http://backend/feed?q=it's";
        for (CacheManager cache : new CacheManager[] {new SQLiteCacheManager(context), new SharedPreferencesCacheManager(context)}) {
            // The class name is used as the assertion message, so a failure shows which
            // implementation broke.
            String name = cache.getClass().getSimpleName();
            assertNull(name, cache.getItem(url));
            cache.setItem(new CacheManager.CacheItem(url, "{\"v\":1}", 1000L));
            cache.setItem(new CacheManager.CacheItem("http://backend/other", "{\"v\":2}", 2000L));
            // The third write reuses the first URL, so reading it back must give {"v":3} and 3000,
            // not the first values.
            cache.setItem(new CacheManager.CacheItem(url, "{\"v\":3}", 3000L));

            CacheManager.CacheItem item = cache.getItem(url);
            assertEquals(name, url, item.getUrl());
            assertEquals(name, "{\"v\":3}", item.getResponse());
            assertEquals(name, 3000L, item.getExpirationTime());
            assertEquals(name, "{\"v\":2}", cache.getItem("http://backend/other").getResponse());
            assertNull(name, cache.getItem("http://backend/missing"));
        }
    }
}
