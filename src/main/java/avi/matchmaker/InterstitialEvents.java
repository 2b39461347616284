package avi.matchmaker;

import android.content.Intent;

/**
 * Tells the app, as a local broadcast, that an interstitial flow has finished.
 */
public final class InterstitialEvents {

	public static final String ACTION_FINISHED = "avi.matchmaker.INTERSTITIAL_FINISHED";

	static void dispatchFinished() {
		InterstitialHelperBase.broadcastManager.sendBroadcast(new Intent(ACTION_FINISHED));
	}
}
