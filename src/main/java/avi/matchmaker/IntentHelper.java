package avi.matchmaker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.lang.reflect.Method;

/**
 * Opens links in other apps, the app's own andromo:// links and store pages.
 */
public final class IntentHelper {

	// The store that this build is for: "play", "amazon" or "alternative".
	static String storeBuild = "play";

	public static boolean isAmazonBuild() {
		return "amazon".equals(storeBuild);
	}

	public static boolean isAlternativeStoreBuild() {
		return "alternative".equals(storeBuild);
	}

	/**
	 * Throws ActivityNotFoundException when no app takes the URL.
	 */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * sms and smsto links both go to the messaging app.
	 */
	public static Intent createSchemeIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/**
	 * andromo://Name/page opens the screen Name with /page in NAVIGATION_PAGE, and
	 * andromo://MarketNNNNN runs that store action, both through the interstitial. Returns false
	 * when the link names neither.
	 */
	public static boolean openInternalLink(final Activity activity, Uri uri) {
		final Class<?> target;
		final Method runIntent;
		final Object action;
		try {
			target = Class.forName("avi.matchmaker." + uri.getHost());
			runIntent = Activity.class.isAssignableFrom(target) ? null : target.getMethod("runIntent", Context.class);
			action = runIntent == null ? null : target.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return false;
		}
		MatchmakerApplication.interstitialHelper.showInterstitial(new Runnable() {
			@Override
			public void run() {
				if (runIntent == null) {
					activity.startActivity(new Intent(activity, target).putExtra("avi.matchmaker.NAVIGATION_PAGE", uri.getPath()));
				} else {
					try {
						runIntent.invoke(action, activity);
					} catch (ReflectiveOperationException e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
		return true;
	}

	/**
	 * The package id of a details?id= sublink, or "" where the sublink names no package.
	 */
	public static String extractPackageName(String sublink) {
		String id = sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
		return id == null ? "" : id;
	}

	/**
	 * The alternative store's link to the sublink's package, or "" when it names none.
	 */
	public static String getStoreLink(Context context, String sublink) {
		String id = extractPackageName(sublink);
		return id.length() > 0 ? context.getString(R.string.alternative_store_link, id) : "";
	}

	/**
	 * Opens the app link, else the web link, else tells the user that neither could be opened.
	 */
	public static void openWithFallback(Context context, String appLink, String webLink) {
		try {
			openUrl(context, appLink);
		} catch (ActivityNotFoundException e) {
			try {
				openUrl(context, webLink);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
