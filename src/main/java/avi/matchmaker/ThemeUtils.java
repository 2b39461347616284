package avi.matchmaker;

import android.content.Context;

public final class ThemeUtils {

	/**
	 * The id of the theme that the app runs with, as the manifest sets it.
	 */
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}
}
