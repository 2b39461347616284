package avi.matchmaker;

import android.net.Uri;

public final class IntentFactory {

	/**
	 * Returns the Uri that the intent carries. The number is the caller's own tag and is not read.
	 */
	public static Uri withFlags(Uri uri, int flags) {
		return uri;
	}

	/**
	 * The normalised form of a link that is handed to another app.
	 */
	public static Uri toViewUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
