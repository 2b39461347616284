/*
 * Launches the store page named by the Market41349_sublink string through a store app, with a web
 * URL as the second choice. Amazon builds use the package name extracted from the sublink, and an
 * empty one shows a toast. Alternative-store builds take their link from IntentHelper and do
 * nothing without one.
 */
package avi.matchmaker;

import android.content.Context;
import android.widget.Toast;

public class Market41349 {
	
	public void runIntent(Context context){
		Context appContext = context.getApplicationContext();
		String sublink = appContext.getResources().getString(R.string.Market41349_sublink);
		if (IntentHelper.isAmazonBuild()) {
			String packageName = IntentHelper.extractPackageName(sublink);
			if (packageName.length() > 0) {
				IntentHelper.openWithFallback(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (IntentHelper.isAlternativeStoreBuild()) {
			String storeLink = IntentHelper.getStoreLink(context, sublink);
			if (storeLink != null && !storeLink.equals(""))
				IntentHelper.openWithFallback(context, storeLink, storeLink);
		} else {
			IntentHelper.openWithFallback(context, "market://" + sublink, ((sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + sublink);
		}
	}
}
