// A small stand-in for Apache Cordova 2.x's org.apache.cordova.api.PluginResult (the package
// registry serves no 2.x): a plugin's answer to the page, a status and a JSON message.
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		NO_RESULT,
		OK,
		CLASS_NOT_FOUND_EXCEPTION,
		ILLEGAL_ACCESS_EXCEPTION,
		INSTANTIATION_EXCEPTION,
		MALFORMED_URL_EXCEPTION,
		IO_EXCEPTION,
		INVALID_ACTION,
		JSON_EXCEPTION,
		ERROR
	}

	private final int status;
	/** The message as JSON text ("null" for none). */
	private final String message;
	private boolean keepCallback = false;

	/**
	 * Here the message is JSON null, unlike Cordova, whose message for a bare status is that
	 * status's text.
	 */
	public PluginResult(Status status) {
		this(status, (String) null);
	}

	public PluginResult(Status status, String message) {
		this.status = status.ordinal();
		this.message = message == null ? "null" : JSONObject.quote(message);
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status.ordinal();
		this.message = String.valueOf(message);
	}

	public PluginResult(Status status, JSONArray message) {
		this.status = status.ordinal();
		this.message = String.valueOf(message);
	}

	public PluginResult(Status status, int i) {
		this.status = status.ordinal();
		this.message = String.valueOf(i);
	}

	public PluginResult(Status status, boolean b) {
		this.status = status.ordinal();
		this.message = String.valueOf(b);
	}

	public void setKeepCallback(boolean b) {
		this.keepCallback = b;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}

	/** The status's ordinal. */
	public int getStatus() {
		return status;
	}

	/** The message as JSON text: a quoted string, an object or array, a number, a boolean, or "null". */
	public String getMessage() {
		return message;
	}
}
