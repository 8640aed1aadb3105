// A small stand-in for the old Facebook Android SDK's com.facebook.android.DialogError (the sign-in
// and Graph service are not rebuilt here): a failure of the sign-in dialog itself.
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
