// A small stand-in for Apache Cordova 2.x's org.apache.cordova.CordovaWebView (the package registry
// serves no 2.x). It reads the plugins from res/xml/config.xml, creates each once, and hands the page
// the "_cordovaNative" bridge: exec runs a plugin's action, and the results that plugins send wait in
// a queue until the page takes them with retrieveJsMessages.
package org.apache.cordova;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class CordovaWebView extends WebView {
	private static final String TAG = "CordovaWebView";

	private CordovaInterface cordova;
	/** Plugin class names by service name, from config.xml. */
	private final Map<String, String> pluginClasses = new HashMap<String, String>();
	/** The plugins created so far, by service name. */
	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();
	/** Results waiting for retrieveJsMessages, each as the JSON text of one message object. */
	private final ConcurrentLinkedQueue<String> jsMessages = new ConcurrentLinkedQueue<String>();
	private boolean backButtonBound;
	private boolean paused;

	public CordovaWebView(Context context) {
		super(context);
		setup(context);
	}

	public CordovaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	private void setup(Context context) {
		// The host (the activity) is the CordovaInterface.
		while (!(context instanceof CordovaInterface) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		if (context instanceof CordovaInterface) {
			cordova = (CordovaInterface) context;
		} else {
			Log.e(TAG, "The activity must implement CordovaInterface");
		}
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new NativeBridge(), "_cordovaNative");
		loadPlugins();
	}

	/** Reads res/xml/config.xml and creates the plugins marked onload="true". */
	private void loadPlugins() {
		int id = getResources().getIdentifier("config", "xml", getContext().getPackageName());
		if (id == 0) {
			Log.e(TAG, "res/xml/config.xml is missing");
			return;
		}
		XmlResourceParser xml = getResources().getXml(id);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
					String service = xml.getAttributeValue(null, "name");
					pluginClasses.put(service, xml.getAttributeValue(null, "value"));
					if ("true".equals(xml.getAttributeValue(null, "onload"))) {
						getPlugin(service);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot read config.xml", e);
		} finally {
			xml.close();
		}
	}

	/**
	 * The plugin of a service, created and initialized on first use; null when config.xml names no
	 * such service or its class can't be loaded.
	 */
	public synchronized CordovaPlugin getPlugin(String service) {
		CordovaPlugin plugin = plugins.get(service);
		String className = pluginClasses.get(service);
		if (plugin == null && className != null) {
			try {
				plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (Throwable e) {
				Log.e(TAG, "Cannot create plugin " + service + " (" + className + ")", e);
				pluginClasses.remove(service);
				return null;
			}
			plugins.put(service, plugin);
			plugin.initialize(cordova, this);
		}
		return plugin;
	}

	/** Queues a result for the page (CallbackContext.sendPluginResult calls this). */
	public void sendPluginResult(PluginResult result, String callbackId) {
		jsMessages.add("{\"callbackId\":" + (callbackId == null ? "null" : JSONObject.quote(callbackId))
				+ ",\"status\":" + result.getStatus()
				+ ",\"message\":" + result.getMessage()
				+ ",\"keepCallback\":" + result.getKeepCallback() + "}");
	}

	/** With true, the Back key goes to the page (its "backbutton" event). */
	public void bindButton(boolean override) {
		backButtonBound = override;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && backButtonBound) {
			loadUrl("javascript:cordova.fireDocumentEvent('backbutton');");
			return true;
		}
		// Unbound, Cordova steps back in the page history or finishes the activity; here the key
		// goes to WebView as usual.
		return super.onKeyUp(keyCode, event);
	}

	/** Tells the plugins; without keepRunning the page's timers stop too. */
	public void handlePause(boolean keepRunning) {
		// Unlike Cordova, no pause event is fired on the page here, though handleResume does fire
		// resume.
		for (CordovaPlugin plugin : createdPlugins()) {
			plugin.onPause(keepRunning);
		}
		if (!keepRunning) {
			pauseTimers();
		}
		paused = true;
	}

	/** Fires the page's resume event, tells the plugins and lets the page's timers run again. */
	public void handleResume(boolean keepRunning, boolean activityResultKeepRunning) {
		loadUrl("javascript:try{cordova.require('cordova/channel').onResume.fire();}catch(e){console.log('exception firing resume event from native');};");
		for (CordovaPlugin plugin : createdPlugins()) {
			plugin.onResume(keepRunning);
		}
		resumeTimers();
		paused = false;
	}

	/** Whether handlePause came last, with no handleResume after it. */
	public boolean isPaused() {
		return paused;
	}

	/** Tells the plugins and drops them with the results still waiting. */
	public void handleDestroy() {
		for (CordovaPlugin plugin : createdPlugins()) {
			plugin.onDestroy();
		}
		synchronized (this) {
			plugins.clear();
		}
		jsMessages.clear();
	}

	private synchronized CordovaPlugin[] createdPlugins() {
		return plugins.values().toArray(new CordovaPlugin[0]);
	}

	/** What the page reaches as window._cordovaNative. */
	public class NativeBridge {

		/**
		 * Runs the service's action with args (a JSON array text). Its results, and an error result
		 * when the action is unknown or fails, are queued for retrieveJsMessages under callbackId.
		 */
		@JavascriptInterface
		public String exec(String service, String action, String callbackId, String argsJson) {
			CallbackContext callbackContext = new CallbackContext(callbackId, CordovaWebView.this);
			CordovaPlugin plugin = getPlugin(service);
			if (plugin == null) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
				return "";
			}
			try {
				if (!plugin.execute(action, new JSONArray(argsJson), callbackContext)) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
				}
			} catch (JSONException e) {
				Log.e(TAG, service + "." + action + " failed", e);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
			} catch (Exception e) {
				Log.e(TAG, service + "." + action + " failed", e);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
			}
			return "";
		}

		/** The queued results as a JSON array text ("[]" when none wait); the queue is emptied. */
		@JavascriptInterface
		public String retrieveJsMessages() {
			StringBuilder json = new StringBuilder("[");
			for (String message = jsMessages.poll(); message != null; message = jsMessages.poll()) {
				json.append(json.length() > 1 ? "," : "").append(message);
			}
			return json.append("]").toString();
		}
	}
}
