package avi.matchmaker;

/**
 * Tells how a screen fits in the app's navigation.
 */
public class ThemeHelper {

	/**
	 * A detail screen can always go Up; another screen only when its parents name a screen other
	 * than itself.
	 */
	public boolean isParentReachable(AndromoActivity activity, String theme) {
		if (activity.isDetailActivity()) {
			return true;
		}
		for (String name : activity.getParentClassNamesArray()) {
			if (!name.equals(activity.getClass().getName())) {
				return true;
			}
		}
		return false;
	}
}
