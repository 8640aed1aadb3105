// A small stand-in for Apache Cordova 2.x's org.apache.cordova.api.CordovaInterface (the package
// registry serves no 2.x): what a plugin and the web view ask of their host.
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

	/** The activity that hosts the web view. */
	Activity getActivity();

	@Deprecated
	Context getContext();

	/** A pool for plugins' background work. */
	ExecutorService getThreadPool();

	/** A message from a plugin to the host; returns the host's answer, or null. */
	Object onMessage(String id, Object data);

	/** The plugin that gets the next onActivityResult. */
	void setActivityResultCallback(CordovaPlugin plugin);

	/** Starts an activity whose result goes to the given plugin's onActivityResult. */
	void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

	@Deprecated
	void cancelLoadUrl();
}
