package avi.matchmaker;

import android.app.Application;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Creates the app's interstitial helper and registers the audio receiver when the app starts.
 */
public class MatchmakerApplication extends Application {

	static InterstitialHelperBase interstitialHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		InterstitialHelperBase.appContext = this;
		InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(this);
		InterstitialHelperBase.audioReceiver = new InterstitialHelperBase.AudioServiceReceiver();
		// The action is the one that AudioServiceReceiver checks.
		InterstitialHelperBase.broadcastManager.registerReceiver(InterstitialHelperBase.audioReceiver, new IntentFilter(""));
		interstitialHelper = new InterstitialHelper();
	}
}
