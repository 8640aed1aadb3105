// A small stand-in for the old Facebook Android SDK's com.facebook.android.AsyncFacebookRunner (the
// Graph service is not rebuilt here): runs a Graph call of the Facebook stand-in on its own thread and
// hands the answer to the listener, from that thread (named "AsyncFacebookRunner"). No request leaves
// the machine.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	/** Told the outcome of a request, on the request's thread, with the state given to request. */
	public interface RequestListener {
		/** The service's answer as it came: JSON text, or a bare "true". */
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread("AsyncFacebookRunner") {
			@Override
			public void run() {
				// Only onComplete is called here; the SDK also passes I/O failures to the others.
				listener.onComplete(fb.request(graphPath, parameters, httpMethod), state);
			}
		}.start();
	}
}
