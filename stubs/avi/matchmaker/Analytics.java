package avi.matchmaker;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this project: it only logs the screens
 * that the app reports and sends nothing.
 */
final class Analytics {

	static void logScreen(String type, String title) {
		Log.i("Analytics", type + ": " + title);
	}
}
