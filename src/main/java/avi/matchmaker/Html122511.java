/*
 * Shows HTML in a WebView inside the activity and hands links with schemes such as tel, mailto and
 * geo, plus downloads, to other apps. onCreate configures the WebView and picks the first page
 * from an intent extra, saved state or a string resource. HtmlPageClient decides for each URL
 * whether the WebView loads it or an intent is started, and HtmlChromeClient answers location and
 * storage requests. Both inner clients share the activity's fields: reloadUrl and loading change
 * as pages start and finish and drive the refresh menu item, while geoCallback and geoOrigin hold
 * a location prompt until onRequestPermissionsResult answers it.
 */
package avi.matchmaker;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html122511 extends AndromoActivity {

	/**
	 * Becomes null once onRenderProcessGone destroys it, which is why later callers check it
	 * first.
	 */
	WebView webView;
	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
	 */
	private boolean resumed;

	/**
	 * Filled from ThemeUtils in onCreate only if still -1, so a value set earlier is kept.
	 */
	int themeId = -1;

	/**
	 * Requested together with request code 1, the code onRequestPermissionsResult matches to find
	 * the pending location prompt.
	 */
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private int sessionId = -1;

	/**
	 * When set, handleUrl sends non-local links out of the WebView, and sms and smsto links go
	 * through that same route.
	 */
	private boolean externalLinks = false;

	/**
	 * URL of the last page other than about:blank that started loading; the refresh item reloads
	 * it, and handleLoadError treats only failures of this URL as page failures.
	 */
	private String reloadUrl;

	MenuItem refreshMenuItem;
	/**
	 * Set while a page loads, so a refresh item created later by onCreateOptionsMenu can start its
	 * animation at once.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Hold a location prompt between onGeolocationPermissionsShowPrompt and the permission result;
	 * both are cleared once the callback is answered there.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or a
	 * failure inside it is ignored, and nothing happens once webView is null.
	 */
	private void callWebViewMethod(String methodName){
		if (this.webView != null){
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) { }	
		}
	}

	/**
	 * Expanding the refresh item's action view shows the loading animation; onPageFinished
	 * collapses it again.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem!=null) MenuItemCompat.expandActionView(refreshMenuItem);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html122511_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	private static ThemeHelper helper = new ThemeHelper();
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Html122511.helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeId == -1) {
			themeId = ThemeUtils.getThemeId(this);
		}
		setToolbarTitle(R.string.Html122511_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		
		webView = this.findViewById(R.id.webView1);

		webView.setWebChromeClient(new HtmlChromeClient());
		// The WebView gets location only when geolocationEnabled is set; otherwise
		// onGeolocationPermissionsShowPrompt refuses every request.
		if (this.geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new HtmlPageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Databases go in the app's own databases directory, built from its package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// The mixed content and third-party cookie settings exist only from API 21, hence the
		// version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// zoomEnabled drives pinch zoom, overview fit and wide viewport together, while the
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// A download is offered to an app that views its MIME type; if no such app exists, the URL
		// is opened through IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException anfe) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("avi.matchmaker.NAVIGATION_PAGE");
		}
		String url;
		if (page != null && !page.equals("")) {
			url = "file:///android_asset/Html122511" + page;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				url = getString(R.string.Html122511_webview_content);
				webView.loadUrl(url);
			}
		}

	} 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item may be created after a load has begun, so the animation starts here when
        // loading is already true.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.loading) {
        	this.startRefreshAnimation();
        }
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {		
		super.onDelayedAdLoad();	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity when there is none or the
		// WebView is gone.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Refresh reloads the last started page rather than the about:blank shown after an error,
		// and falls back to WebView.reload when no page has started yet.
		if (itemId == R.id.refresh) {
			if (webView!=null) {
				if (reloadUrl!=null) {
					webView.loadUrl(reloadUrl);
				} else
				{
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		// Only a result for request code 1 with a pending prompt is handled here; anything else
		// goes to the superclass. An empty result array counts as a denial, as does any single
		// denied permission.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allGranted = true;
	    	if (grantResults.length > 0) {
	    		for (int grantResult: grantResults) {
	    			if (grantResult != PackageManager.PERMISSION_GRANTED) {
	    				allGranted = false;
	    				break;
					}
				}
			} else allGranted = false;
			// Answers the prompt without retaining the decision, then clears it so a later result
			// cannot answer it a second time.
			geoCallback.invoke(geoOrigin, allGranted, false);
			geoCallback = null;
			geoOrigin = null;
		} else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// This state lets onCreate restore the page history when no NAVIGATION_PAGE extra is
		// given.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Answers the WebView's requests for location permission and for more database storage.
	 */
	final class HtmlChromeClient extends WebChromeClient {
		  @Override
		  public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			  // With both location permissions already granted, the origin is allowed at once.
			  // Otherwise the callback is parked and the system permission flow runs, with an
			  // explanation dialog first when Android asks for a rationale.
			  if (geolocationEnabled) {
				  if (ContextCompat.checkSelfPermission(Html122511.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						  ContextCompat.checkSelfPermission(Html122511.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					  callback.invoke(origin, true, false);
				  } else {
					  geoCallback = callback;
					  geoOrigin = origin;
					  if (ActivityCompat.shouldShowRequestPermissionRationale(Html122511.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						   ActivityCompat.shouldShowRequestPermissionRationale(Html122511.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						  String msg = getString(R.string.location_permission_request);
						  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							  @Override
							  public void onClick(DialogInterface dialog, int which) {
								  // OK starts the permission request, whose result arrives in
								  // onRequestPermissionsResult; No refuses the origin directly.
								  switch (which) {
									  case DialogInterface.BUTTON_POSITIVE:
										  ActivityCompat.requestPermissions(Html122511.this, locationPermissions, 1);
										  break;
									  case DialogInterface.BUTTON_NEGATIVE:
										  geoCallback.invoke(geoOrigin, false, false);
										  break;
								  }
							  }
						  };
						  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							  @Override
							  public void onCancel(DialogInterface dialogInterface) {
								  // Dismissing the dialog counts as a denial.
								  geoCallback.invoke(geoOrigin, false, false);
							  }
						  };
						  new AlertDialog.Builder(Html122511.this)
								  .setMessage(msg)
								  .setPositiveButton("OK", listener)
								  .setNegativeButton("No", listener)
						          .setOnCancelListener(cancelListener)
								  .create().show();
					  } else ActivityCompat.requestPermissions(Html122511.this, locationPermissions, 1);
				  }
			  } else {
				  // Location is off for this activity, so the origin is refused.
				  callback.invoke(origin, false, false);
			  }
		  }

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
			   long currentQuota, long estimatedSize,
			   long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

			// Grants twice the estimated size, for example 10 MB for an estimate of 5 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);

		}
	}

	/**
	 * Decides for each URL whether the WebView loads it or another app handles it, and tracks page
	 * loads for the refresh item and the error dialog.
	 */
	final class HtmlPageClient extends WebViewClient {
		
		/**
		 * Most recent URL handled; a request for about:blank replays or reloads it.
		 */
		String lastUrl = "";

		/**
		 * Only a failure of the main page, the URL in reloadUrl, replaces the content with
		 * about:blank and offers Retry. Failures of other URLs, such as images, are ignored.
		 */
		private void handleLoadError(final WebView view, String failingUrl) {
			if (reloadUrl!=null && reloadUrl.equals(failingUrl))
			{
				view.loadUrl("about:blank");
				// The dialog is built only while the activity is resumed and not finishing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(Html122511.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");
					alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (reloadUrl!=null)
							{
								view.loadUrl(reloadUrl);
							}
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
					alert.create().show();
				}
			}
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		/**
		 * Starts the intent that IntentHelper builds for this scheme and returns whether it
		 * started; on any exception it shows a short no-app toast.
		 */
		private boolean startUriIntent(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createSchemeIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Like startUriIntent but with a plain action intent; a fallbackErrorMessage of 0 fails
		 * with no toast.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int fallbackErrorMessage) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (fallbackErrorMessage != 0) {
					Toast.makeText(getApplicationContext(), fallbackErrorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the URL is handled here and the WebView must not load it, false to let
		 * the WebView load it. Internal links and the tel, mailto, geo, market and vnd.youtube
		 * schemes always go elsewhere, and sms and smsto do too unless externalLinks is set.
		 */
		private boolean handleUrl(final WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isInternalLink(uri)) {
				if (!IntentHelper.openInternalLink(Html122511.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			}
			// tel links open the dialer with the number rather than placing the call.
			if ("tel".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.withFlags(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startUriIntent(IntentFactory.withFlags(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Local pages stay in the WebView, and other URLs are turned into a view URI and
			// opened outside. The local lastUrl shadows the field, which is assigned through this.
			if (externalLinks) {
                String lastUrl = null;
                Uri viewUri = null;
                try {
					if (UriUtils.isLocalPage(uri)) {
						this.lastUrl = url;
						return false;
					}
                    viewUri = IntentFactory.toViewUri(uri);
                    lastUrl = viewUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), lastUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = lastUrl;
                    return true;
                } catch (Exception ignored) { }
				if (UriUtils.isLocalPage(uri)) Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
						Toast.LENGTH_SHORT).show();
				else {
					if (viewUri!=null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(viewUri)), Toast.LENGTH_SHORT).show();
						this.lastUrl = lastUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				this.lastUrl = url;
				return true;
			}
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// A request for about:blank is replaced by the last URL: a mailto link, for example,
			// goes through handleUrl again so an app opens it, while an http page is reloaded in
			// the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				uri = Uri.parse(this.lastUrl);
				boolean doNotRepeatLast = false;
				if (uri!=null)
				{
					String s = uri.getScheme();
					doNotRepeatLast = "andromo".equals(s) || "tel".equals(s) || "mailto".equals(s) || "geo".equals(s) || "market".equals(s) || "vnd.youtube".equals(s) || "sms".equals(s) || "smsto".equals(s);
				}
				if (doNotRepeatLast) {
					handleUrl(view, uri);
					return true;
				} else {
					view.loadUrl(this.lastUrl);
					return true;
				}
			}
			// Any other URL is recorded and left for the WebView to load.
			this.lastUrl = url;
			return false;
		}
		
		@Override 
		public WebResourceResponse shouldInterceptRequest(WebView view, String url){
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			// A null or empty URL is consumed, so the WebView loads nothing.
			if (url == null || url.equals("")) {
				this.lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * From API 24 the WebView calls this overload with a request object; both overloads end in
		 * handleUrl.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Every started page except about:blank becomes the target for refresh and for error
		 * matching.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank"))
			{
				reloadUrl=url;
			}
			loading = true;
			startRefreshAnimation();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshMenuItem!=null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			// Writes cookies to storage after each page.
			CookieSyncManager.getInstance().sync();
			// Clearing history on the blank page leaves nothing to go back to, so Back in
			// onKeyDown leaves the activity.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {		
			handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)

		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Returning true tells the system the loss was handled, so the app process is not killed
		 * along with the renderer.
		 */
		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail){
			// The renderer is gone: release the WebView so it is not used again
			if (Html122511.this.webView != null) {
				Html122511.this.webView.destroy();
				Html122511.this.webView = null;
			}
			return true;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}


}
