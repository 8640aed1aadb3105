// Stands in for the app's web layer (the script of file:///android_asset/www/index.html), which
// Robolectric's WebView can't run: it plays the page in Java, through the same "_cordovaNative"
// bridge that the CordovaWebView hands the page.
package webstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The web layer, played in Java.
 *
 * <h3>Use</h3>
 * <pre>
 *   WebLayer web = WebLayer.launch(WebLayer.load(WebLayer.SAMPLE_APP)); // reset(), start ConduitFragAct, createApp, pump()
 *   ... click views ...; web.pump();                                     // answer what the native side asked
 *   web.selections(), web.usage(), web.requests(13)                     // what it asked
 *   WebLayer.Call c = web.exec("ConfigurationPlugin", "getConfiguration"); c.await().lastMessage()
 * </pre>
 * <ul>
 * <li>{@link #reset()} clears the app's process-wide singletons (call it before starting an activity
 *   yourself; {@link #launch} calls it).</li>
 * <li>{@link #launch(JSONObject)} / {@link #launch(Intent, JSONObject)} start the launcher activity
 *   (ConduitFragAct) with Robolectric as the program does (create, start, resume, visible), then
 *   {@link #start}. {@link #start(Activity, JSONObject)} takes an activity already started: it finds
 *   the CordovaWebView of R.id.webview_container and its "_cordovaNative" bridge, calls
 *   AppManager.createApp with the definition and pumps.</li>
 * <li>{@link #pump()} idles the main looper, reads the bridge's messages and answers them, round after
 *   round, until nothing is left: no message, the main looper idle, no AsyncTask and no Cordova
 *   thread-pool work running (it then waits {@link #quietMs} more). It returns after
 *   {@link #timeoutMs} at most, and throws when messages never stop coming.</li>
 * <li>{@link #exec(String, String, Object...)} calls any plugin action as the page would (args are
 *   JSONObject, JSONArray, String, Number or Boolean), pumps, and returns the {@link Call}, whose
 *   {@link Call#results()} gather what is sent on its callback (NO_RESULT is left out), also later
 *   (e.g. each click of a refresh button added with AppManager.addRefreshButton).
 *   {@link Call#await()} pumps until the call has a result (for plugins that answer from a thread).</li>
 * <li>Every request of the native side is a {@link Request}, recorded in {@link #requests()};
 *   {@link #selections()} are the select-page ones (actionType 0), {@link #usage()} the usage reports
 *   (2, as sent: {actionType, pageId, usageEventType, meta}).</li>
 * <li>{@link #failNext(String, int)} makes the next answer for that page's tab fail, {@link #failNext()}
 *   the next data answer of any request: resultType 0 and empty data, sent once.</li>
 * <li>The reports page's generic requests, an upload (actionType 20) and a submission (21), go to the
 *   back end handed with {@link #setBackend(Backend)}: see {@link #forward(Request)}. Other unknown
 *   types stay unanswered (recorded); {@link Request#answer(int, JSONObject)} answers any request.</li>
 * </ul>
 *
 * <h3>Content format</h3>
 * Each page object in the definition's "pages" may carry a "content" object (the native side ignores
 * it; it is read live from the definition, so a test may change it between answers):
 * <pre>
 * "content": {
 *   "tabs":  [ feed of tab 0, feed of tab 1, ... ]   or  { "tabIndex": feed, ... } (e.g. "1000"),
 *   "sub":   { "postId": feed, ... },                  sub data (14), e.g. the comments of a post
 *   "links": { "link": feed, ... }                     new page (15), e.g. "@user" of a tweet
 * }
 * feed   = page | [ page, page, ... ]     the successive pages of data of one list
 * page   = data | [ data, data, ... ]     the results of one answer, sent one after the other
 *                                         (the Facebook feed needs two: its header, then its posts)
 * data   = the "data" object of one result, as the page's data class parses it
 * </pre>
 * A first load (1), a refresh (11), sub data (14) and a new page (15) answer with the feed's page 0;
 * next items (13) with the page after the last one answered, or, past the end, with
 * {"models":[],"hasMore":false}. Where a data object has no "hasMore" key and a later page follows
 * in its feed, "hasMore": true is added. A request with no content for it stays unanswered (it is
 * still recorded). Page data (1) and new pages (15) are answered with AppManager.getPageResult, the
 * others with getItemsResult, args [{"requestId", "resultType", "data"}]. Each answer call's callback
 * remembers what it served (page and tab, sub data or link): the refresh, next-items, sub-data,
 * new-page and generic requests that later come on it are answered from there; sub data and links
 * are looked up in that page's content first, then in every page's.
 */
public class WebLayer {

	public static final String SAMPLE_APP = "stubs/web/app.json";
	public static final String LAUNCHER = "com.zalnovio.app.ConduitFragAct";

	public static final int SELECT_PAGE = 0;
	public static final int PAGE_DATA = 1;
	public static final int USAGE = 2;
	public static final int REFRESH = 11;
	public static final int NEXT_ITEMS = 13;
	public static final int SUB_DATA = 14;
	public static final int NEW_PAGE = 15;
	public static final int UPLOAD = 20;
	public static final int SUBMIT = 21;

	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_FAILURE = 0;

	/** A plain quiet spell after which pump() ends (ms). */
	public long quietMs = 30;
	/** How long pump() waits for busy background work at most (ms). */
	public long timeoutMs = 20000;

	/** One result sent on a callback: status (PluginResult.Status ordinal), message, keepCallback. */
	public static final class Result {
		public final int status;
		/** JSONObject, JSONArray, String, Number, Boolean or null. */
		public final Object message;
		public final boolean keepCallback;

		Result(int status, Object message, boolean keepCallback) {
			this.status = status;
			this.message = message;
			this.keepCallback = keepCallback;
		}

		public boolean isOk() {
			return status == 1;
		}

		@Override
		public String toString() {
			return "{status " + status + ", " + message + (keepCallback ? ", keep}" : "}");
		}
	}

	/** What a page data answer served: a page's tab, a post's sub data or a link. */
	private static final class Source {
		final String pageId;
		final String kind;
		final String key;

		Source(String pageId, String kind, String key) {
			this.pageId = pageId;
			this.kind = kind;
			this.key = key;
		}

		String id() {
			return pageId + "/" + kind + "/" + key;
		}
	}

	/** One exec of a plugin action by the page, with the results sent on its callback. */
	public final class Call {
		public final String service;
		public final String action;
		public final String callbackId;
		public final JSONArray args;
		final Source source;
		private final List<Result> results = Collections.synchronizedList(new ArrayList<Result>());

		Call(String service, String action, String callbackId, JSONArray args, Source source) {
			this.service = service;
			this.action = action;
			this.callbackId = callbackId;
			this.args = args;
			this.source = source;
		}

		/** The results sent so far on this call's callback (NO_RESULT left out). */
		public List<Result> results() {
			synchronized (results) {
				return new ArrayList<Result>(results);
			}
		}

		/** The latest result, or null. */
		public Result last() {
			synchronized (results) {
				return results.isEmpty() ? null : results.get(results.size() - 1);
			}
		}

		/** The latest result's message, or null. */
		public Object lastMessage() {
			Result last = last();
			return last == null ? null : last.message;
		}

		/** Pumps until this call has a result (or timeoutMs passes). */
		public Call await() {
			pumpUntil(() -> !results.isEmpty());
			return this;
		}
	}

	/** One request of the native side, as sent on the createApp callback or on an answer's. */
	public final class Request {
		public final int actionType;
		/** The request token ("requestId"), -1 for usage reports. */
		public final int requestId;
		/** The message as sent. */
		public final JSONObject message;
		/** The call whose callback carried it. */
		public final Call on;
		/** What its answer serves. */
		final Source target;
		private volatile boolean answered;

		Request(JSONObject message, Call on, Source target) {
			this.actionType = message.optInt("actionType", -1);
			this.requestId = message.optInt("requestId", -1);
			this.message = message;
			this.on = on;
			this.target = target;
		}

		/** The page the request is about (null where unknown). */
		public String pageId() {
			return target == null ? null : target.pageId;
		}

		/** The tab it is about, for a page's tab data; -1 otherwise. */
		public int tabIndex() {
			return target != null && "tab".equals(target.kind) ? Integer.parseInt(target.key) : -1;
		}

		/** The post id of sub data, the link of a new page; null otherwise. */
		public String key() {
			return target != null && !"tab".equals(target.kind) ? target.key : null;
		}

		public boolean isAnswered() {
			return answered;
		}

		/** Answers with getItemsResult, resultType 1. */
		public Call answer(JSONObject data) {
			return answer(RESULT_SUCCESS, data);
		}

		/**
		 * Answers with getItemsResult and the given resultType; the call's results show an error that
		 * the native side threw on it.
		 */
		public Call answer(int resultType, JSONObject data) {
			return send(this, "getItemsResult", resultType, data == null ? new JSONObject() : data);
		}

		@Override
		public String toString() {
			return message.toString();
		}
	}

	private final Activity activity;
	private final CordovaWebView.NativeBridge bridge;
	private final JSONObject definition;
	private ActivityController<? extends Activity> controller;
	private final AtomicInteger nextCallbackId = new AtomicInteger(1);
	private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** The page index of each source's last answer. */
	private final Map<String, Integer> cursors = new ConcurrentHashMap<String, Integer>();
	private final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());
	private volatile Backend backend;

	private WebLayer(Activity activity, CordovaWebView.NativeBridge bridge, JSONObject definition) {
		this.activity = activity;
		this.bridge = bridge;
		this.definition = definition;
	}

	// ------------------------------------------------------------------ starting

	/** Reads an app definition file (e.g. SAMPLE_APP). */
	public static JSONObject load(String path) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	/** reset(), then starts the launcher activity with a plain intent and delivers the definition. */
	public static WebLayer launch(JSONObject definition) {
		return launch(null, definition);
	}

	/** reset(), then starts the launcher activity with the intent (extras) and delivers the definition. */
	public static WebLayer launch(Intent intent, JSONObject definition) {
		reset();
		Class<? extends Activity> launcher;
		try {
			launcher = Class.forName(LAUNCHER).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
		WebLayer web = start(controller.get(), definition);
		web.controller = controller;
		return web;
	}

	/**
	 * Finds the web view of the started activity and its bridge, calls AppManager.createApp with the
	 * definition, and pumps.
	 */
	public static WebLayer start(Activity activity, JSONObject definition) {
		idleMain();
		int id = activity.getResources().getIdentifier("webview_container", "id", activity.getPackageName());
		View root = id == 0 ? null : activity.findViewById(id);
		CordovaWebView webView = find(root == null ? activity.getWindow().getDecorView() : root);
		if (webView == null) {
			webView = find(activity.getWindow().getDecorView());
		}
		if (webView == null) {
			throw new IllegalStateException("No CordovaWebView in " + activity);
		}
		Object bridge = shadowOf(webView).getJavascriptInterface("_cordovaNative");
		if (!(bridge instanceof CordovaWebView.NativeBridge)) {
			throw new IllegalStateException("No _cordovaNative bridge on the web view");
		}
		WebLayer web = new WebLayer(activity, (CordovaWebView.NativeBridge) bridge, definition);
		// The page inits the Facebook plugin with the app's Facebook app id before it builds the app.
		web.send("ConnectPlugin", "init", new JSONArray().put(definition.optString("facebookAppId", "0")), null);
		web.send("AppManager", "createApp", new JSONArray().put(definition), null);
		web.pump();
		return web;
	}

	private static CordovaWebView find(View view) {
		if (view instanceof CordovaWebView) {
			return (CordovaWebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				CordovaWebView found = find(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public Activity activity() {
		return activity;
	}

	/** The controller of the activity that launch() started (null after start()). */
	public ActivityController<? extends Activity> controller() {
		return controller;
	}

	/** The definition handed to createApp; its pages' content is read live. */
	public JSONObject definition() {
		return definition;
	}

	// ------------------------------------------------------------------ what the native side asked

	/** Every request of the native side so far, oldest first. */
	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	/** The requests of one actionType so far, oldest first. */
	public List<Request> requests(int actionType) {
		List<Request> list = new ArrayList<Request>();
		for (Request request : requests()) {
			if (request.actionType == actionType) {
				list.add(request);
			}
		}
		return list;
	}

	/** The select-page requests (actionType 0): pageId() and tabIndex() tell what to show. */
	public List<Request> selections() {
		return requests(SELECT_PAGE);
	}

	/** The usage reports (actionType 2) as sent: {actionType, pageId, usageEventType, meta}. */
	public List<JSONObject> usage() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Request request : requests(USAGE)) {
			list.add(request.message);
		}
		return list;
	}

	/** Makes the next answer for the page's tab fail (resultType 0). */
	public void failNext(String pageId, int tabIndex) {
		failing.add(new Source(pageId, "tab", String.valueOf(tabIndex)).id());
	}

	/** Makes the next data answer of any request fail (resultType 0). */
	public void failNext() {
		failing.add("*");
	}

	/** The back end that uploads and submissions go to; with none they fail as unreachable. */
	public void setBackend(Backend backend) {
		this.backend = backend;
	}

	// ------------------------------------------------------------------ calling plugins

	/** Calls a plugin action as the page would, then pumps. */
	public Call exec(String service, String action, Object... args) {
		JSONArray array = new JSONArray();
		for (Object arg : args) {
			array.put(arg);
		}
		Call call = send(service, action, array, null);
		pump();
		return call;
	}

	private Call send(String service, String action, JSONArray args, Source source) {
		String callbackId = service + nextCallbackId.getAndIncrement();
		Call call = new Call(service, action, callbackId, args, source);
		calls.put(callbackId, call);
		bridge.exec(service, action, callbackId, args.toString());
		return call;
	}

	/** Sends one result for the request with getPageResult or getItemsResult. */
	private Call send(Request request, String action, int resultType, JSONObject data) {
		JSONObject result = new JSONObject();
		try {
			result.put("requestId", request.requestId);
			result.put("resultType", resultType);
			result.put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		request.answered = true;
		return send("AppManager", action, new JSONArray().put(result), request.target);
	}

	// ------------------------------------------------------------------ pumping

	/** Answers what the native side asks until nothing is left (see the class comment). */
	public void pump() {
		pumpUntil(null);
	}

	/** Pumps until done is true (checked each round), or until nothing is left when done is null. */
	public void pumpUntil(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		long quietSince = -1;
		int rounds = 0;
		while (true) {
			idleMain();
			JSONArray messages;
			try {
				messages = new JSONArray(bridge.retrieveJsMessages());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			for (int i = 0; i < messages.length(); i++) {
				dispatch(messages.optJSONObject(i));
			}
			if (done != null && done.getAsBoolean()) {
				return;
			}
			long now = System.currentTimeMillis();
			if (messages.length() > 0) {
				quietSince = -1;
				if (++rounds > 1000) {
					throw new IllegalStateException("The native side keeps asking: " + messages);
				}
				continue;
			}
			if (busy()) {
				quietSince = -1;
			} else if (quietSince < 0) {
				quietSince = now;
			} else if (done == null && now - quietSince >= quietMs) {
				return;
			}
			if (now > deadline) {
				return;
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean busy() {
		if (!shadowOf(Looper.getMainLooper()).isIdle() || running(AsyncTask.THREAD_POOL_EXECUTOR)) {
			return true;
		}
		return activity instanceof CordovaInterface && running(((CordovaInterface) activity).getThreadPool());
	}

	private static boolean running(Executor executor) {
		if (executor instanceof ThreadPoolExecutor) {
			ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
			return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
		}
		return false;
	}

	private void dispatch(JSONObject message) {
		if (message == null) {
			return;
		}
		Call call = calls.get(message.optString("callbackId"));
		int status = message.optInt("status");
		Object value = message.isNull("message") ? null : message.opt("message");
		if (call == null || status == 0) {
			return;
		}
		call.results.add(new Result(status, value, message.optBoolean("keepCallback")));
		boolean channel = "createApp".equals(call.action) || call.source != null;
		if (status == 1 && channel && value instanceof JSONObject && ((JSONObject) value).has("actionType")) {
			onRequest(call, (JSONObject) value);
		}
	}

	private void onRequest(Call call, JSONObject message) {
		int actionType = message.optInt("actionType", -1);
		Source from = call.source;
		Source target;
		switch (actionType) {
		case SELECT_PAGE:
		case PAGE_DATA:
			target = new Source(message.optString("pageId", null), "tab", String.valueOf(message.optInt("tabIndex")));
			break;
		case USAGE:
			target = new Source(message.optString("pageId", null), "usage", null);
			break;
		case SUB_DATA:
			JSONObject sub = message.optJSONObject("subListData");
			target = new Source(from == null ? null : from.pageId, "sub", sub == null ? null : sub.optString("postId", null));
			break;
		case NEW_PAGE:
			JSONObject page = message.optJSONObject("newPageData");
			target = new Source(from == null ? null : from.pageId, "link", page == null ? null : page.optString("link", null));
			break;
		default:
			target = from;
		}
		Request request = new Request(message, call, target);
		requests.add(request);
		switch (actionType) {
		case SELECT_PAGE:
		case USAGE:
			break;
		case PAGE_DATA:
		case NEW_PAGE:
			answer(request, 0, "getPageResult");
			break;
		case REFRESH:
		case SUB_DATA:
			answer(request, 0, "getItemsResult");
			break;
		case NEXT_ITEMS:
			Integer last = target == null ? null : cursors.get(target.id());
			answer(request, last == null ? 1 : last + 1, "getItemsResult");
			break;
		case UPLOAD:
		case SUBMIT:
			forward(request);
			break;
		}
	}

	/**
	 * Posts an upload (the picked image's bytes, read from the file that "imageUrl" names) or a
	 * submission (the form's data) to the back end, and answers from its reply: "success", and for an
	 * upload its "controlTag", "uploadRequestId" and the stored image's "imageUrl". A refusal or a back
	 * end that can't be reached answers "success": false; {@link #failNext()} a failed result.
	 */
	private void forward(Request request) {
		if (failing.remove("*")) {
			request.answer(RESULT_FAILURE, null);
			return;
		}
		JSONObject data = request.message.optJSONObject("data");
		boolean upload = request.actionType == UPLOAD;
		JSONObject answer = new JSONObject();
		try {
			if (upload) {
				answer.put("controlTag", data.get("controlTag")).put("uploadRequestId", data.get("uploadRequestId"));
			}
			Backend server = backend;
			try {
				if (server == null) {
					throw new IOException("No back end");
				}
				byte[] body = upload ? Files.readAllBytes(Paths.get(URI.create(data.getString("imageUrl"))))
						: data.toString().getBytes(StandardCharsets.UTF_8);
				HttpURLConnection post = (HttpURLConnection) new URL(server.url(upload ? "/reports/upload" : "/reports/submit")).openConnection();
				post.setDoOutput(true);
				post.getOutputStream().write(body);
				JSONObject reply;
				try (InputStream in = post.getInputStream()) {
					reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
				answer.put("success", "ok".equals(reply.optString("status")))
						.putOpt("imageUrl", upload ? server.url("/stored/" + reply.getInt("id")) : null);
			} catch (IOException e) {
				answer.put("success", false);
			}
		} catch (JSONException e) {
			throw new IllegalStateException("Bad " + request, e);
		}
		request.answer(answer);
	}

	/** Answers the request with page pageIndex of its target's feed (see the class comment). */
	private void answer(Request request, int pageIndex, String action) {
		if (request.target == null) {
			return;
		}
		String id = request.target.id();
		if (failing.remove(id) || failing.remove("*")) {
			send(request, action, RESULT_FAILURE, new JSONObject());
			return;
		}
		JSONArray feed = feed(request.target);
		if (feed == null) {
			return;
		}
		if (pageIndex >= feed.length()) {
			if (request.actionType == NEXT_ITEMS) {
				JSONObject empty = new JSONObject();
				try {
					empty.put("models", new JSONArray()).put("hasMore", false);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				send(request, action, RESULT_SUCCESS, empty);
			}
			return;
		}
		cursors.put(id, pageIndex);
		Object page = feed.opt(pageIndex);
		JSONArray results = page instanceof JSONArray ? (JSONArray) page : new JSONArray().put(page);
		for (int i = 0; i < results.length(); i++) {
			JSONObject data;
			try {
				data = new JSONObject(results.getJSONObject(i).toString());
				if (!data.has("hasMore") && pageIndex + 1 < feed.length()) {
					data.put("hasMore", true);
				}
			} catch (JSONException e) {
				throw new IllegalStateException("Bad content for " + id, e);
			}
			send(request, action, RESULT_SUCCESS, data);
		}
	}

	/** The target's feed as a list of pages, or null where the content has none. */
	private JSONArray feed(Source target) {
		Object feed = null;
		if ("tab".equals(target.kind)) {
			JSONObject content = content(target.pageId);
			Object tabs = content == null ? null : content.opt("tabs");
			if (tabs instanceof JSONArray) {
				feed = ((JSONArray) tabs).opt(Integer.parseInt(target.key));
			} else if (tabs instanceof JSONObject) {
				feed = ((JSONObject) tabs).opt(target.key);
			}
		} else if (target.key != null) {
			String name = "sub".equals(target.kind) ? "sub" : "links";
			feed = lookup(content(target.pageId), name, target.key);
			JSONArray pages = definition.optJSONArray("pages");
			for (int i = 0; feed == null && pages != null && i < pages.length(); i++) {
				JSONObject page = pages.optJSONObject(i);
				feed = lookup(page == null ? null : page.optJSONObject("content"), name, target.key);
			}
		}
		if (feed instanceof JSONObject) {
			return new JSONArray().put(feed);
		}
		return feed instanceof JSONArray ? (JSONArray) feed : null;
	}

	private static Object lookup(JSONObject content, String name, String key) {
		JSONObject map = content == null ? null : content.optJSONObject(name);
		return map == null ? null : map.opt(key);
	}

	/** The "content" of the definition's page with this id, or null. */
	private JSONObject content(String pageId) {
		JSONArray pages = definition.optJSONArray("pages");
		for (int i = 0; pageId != null && pages != null && i < pages.length(); i++) {
			JSONObject page = pages.optJSONObject(i);
			if (page != null && pageId.equals(page.optString("id"))) {
				return page.optJSONObject("content");
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ screen

	/** The texts of the TextViews (buttons too) under view that show on the screen, in tree order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	// ------------------------------------------------------------------ between tests

	/** The app's classes that keep process-wide state in static fields. */
	private static final String[] STATEFUL = {
		"com.zalnovio.app.ConduitFragAct",
		"com.zalnovio.app.PagesManager",
		"com.zalnovio.app.PagesRegistery",
		"com.zalnovio.app.LocalizationManager",
		"com.zalnovio.app.data.AppData",
		"com.zalnovio.app.layout.LayoutParser",
		"com.zalnovio.app.layout.LayoutApplier",
		"com.zalnovio.app.cplugins.AppManager",
		"com.zalnovio.app.cplugins.ConnectPlugin",
		"com.zalnovio.app.cplugins.Ads",
		"com.zalnovio.app.fragments.nav.TabsFragment",
		"com.zalnovio.app.core.services.Services",
		"com.zalnovio.app.core.services.ServiceMap",
		"com.zalnovio.app.core.services.UrlGenerator",
		"com.zalnovio.app.core.services.override.OverrideServicesManager",
		"com.zalnovio.app.pages.facebook.FacebookRequest",
		"com.zalnovio.app.pages.map.MapsActivity",
		"com.zalnovio.app.pages.map.MapsActivityAmazon",
		"com.zalnovio.app.pages.map.BalloonItemizedOverlay",
		"com.zalnovio.app.pages.map.BalloonItemizedOverlayAmazon",
		"com.zalnovio.app.gcm.NotificationHandler",
	};

	/** Static fields that go back to a value of their own (the others: singletons, to null). */
	private static final Map<String, Object> INITIAL = new HashMap<String, Object>();
	static {
		INITIAL.put("com.zalnovio.app.ConduitFragAct.INIT_PAGE_INDEX", 0);
		INITIAL.put("com.zalnovio.app.ConduitFragAct.mLinkedInSocialProvider", null);
		INITIAL.put("com.zalnovio.app.cplugins.ConnectPlugin.s_facebook", null);
		INITIAL.put("com.zalnovio.app.fragments.nav.TabsFragment.mLastSelectedPage", -1);
		INITIAL.put("com.zalnovio.app.pages.map.BalloonItemizedOverlay.tapTime", -1L);
		INITIAL.put("com.zalnovio.app.pages.map.BalloonItemizedOverlayAmazon.tapTime", -1L);
	}

	/**
	 * Clears the app's process-wide state between tests: each listed class's static non-final field
	 * that holds an instance of the class itself (its singleton) goes to null, the fields of INITIAL
	 * to their values; classes that don't exist are passed over. The image loader is shut down
	 * (ConduitFragAct sets it up again with its own context).
	 */
	public static void reset() {
		ClassLoader loader = WebLayer.class.getClassLoader();
		for (String name : STATEFUL) {
			Class<?> type;
			Field[] fields;
			try {
				type = Class.forName(name, false, loader);
				fields = type.getDeclaredFields();
			} catch (Throwable e) {
				continue;
			}
			for (Field field : fields) {
				int modifiers = field.getModifiers();
				if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()) {
					continue;
				}
				String key = name + "." + field.getName();
				boolean singleton = !field.getType().isPrimitive() && field.getType().isAssignableFrom(type);
				if (singleton || INITIAL.containsKey(key)) {
					try {
						field.setAccessible(true);
						field.set(null, INITIAL.get(key));
					} catch (ReflectiveOperationException | RuntimeException e) {
						throw new IllegalStateException("Cannot reset " + key, e);
					}
				}
			}
		}
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}
}
