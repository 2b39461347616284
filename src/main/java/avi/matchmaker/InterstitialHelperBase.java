/*
 * Ties a subclass's interstitial to an action that must run after it. showInterstitial stores the
 * action and runs it at once when nothing can be shown. Otherwise the subclass calls finishLoad or
 * finishShow as its state changes, and these run the action once getState reports a finished load
 * or a close. Each run clears the action, so it runs at most once.
 */
package avi.matchmaker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public abstract class InterstitialHelperBase {
	
	protected abstract boolean isAvailable();
	protected abstract boolean isLoaded();
	protected abstract int getState();
	protected abstract void load();
	protected abstract boolean canShow();

	protected abstract boolean canShowFrom(Activity activity);

	protected void onHidden() {
	}
	
	boolean ready = true;
	/**
	 * While true, the receiver stores the item from the next Paused broadcast and then clears the
	 * flag, so only one item is captured.
	 */
	static boolean resumable;
	static AudioItem currentItem;
	static LocalBroadcastManager broadcastManager;
	static Context appContext;
	
	private Runnable pendingAction;

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	protected final void finishLoad() {
		final int state = getState();
		if (state == LoadState.AFTER_LOAD || state == LoadState.AFTER_CLOSE) {
			runPendingAction();
		}
		InterstitialEvents.dispatchFinished();
	}
	
	protected final void finishShow() {
		final int state = getState();
		if (state == LoadState.AFTER_CLOSE) {
			runPendingAction();
		}
		InterstitialEvents.dispatchFinished();
	}

	/**
	 * A second call before the action runs replaces it. In the BEFORE_SHOW state the action runs
	 * at once and the result is false. Otherwise the result is canShow, and the action waits for
	 * finishShow or finishLoad only when showing is possible and the state is not yet AFTER_SHOW.
	 */
	public final boolean showInterstitial(Runnable action) {
		pendingAction = action;
		final int state = getState();
		if (state == LoadState.BEFORE_SHOW) {
			runPendingAction();
			InterstitialEvents.dispatchFinished();
			return false;
		}
		final boolean canShow = canShow();
		if (!canShow || getState() == LoadState.AFTER_SHOW) {
			runPendingAction();
			InterstitialEvents.dispatchFinished();
		}
		return canShow;
	}
	
	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent!=null)
			{
				String action = intent.getAction();
				if ("".equals(action))
				{
					String newstate = intent.getStringExtra("");
					switch (AudioPlayer.PlaybackState.valueOf(newstate)) {
						case Paused: {
							if (InterstitialHelperBase.resumable) {
								currentItem=intent.getParcelableExtra("");
								InterstitialHelperBase.resumable=false;	
							}
							break;
						}
						default:
							break;
					}
				}										
			}			
		}
		
	}
	
	static AudioServiceReceiver audioReceiver;

}
