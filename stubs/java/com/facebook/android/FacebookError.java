// A small stand-in for the old Facebook Android SDK's com.facebook.android.FacebookError (the sign-in
// and Graph service are not rebuilt here): an error reported by the Facebook service.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
