package com.zalnovio.app;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Shared helpers of the app, grouped by concern.
 */
public class Utils {

	private static float sDensity = 1f;
	private static String sApplicationVersion;

	/**
	 * Keeps what the helpers need of the context (the screen density).
	 */
	public static void init(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		sDensity = metrics.density;
	}

	public static void setApplicationVersion(String version) {
		sApplicationVersion = version;
	}

	public static String getApplicationVersion() {
		return sApplicationVersion;
	}

	public static class Strings {
		public static boolean isBlankString(String str) {
			return str == null || str.trim().length() == 0;
		}
	}

	public static class UI {
		public static int convertDpToPx(float dp) {
			return (int) (dp * sDensity + 0.5f);
		}
	}
}
