package avi.matchmaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;

/**
 * The app's start under Robolectric, its host here: opens the manifest's launcher screen and acts
 * as a person would, printing what the screen shows after each step. The README's start command
 * runs it; the test command does not.
 * Properties: page (the NAVIGATION_PAGE extra), steps (links to tap, refresh, back), noapps=true
 * (no other apps installed), store (play, amazon or alternative).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ArrayDeque<AppCompatActivity> screens = new ArrayDeque<>();
	private AppCompatActivity screen;
	private int toasts;
	private Dialog dialog;

	@Test
	public void start() throws Exception {
		IntentHelper.storeBuild = System.getProperty("store", "play");
		shadowOf(app).checkActivities(Boolean.getBoolean("noapps"));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launch.putExtra("avi.matchmaker.NAVIGATION_PAGE", System.getProperty("page")), "start");
		for (String step : System.getProperty("steps", "").split("\\s+")) {
			WebView web = screen.findViewById(R.id.webView1);
			if (step.isEmpty()) {
				continue;
			} else if (step.equals("refresh")) {
				shadowOf(screen).clickMenuItem(R.id.refresh);
			} else if (step.equals("back")) {
				screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			} else if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, step)) {
				web.loadUrl(step);
				shadowOf(web).pushEntryToHistory(step);
			}
			show(step);
			if (screen.isFinishing()) {
				if (screens.isEmpty()) {
					return;
				}
				screen = screens.pop();
				show("back on the screen before");
			}
		}
	}

	private void open(Intent intent, String step) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (screen != null) {
			screens.push(screen);
		}
		screen = (AppCompatActivity) Robolectric.buildActivity(type, intent).setup().get();
		// The WebView now runs the load that onCreate asked for and reports each load to its
		// client, as a device's does.
		WebView web = screen.findViewById(R.id.webView1);
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		web.loadUrl(web.getUrl());
		shadowOf(web).pushEntryToHistory(web.getUrl());
		show(step);
	}

	private void show(String step) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = screen.findViewById(R.id.webView1);
		System.out.println("== " + step + (screen.isFinishing() ? ": the screen has closed" : ""));
		System.out.println("title: " + screen.getSupportActionBar().getTitle());
		System.out.println("page: " + (web == null ? null : web.getUrl()));
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (ShadowDialog.getLatestDialog() != dialog) {
			dialog = ShadowDialog.getLatestDialog();
			System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
		}
		Intent sent = shadowOf(app).getNextStartedActivity();
		if (sent != null) {
			System.out.println("intent: " + sent.getAction() + " " + sent.getData() + " " + sent.getComponent() + " " + sent.getExtras());
			if (sent.getComponent() != null && sent.getComponent().getPackageName().equals(app.getPackageName())) {
				open(sent, "opened " + sent.getComponent().getShortClassName());
			}
		}
	}
}
