package avi.matchmaker;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial, which is not part of this project: it answers as a
 * network with no ad does, so the pending action runs at once.
 */
class InterstitialHelper extends InterstitialHelperBase {

	@Override
	protected boolean isAvailable() {
		return false;
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected int getState() {
		return LoadState.AFTER_LOAD;
	}

	@Override
	protected void load() {
	}

	@Override
	protected boolean canShow() {
		return false;
	}

	@Override
	protected boolean canShowFrom(Activity activity) {
		return false;
	}
}
