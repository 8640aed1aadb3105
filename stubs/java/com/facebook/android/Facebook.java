// A small stand-in for the old Facebook Android SDK's com.facebook.android.Facebook (the sign-in and
// Graph service are not rebuilt here). authorize signs in at once with a token and expiry made here;
// request applies a Graph call to a store in memory, one for the process: a like ("/{id}/likes" with
// "post"), its removal ("/{id}/likes" with "delete") and a comment ("/{id}/comments" with "post", the
// text in the "message" parameter). It answers as the service does: a bare "true" for a like or its
// removal, {"id": ...} for a comment, {"error": {...}} otherwise. No request leaves the machine.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	/** Told the outcome of authorize. */
	public interface DialogListener {
		/** Signed in; values holds "access_token" and "expires_in" (seconds). */
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static final long SESSION_SECONDS = 60L * 24 * 60 * 60;

	/** The objects liked and the comments on each object, by object id. */
	private static final Set<String> sLikes = new HashSet<String>();
	private static final Map<String, List<String>> sComments = new HashMap<String, List<String>>();

	private final String mAppId;
	private String mAccessToken = null;
	/** When the token expires, in milliseconds since the epoch; 0 for never. */
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/** Signs in at once, granting the permissions asked, and tells the listener. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		setAccessToken(mAppId + "-" + UUID.randomUUID());
		setAccessExpires(System.currentTimeMillis() + SESSION_SECONDS * 1000);
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(SESSION_SECONDS));
		listener.onComplete(values);
	}

	/** The sign-in here starts no activity, so no result of one is waited for. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** Applies one Graph call to the store and answers as the service does. */
	public String request(String graphPath, Bundle parameters, String httpMethod) {
		if (!isSessionValid()) {
			return error("An active access token must be used to query information about the current user.");
		}
		// Only "/{id}/{edge}" passes: "/42/likes" splits into "", "42" and "likes"; "42/likes",
		// which the SDK takes, is refused here.
		String[] parts = graphPath.split("/");
		if (parts.length != 3 || parts[1].length() == 0) {
			return error("Unsupported request: " + graphPath);
		}
		String objectId = parts[1];
		synchronized (sLikes) {
			if (parts[2].equals("likes") && httpMethod.equalsIgnoreCase("post")) {
				sLikes.add(objectId);
				return "true";
			}
			if (parts[2].equals("likes") && httpMethod.equalsIgnoreCase("delete")) {
				return sLikes.remove(objectId) ? "true" : error("The object " + objectId + " is not liked");
			}
			if (parts[2].equals("comments") && httpMethod.equalsIgnoreCase("post")) {
				String message = parameters.getString("message");
				if (message == null || message.trim().length() == 0) {
					return error("(#100) A comment may not be empty");
				}
				List<String> comments = sComments.get(objectId);
				if (comments == null) {
					comments = new ArrayList<String>();
					sComments.put(objectId, comments);
				}
				comments.add(message);
				return "{\"id\":" + JSONObject.quote(objectId + "_" + comments.size()) + "}";
			}
		}
		return error("Unsupported " + httpMethod + " request: " + graphPath);
	}

	private static String error(String message) {
		try {
			return new JSONObject().put("error",
					new JSONObject().put("message", message).put("type", "GraphMethodException")).toString();
		} catch (JSONException e) {
			throw new FacebookError(message);
		}
	}
}
