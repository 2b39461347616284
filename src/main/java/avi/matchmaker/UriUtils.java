package avi.matchmaker;

import android.net.Uri;

public final class UriUtils {

	/**
	 * The app's own links, such as andromo://Html122511/page.html.
	 */
	public static boolean isInternalLink(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/**
	 * The pages bundled as assets.
	 */
	public static boolean isLocalPage(Uri uri) {
		return uri.toString().startsWith("file:///android_asset/");
	}

	/**
	 * Keeps just the number of a tel link, without slashes or parameters.
	 */
	public static Uri toDialUri(Uri uri) {
		return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceAll("^/+|[;?].*$", ""), null);
	}

	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/**
	 * Shortens a bundled page's display string to its page path.
	 */
	public static String formatForDisplay(String display) {
		return display.replaceFirst("^file:///android_asset", "");
	}
}
