/*
 * Tests the service layer against a local Backend. Before each test, the ServiceMap singleton
 * loads a two-service map, and UrlGenerator gets default appId and appVersion parameters that are
 * appended to every service URL. run() executes a service through DefaultServiceExecutor with the
 * given execute type and collects the callbacks in Answers. Answers may arrive at once from the
 * cache or later from the network, so waitFor polls while idling the main looper. The tests cover
 * URL building and caching, the cache rules for execute types 0 to 3, and the choice among service
 * overrides.
 */
package com.zalnovio.app.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import com.zalnovio.app.core.network.cache.CacheManager;
import com.zalnovio.app.core.network.cache.SharedPreferencesCacheManager;
import com.zalnovio.app.core.services.override.DefaultServiceExecutor;
import com.zalnovio.app.core.services.override.OverrideServicesManager;
import com.zalnovio.app.core.services.override.ServiceExecutor;
import com.zalnovio.app.core.services.override.TwitterExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webstub.Backend;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;

    /** Collects what a call answers: JSON results, or "fail: msg". */
    static class Answers implements CallBack<JSONObject> {
        final List<Object> got = new ArrayList<>();
        public void success(JSONObject result) { got.add(result); }
        public void fail(String msg) { got.add("fail: " + msg); }
        JSONObject json(int i) { return (JSONObject) got.get(i); }
    }

    @Before
    public void loadServiceMap() throws Exception {
        backend = Backend.start();
        Answers map = new Answers();
        // The map answer arrives asynchronously, so setup waits for exactly one answer before the
        // tests use the services.
        ServiceMap.getInstance().getServiceMap(context, backend.url("/servicemap.json"), map);
        waitFor(() -> map.got.size() == 1);
        assertEquals(2, map.json(0).getJSONArray("services").length());
        // These defaults become query parameters, which is why the request paths below end in
        // ?appId=app1&appVersion=2.0.
        UrlGenerator.getInstance().setDefaultParams(new JSONObject("{\"appId\":\"app1\",\"appVersion\":\"2.0\"}"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private Answers run(String service, String params, int executeType) throws Exception {
        Answers answers = new Answers();
        new DefaultServiceExecutor().executeService(context, service, new JSONObject(params), answers, null, executeType, false);
        return answers;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms each, about 10 s. Each round idles the main looper so
        // callbacks posted to the main thread can run. The final assert fails with "timed out" if
        // the condition never holds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void runsServiceOfServiceMapWithUrlMacrosAndCachesIt() throws Exception {
        // Type 2 goes to the network: the answer has dataSource 2, and the screenName parameter
        // fills the path macro.
        Answers answers = run("CMS_TWITTER_USER_GET", "{\"screenName\":\"zalnovio\"}", 2);
        waitFor(() -> answers.got.size() == 1);
        assertEquals(2, answers.json(0).getInt("dataSource"));
        assertEquals("zalnovio", answers.json(0).getJSONObject("data").getString("screenName"));
        String path = "/twitter/user/zalnovio.json?appId=app1&appVersion=2.0";
        // Only two requests reach the backend: the service map from setup, then this service.
        assertEquals("/servicemap.json," + path, String.join(",", backend.requests()));

        CacheManager.CacheItem cached = new SharedPreferencesCacheManager(context).getItem(backend.url(path));
        assertEquals("zalnovio", new JSONObject(cached.getResponse()).getString("screenName"));
        // The stored expiration time is more than 500 s ahead, so the response was cached with a
        // real lifetime.
        assertTrue(cached.getExpirationTime() > System.currentTimeMillis() + 500000);
    }

    @Test
    public void executeTypesAnswerFromCacheAsTheirRulesSay() throws Exception {
        CacheManager cache = new SharedPreferencesCacheManager(context);
        String url = backend.url("/twitter/user/zalnovio.json?appId=app1&appVersion=2.0");
        long now = System.currentTimeMillis();

        // Fresh item: answers at once, no network.
        cache.setItem(new CacheManager.CacheItem(url, "{\"cached\":1}", now + 60000));
        // Type 0 with a fresh item answers synchronously from the cache with dataSource 0, before
        // any waiting.
        Answers fresh = run("CMS_TWITTER_USER_GET", "{\"screenName\":\"zalnovio\"}", 0);
        assertEquals(1, fresh.got.size());
        assertEquals(0, fresh.json(0).getInt("dataSource"));
        assertEquals(1, fresh.json(0).getJSONObject("data").getInt("cached"));

        // Stale item, type 1: answers from cache once, then the network refreshes the cache.
        cache.setItem(new CacheManager.CacheItem(url, "{\"cached\":1}", now - 1));
        // Type 1 with a stale item answers once at once with dataSource 1, then refreshes the
        // cache from the network. The newer expiration time shows the refresh happened, and the
        // count stays 1, so the refresh sends no second answer.
        Answers stale = run("CMS_TWITTER_USER_GET", "{\"screenName\":\"zalnovio\"}", 1);
        assertEquals(1, stale.json(0).getInt("dataSource"));
        waitFor(() -> cache.getItem(url).getExpirationTime() > now);
        assertTrue(cache.getItem(url).getResponse().contains("zalnovio"));
        assertEquals(1, stale.got.size());

        // Type 3: the network fails (no such file), the cached item answers.
        String missing = backend.url("/twitter/query/nobody.json?appId=app1&appVersion=2.0");
        cache.setItem(new CacheManager.CacheItem(missing, "{\"cached\":3}", now + 60000));
        // Type 3: the backend has no such file, so the request fails and the cached {"cached":3}
        // is answered instead.
        Answers fallback = run("CMS_TWITTER_QUERY_GET", "{\"query\":\"nobody\"}", 3);
        waitFor(() -> fallback.got.size() == 1);
        assertEquals(3, fallback.json(0).getJSONObject("data").getInt("cached"));

        // A failure without a cached item reaches fail().
        Answers failed = run("CMS_TWITTER_QUERY_GET", "{\"query\":\"nobody2\"}", 0);
        waitFor(() -> failed.got.size() == 1);
        assertTrue(failed.got.get(0) instanceof String);
        // The four requests are the service map, the type 1 refresh and the two failed queries.
        // The fresh type 0 answer added none.
        assertEquals(4, backend.requests().size()); // service map, refresh, two failures: none for the fresh item
    }

    @Test
    public void overridesTakeHighestVersionBothSidesSupport() throws Exception {
        // The user-get key is offered at versions 1, 3 and 2, and the override at version 2 is
        // chosen. So the highest version the app supports is 2, and 3 is skipped. The query key
        // exists only at version 3, and the other key has no matching executor, so both return
        // null.
        OverrideServicesManager overrides = new OverrideServicesManager(new JSONArray("["
                + "{\"key\":\"CMS_TWITTER_USER_GET\",\"version\":1,\"params\":{\"v\":1}},"
                + "{\"key\":\"CMS_TWITTER_USER_GET\",\"version\":3,\"params\":{\"v\":3}},"
                + "{\"key\":\"CMS_TWITTER_USER_GET\",\"version\":2,\"params\":{\"v\":2}},"
                + "{\"key\":\"CMS_TWITTER_QUERY_GET\",\"version\":3,\"params\":{\"v\":3}},"
                + "{\"key\":\"CMS_OTHER_GET\",\"version\":1,\"params\":{\"v\":1}}]"));
        Pair<ServiceExecutor, JSONObject> user = overrides.getServiceOverride("CMS_TWITTER_USER_GET");
        assertSame(TwitterExecutor.class, user.first.getClass());
        assertEquals(2, user.second.getInt("v"));
        assertNull(overrides.getServiceOverride("CMS_TWITTER_QUERY_GET"));
        assertNull(overrides.getServiceOverride("CMS_OTHER_GET"));
    }
}
