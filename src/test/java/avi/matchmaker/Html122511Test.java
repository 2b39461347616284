/*
 * Drives the launcher screen Html122511 under Robolectric and checks what a person would see: the
 * title and start page, where each kind of tapped link goes, refresh, load errors, Back,
 * downloads, web prompts, saved state, a lost renderer, Up, and store links for each store build.
 * Each test opens the screen through start, which fills the screen, WebView shadow and client
 * fields that tap and the assertions read. Intents are taken one at a time through sent, and
 * checkActivities(true) makes starts that nothing resolves fail, which brings out the toasts and
 * fallbacks.
 */
package avi.matchmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html122511Test {

	/**
	 * The bundled start page that the screen loads when the page extra is null or empty.
	 */
	static final String START = "file:///android_asset/Html122511/index.html";

	final Application app = RuntimeEnvironment.getApplication();
	Html122511 screen;
	ShadowWebView web;
	WebViewClient client;

	/** Opens the launcher screen as the app's start does, with the given page extra. */
	ActivityController<Html122511> start(String page) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start and resume, so the WebView has its clients and its first load
		// by the time the fields below are read.
		ActivityController<Html122511> controller = Robolectric.buildActivity(Html122511.class, launch.putExtra("avi.matchmaker.NAVIGATION_PAGE", page)).setup();
		screen = controller.get();
		web = shadowOf(screen.webView);
		client = web.getWebViewClient();
		return controller;
	}

	boolean tap(String url) {
		// Returns what the screen's client answers: false means the WebView loads the URL itself,
		// true means the screen handled or swallowed it.
		return client.shouldOverrideUrlLoading(screen.webView, url);
	}

	Intent sent() {
		// Takes the oldest started intent off the queue, so each call sees the next one and
		// returns null once none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	/** An app that views web links, for the fallbacks while no other app is installed. */
	static void installBrowser() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		pm.addActivityIfNotPresent(browser);
		// Only http and https are registered, so market and app links still fail and the web
		// fallback is the one that resolves.
		pm.addIntentFilterForActivity(browser, filter);
	}

	@Test
	public void startShowsTitleAndStartPageWithoutUp() {
		start(null);
		ActionBar bar = screen.getSupportActionBar();
		assertEquals("Matchmaker", bar.getTitle());
		assertTrue(bar.isShowing());
		// The launcher screen is the root, so Up stays off.
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertEquals(START, web.getLastLoadedUrl());
	}

	@Test
	public void pageExtraOpensBundledPageAndEmptyFallsBack() {
		// The extra is joined to the page folder, so "/page2.html" opens page2.html of the same
		// folder.
		start("/page2.html");
		assertEquals("file:///android_asset/Html122511/page2.html", web.getLastLoadedUrl());
		start("");
		assertEquals(START, web.getLastLoadedUrl());
	}

	@Test
	public void webLinksStayAndEmptyUrlIsSwallowed() {
		start(null);
		assertFalse(tap("https://example.org/"));
		// An empty URL is reported as handled, so the WebView loads nothing and no intent goes
		// out.
		assertTrue(tap(""));
		assertNull(sent());
	}

	@Test
	public void schemeLinksGoToOtherAppsElseToast() {
		start(null);
		tap("tel://555-1234");
		Intent dial = sent();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-1234", dial.getDataString());
		tap("smsto:555");
		assertEquals(Intent.ACTION_SENDTO, sent().getAction());
		// From here no app is installed, so each scheme link fails and its own toast text shows:
		// the map message for geo, the general one for sms.
		shadowOf(app).checkActivities(true);
		tap("geo:1,2");
		assertEquals(app.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
		tap("sms:555");
		assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void internalLinksOpenScreenOrStoreElseToast() {
		start(null);
		int[] finished = {0};
		InterstitialHelperBase.broadcastManager.registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context context, Intent intent) {
				finished[0]++;
			}
		}, new IntentFilter(InterstitialEvents.ACTION_FINISHED));
		// Each internal link goes through the app's interstitial, which cannot show here, so its
		// action runs at once and one finished broadcast follows per link.
		assertTrue(tap("andromo://Html122511/page2.html"));
		Intent page = sent();
		assertEquals(Html122511.class.getName(), page.getComponent().getClassName());
		assertEquals("/page2.html", page.getStringExtra("avi.matchmaker.NAVIGATION_PAGE"));
		tap("andromo://Market16140");
		assertEquals("market://details?id=avi.matchmaker", sent().getDataString());
		// Local broadcasts arrive on the main looper, so it must run before the count of 2 is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, finished[0]);
		// No class of that name exists, so the link is refused, nothing starts and the failure
		// toast names the link.
		tap("andromo://Nowhere");
		assertNull(sent());
		assertEquals("Failed to open andromo://Nowhere", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloadsLastRealPageElseReloads() {
		start(null);
		// With no page seen yet, refresh asks the WebView to reload.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertEquals(1, web.getReloadInvocations());
		shadowOf(Looper.getMainLooper()).idle();
		client.onPageStarted(screen.webView, "https://example.org/", null);
		// A started load expands the refresh item, and the finished load below collapses it again.
		assertTrue(screen.refreshMenuItem.isActionViewExpanded());
		client.onPageStarted(screen.webView, "about:blank", null);
		// about:blank is not a real page, so refresh loads the last real one, example.org.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertEquals("https://example.org/", web.getLastLoadedUrl());
		client.onPageFinished(screen.webView, "https://example.org/");
		assertFalse(screen.refreshMenuItem.isActionViewExpanded());
	}

	@Test
	public void loadErrorOfThePageShowsBlankAndRetryDialog() {
		start(null);
		client.onPageStarted(screen.webView, "https://example.org/", null);
		// The error is for an image, not the page that started, so no dialog appears.
		client.onReceivedError(screen.webView, -2, "", "https://example.org/logo.png");
		assertNull(ShadowDialog.getLatestDialog());
		client.onReceivedError(screen.webView, -2, "", "https://example.org/");
		// An error on the page itself blanks the WebView and opens a retry dialog whose positive
		// button loads the failed URL again.
		assertEquals("about:blank", web.getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://example.org/", web.getLastLoadedUrl());
	}

	@Test
	public void backWalksHistoryThenLeaves() {
		start(null);
		// Two history entries: the first Back returns to START and the screen stays; the second
		// Back has nothing left and closes the screen.
		web.pushEntryToHistory(START);
		web.pushEntryToHistory("https://example.org/");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		screen.dispatchKeyEvent(back);
		screen.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		assertEquals(START, screen.webView.getUrl());
		assertFalse(screen.isFinishing());
		screen.dispatchKeyEvent(back);
		screen.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aboutBlankReplaysLastUrlOrScheme() {
		start(null);
		tap("https://example.org/a");
		assertTrue(tap("about:blank"));
		// Tapping about:blank reloads the last web link instead of showing a blank page.
		assertEquals("https://example.org/a", web.getLastLoadedUrl());
		tap("tel:555");
		// Drops the first dial intent so that the next sent() is the one that about:blank replays.
		sent();
		tap("about:blank");
		assertEquals("tel:555", sent().getDataString());
	}

	@Test
	public void downloadGoesToAppOfItsTypeElseOpensUrl() {
		start(null);
		web.getDownloadListener().onDownloadStart("https://example.org/a.pdf", "", "", "application/pdf", 1);
		// With apps installed the file goes to an app for its MIME type; once none takes the type,
		// the URL is opened as a plain link with no type, which the browser accepts.
		assertEquals("application/pdf", sent().getType());
		shadowOf(app).checkActivities(true);
		installBrowser();
		web.getDownloadListener().onDownloadStart("https://example.org/a.pdf", "", "", "application/pdf", 1);
		Intent open = sent();
		assertNull(open.getType());
		assertEquals("https://example.org/a.pdf", open.getDataString());
	}

	@Test
	public void geolocationIsDeniedWhileOffAndAKeptPromptIsAnsweredOnce() throws Exception {
		start(null);
		WebChromeClient chrome = web.getWebChromeClient();
		java.util.List<Boolean> answers = new java.util.ArrayList<>();
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
		chrome.onGeolocationPermissionsShowPrompt("https://example.org", callback);
		// Geolocation is off at first, so the prompt is denied at once.
		assertEquals("[false]", answers.toString());
		java.lang.reflect.Field enabled = Html122511.class.getDeclaredField("geolocationEnabled");
		enabled.setAccessible(true);
		enabled.set(screen, true);
		chrome.onGeolocationPermissionsShowPrompt("https://example.org", callback);
		int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
		// The second prompt waits for the permission result; two results arrive but the callback
		// is answered only once, so the list ends with a single true.
		screen.onRequestPermissionsResult(1, new String[2], granted);
		screen.onRequestPermissionsResult(1, new String[2], granted);
		assertEquals("[false, true]", answers.toString());
	}

	@Test
	public void databaseQuotaIsTwiceTheEstimate() {
		start(null);
		long[] quota = {0};
		web.getWebChromeClient().onExceededDatabaseQuota("", "", 0, 5000, 0, newQuota -> quota[0] = newQuota);
		// The new quota is twice the estimated size: 5000 becomes 10000.
		assertEquals(10000, quota[0]);
	}

	@Test
	public void savedStateRestoresTheWebView() {
		ActivityController<Html122511> controller = start(null);
		web.pushEntryToHistory("https://example.org/");
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// The new screen is built from the saved bundle, so its WebView goes back to example.org,
		// the last page in history.
		Html122511 again = Robolectric.buildActivity(Html122511.class, controller.getIntent()).setup(state).get();
		assertEquals("https://example.org/", shadowOf(again.webView).getLastLoadedUrl());
	}

	@Test
	public void goneRendererDropsTheWebView() {
		ActivityController<Html122511> controller = start(null);
		// Returning true keeps the app alive after the renderer is lost; the WebView is destroyed
		// and its field cleared, and pause, resume and Back must all cope with the null.
		assertTrue(client.onRenderProcessGone(screen.webView, null));
		assertTrue(web.wasDestroyCalled());
		assertNull(screen.webView);
		controller.pause().resume();
		// Back then leaves the screen
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		screen.dispatchKeyEvent(back);
		screen.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		assertTrue(screen.isFinishing());
	}

	@After
	public void playBuild() {
		// storeBuild is static, so each test that changes it is reset to the play build and later
		// tests do not start under another store.
		IntentHelper.storeBuild = "play";
	}

	@Test
	public void storeLinksOpenTheMarketElseTheWebUrlOfTheirPrefix() {
		start(null);
		tap("andromo://Market41349");
		assertEquals("market://search?q=matchmaker", sent().getDataString());
		shadowOf(app).checkActivities(true);
		tap("andromo://Market16140");
		// Neither the market link nor the http web link can start without apps, so the market
		// toast shows; once a browser is installed the web link opens.
		assertNull(sent());
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
		installBrowser();
		tap("andromo://Market16140");
		assertEquals("http://play.google.com/store/apps/details?id=avi.matchmaker", sent().getDataString());
		new Market16163().runIntent(screen);
		assertEquals("http://play.google.com/store/apps/developer?id=Avi", sent().getDataString());
		new Market41348().runIntent(screen);
		assertEquals("https://play.google.com/store/apps/dev?id=5700313618786177705", sent().getDataString());
		new Market41349().runIntent(screen);
		assertEquals("http://play.google.com/store/search?q=matchmaker", sent().getDataString());
	}

	@Test
	public void amazonBuildOpensThePackageElseToast() {
		start(null);
		IntentHelper.storeBuild = "amazon";
		tap("andromo://Market16140");
		// The Amazon build opens the package in its own store and has no link for a developer
		// page, so that tap only shows the toast.
		assertEquals("amzn://apps/avi.matchmaker", sent().getDataString());
		tap("andromo://Market16163");
		assertNull(sent());
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alternativeBuildOpensItsStoreLinkElseNothing() {
		start(null);
		IntentHelper.storeBuild = "alternative";
		tap("andromo://Market16140");
		assertEquals("market://details?id=avi.matchmaker", sent().getDataString());
		tap("andromo://Market41348");
		// The alternative store gets a link only for details?id= sublinks, so the Market41348 link
		// starts nothing and shows no toast.
		assertNull(sent());
		assertNull(ShadowToast.getLatestToast());
	}

	/** A detail screen of the app, the kind that shows Up. */
	public static class DetailScreen extends Html122511 {
		@Override
		protected boolean isDetailActivity() {
			// A detail screen can always go Up, whatever its parent list names.
			return true;
		}
	}

	@Test
	public void upReturnsToTheParentScreen() {
		DetailScreen detail = Robolectric.buildActivity(DetailScreen.class).setup().get();
		assertTrue((detail.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(detail).clickMenuItem(android.R.id.home);
		Intent up = sent();
		assertEquals(Html122511.class.getName(), up.getComponent().getClassName());
		// Up restarts the parent with CLEAR_TOP, so an instance already in the back stack is
		// reused, and the detail screen closes.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(detail.isFinishing());
	}
}
