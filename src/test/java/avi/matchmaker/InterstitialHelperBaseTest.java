/*
 * Steers the interstitial helper base through each load state and checks when a pending action
 * runs and when the finished broadcast goes out, then feeds player broadcasts to the audio
 * receiver. The Steered subclass reports whatever state and show answer a test sets, so the base's
 * own logic decides the rest. Runs and finished broadcasts are counted, and assertCounts lets the
 * main looper deliver the queued local broadcasts before comparing.
 */
package avi.matchmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

	/** A helper whose ad flow the test steers. */
	static class Steered extends InterstitialHelperBase {
		int state;
		/**
		 * Answers both show checks, so a single flag makes the ad unshowable.
		 */
		boolean canShow = true;

		@Override
		protected boolean isAvailable() {
			return true;
		}

		@Override
		protected boolean isLoaded() {
			return true;
		}

		@Override
		protected int getState() {
			return state;
		}

		@Override
		protected void load() {
		}

		@Override
		protected boolean canShow() {
			return canShow;
		}

		@Override
		protected boolean canShowFrom(Activity activity) {
			return canShow;
		}
	}

	int runs;
	int finished;
	final Runnable action = () -> runs++;

	@Before
	public void countFinished() {
		InterstitialHelperBase.broadcastManager.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished++;
			}
		}, new IntentFilter(InterstitialEvents.ACTION_FINISHED));
	}

	void assertCounts(int expectedRuns, int expectedFinished) {
		// sendBroadcast only queues local broadcasts on the main looper, so idling is needed
		// before the finished count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(expectedRuns, runs);
		assertEquals(expectedFinished, finished);
	}

	@Test
	public void actionWaitsForLoadOrCloseAndRunsOnce() {
		Steered helper = new Steered();
		helper.state = LoadState.AFTER_LOAD;
		// At AFTER_LOAD the call waits for the load; a second call replaces the pending action, so
		// the +100 action never runs.
		assertTrue(helper.showInterstitial(() -> runs += 100));
		helper.showInterstitial(action);
		// Finishing the show while waiting for the load sends the finished broadcast without
		// running the action.
		helper.finishShow();
		assertCounts(0, 1);
		helper.finishLoad();
		// The first finishLoad runs the action and broadcasts; the second finds nothing pending
		// yet still broadcasts, giving counts of 1 and 3.
		helper.finishLoad();
		assertCounts(1, 3);
		helper.state = LoadState.AFTER_CLOSE;
		// At AFTER_CLOSE the action waits until finishShow runs it.
		helper.showInterstitial(action);
		assertCounts(1, 3);
		helper.finishShow();
		assertCounts(2, 4);
	}

	@Test
	public void actionRunsAtOnceBeforeShowAfterShowOrWhenTheAdCannotShow() {
		Steered helper = new Steered();
		helper.state = LoadState.BEFORE_SHOW;
		helper.showInterstitial(action);
		assertCounts(1, 1);
		helper.state = LoadState.AFTER_SHOW;
		helper.showInterstitial(action);
		assertCounts(2, 2);
		helper.state = LoadState.AFTER_LOAD;
		helper.canShow = false;
		// When the ad cannot show, the call returns false and the action runs at once with its
		// finished broadcast.
		assertFalse(helper.showInterstitial(action));
		assertCounts(3, 3);
	}

	/** The player's broadcast: its state and its item stand under the same extra name. */
	static Intent playerBroadcast(final String state, AudioItem item) {
		// The override returns the state for any extra name asked, since the state and the item
		// share one extra name.
		return new Intent("") {
			@Override
			public String getStringExtra(String name) {
				return state;
			}
		}.putExtra("", item);
	}

	@Test
	public void pausedBroadcastKeepsTheItemOnceWhileResumable() {
		InterstitialHelperBase.currentItem = null;
		InterstitialHelperBase.resumable = true;
		AudioItem first = new AudioItem();
		// sendBroadcastSync delivers before it returns, so no idling is needed; Playing keeps no
		// item.
		InterstitialHelperBase.broadcastManager.sendBroadcastSync(playerBroadcast("Playing", first));
		assertNull(InterstitialHelperBase.currentItem);
		InterstitialHelperBase.broadcastManager.sendBroadcastSync(playerBroadcast("Paused", first));
		assertSame(first, InterstitialHelperBase.currentItem);
		// A Paused broadcast keeps its item and clears resumable, so a later Paused broadcast does
		// not replace the kept item.
		assertFalse(InterstitialHelperBase.resumable);
		InterstitialHelperBase.broadcastManager.sendBroadcastSync(playerBroadcast("Paused", new AudioItem()));
		assertSame(first, InterstitialHelperBase.currentItem);
	}
}
