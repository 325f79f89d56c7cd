/*
 * Hosts a WebView that shows either a bundled asset page or a configured start URL, and routes
 * each navigation either to the WebView or to an external app according to the URI scheme. The
 * chrome client answers storage-quota and geolocation requests, and it hands pending geolocation
 * answers to onRequestPermissionsResult through the pendingGeoCallback and pendingGeoOrigin
 * fields. The WebView client tracks currentUrl for refresh and retry, and lastOverrideUrl for
 * replaying a navigation when about:blank appears. On a failed main-page load it shows a retry
 * dialog, but only while the activity is resumed. Lifecycle methods forward pause and resume to
 * the WebView, start and stop cookie syncing, and keep the refresh menu item's animation in step
 * with pageLoading.
 */
package com.ValraDex.Surah_Yasin;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html26282 extends AndromoActivity {
	/**
	 * Handles the WebView's storage-quota and geolocation callbacks; a geolocation answer may be
	 * given later, from a dialog or from the permission result.
	 */
	final class HtmlChromeClient extends WebChromeClient {
		/**
		 * Example: an estimate of 3,000,000 bytes gives a new quota of 6,000,000 bytes.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
			// setting the new quota to twice the estimated size to prevent frequent
			// requests
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		// Function for showing runtime permission dialog when website requests geolocation
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
												final GeolocationPermissions.Callback callback) {
			// There are three outcomes: deny at once when geolocationEnabled is false, grant at
			// once when both location permissions are held, otherwise store the callback and ask
			// the user. The page waits until callback.invoke runs.
			if (Html26282.this.geolocationEnabled)
			{
				// Both fine and coarse location must be granted; if either one is missing, both
				// are requested together through locationPermissions.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(
						Html26282.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| android.support.v4.content.ContextCompat.checkSelfPermission(
						Html26282.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					// Geolocation permissions not available, so request them
					pendingGeoCallback = callback;
					// These are stored in activity fields so that the dialog listeners or
					// onRequestPermissionsResult can answer the page later; a newer prompt
					// replaces the stored pair.
					pendingGeoOrigin = origin;
					// Per the platform API, this is true when the user has denied a location
					// permission before, so an explanation is shown ahead of the system prompt.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html26282.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html26282.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						// Use dialog to explain permission prior to open system prompt
						String alertMessage = Html26282.this.getString(R.string.location_permission_request);
						OnClickListener dialogListener = new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Request code 1 is the value onRequestPermissionsResult
										// matches to send the result back to the stored
										// geolocation callback.
										ActivityCompat.requestPermissions(Html26282.this,
												locationPermissions,
												1);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										// The third argument, false, means the denial is not
										// remembered, so the page may ask again on its next
										// geolocation request.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									}
								}
							}
						};

						// A back press or a tap outside the dialog dismisses it without firing
						// either button, so this listener makes sure the waiting page still gets a
						// denial.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// User cancelled dialog, so deny geolocation request
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						// Show dialog
						new android.support.v7.app.AlertDialog.Builder(Html26282.this)
								.setMessage(alertMessage)
								.setPositiveButton(android.R.string.ok, dialogListener)
								.setNegativeButton(android.R.string.cancel, dialogListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else
					{
						// Open system permission prompt immediately
						ActivityCompat.requestPermissions(Html26282.this,
								locationPermissions,
								1);
					}
					// Returns without invoking the callback; the answer arrives later from the
					// dialog or the permission result.
					return;
				}
				// Geolocation permissions available, so grant geolocation request
				callback.invoke(origin, true, false);
			}
			else
			{
				// Geolocation not enabled, so deny geolocation request
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Decides for each navigation whether the WebView loads it or an external app takes it, and
	 * records that decision in lastOverrideUrl.
	 */
	final class HtmlWebViewClient extends WebViewClient {
		/**
		 * Holds the last URL that handleUrl dealt with; an about:blank navigation replays it.
		 */
		String lastOverrideUrl = "";

		private void showNoConnectionDialog(final WebView view, String failedUrl) {
			if (currentUrl == null || !currentUrl.equals(failedUrl))
				return;

			// prevent blank page from showing in Webview
			view.loadUrl("about:blank");

			// show dialog only if the Activity is actually visible
			if (resumed && !isFinishing()) {
				// Retry reloads currentUrl. onPageStarted never sets it to about:blank, so retry
				// targets the failed page rather than the blank one loaded above.
				android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Html26282.this);
				b.setTitle("No Internet connection");
				b.setMessage("Please check your connection and try again.");
				b.setPositiveButton("Retry", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// retry loading the current page

						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}

					}
				});
				b.setNegativeButton("Cancel", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.create().show();
			}
		}

		/**
		 * Stores the URL before trying, builds a view intent through IntentUtils, and returns
		 * false with a toast if building or starting the intent throws. Here it is used only for
		 * sms and smsto when intentFallbackEnabled is false.
		 */
		private boolean openWithApp(final Uri data, final String dataName) {
			// open the specified URL with an app chosen by the user
			lastOverrideUrl = data.toString();
			try {
				final Intent intent = IntentUtils.createViewIntent(data, dataName);
				startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		/**
		 * Works like openWithApp but with an explicit intent action; an errorMessageResourceId of
		 * 0 suppresses the toast. Callers in this class ignore the boolean result.
		 */
		private boolean tryStartActivity(final String action, final Uri data, int errorMessageResourceId) {
			// open the specified URL with an app chosen by the user
			lastOverrideUrl = data.toString();
			try {
				final Intent intent = new Intent(action, data);
				startActivity(intent);
			} catch (Exception ex) {
				if (errorMessageResourceId != 0)
					Toast.makeText(getApplicationContext(),
							errorMessageResourceId,
							Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		/**
		 * Returns true when the navigation is consumed, so the WebView stays on its page, and
		 * false to let the WebView load it. Checks run in order: action URIs, then the fixed
		 * schemes, then the fallback branch when enabled, and then the asset and about:blank
		 * cases.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			// Action URIs are consumed even when opening them fails; the failure is reported only
			// by a toast.
			if (SchemeUtils.isActionUri(uri))
			{
				// open Action Activity
				if (!IntentUtils.openActionActivity(Html26282.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, SchemeUtils.getDisplayName(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastOverrideUrl = uri.toString();
				return true;
			}

			// tel, mailto, geo, market and vnd.youtube are handled here whatever the fallback
			// setting; sms and smsto reach openWithApp only when the fallback is off, and
			// otherwise go to the fallback branch.
			if ("tel".equals(scheme)) {
				// make a call to the specified number
				tryStartActivity(Intent.ACTION_DIAL, UriUtils.prepareUri(SchemeUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if ((!intentFallbackEnabled) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// open the SMS screen prefilled with the specified number
				openWithApp(UriUtils.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// open the specified email address in email client
				tryStartActivity(Intent.ACTION_VIEW, UriUtils.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				// open location in a map app
				tryStartActivity(Intent.ACTION_VIEW, UriUtils.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				// open market for apps
				tryStartActivity(Intent.ACTION_VIEW, UriUtils.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				// open link in youtube app
				tryStartActivity(Intent.ACTION_VIEW, UriUtils.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (intentFallbackEnabled)
			{
				// Declared outside the try so the catch block can tell a failure during unwrapping
				// (newUri still null) from a failure after it.
				String newUrl = null;
				Uri newUri = null;

				try
				{
					// URIs the WebView itself should load return false at once, so the page's
					// redirect continues inside the WebView.
					if (SchemeUtils.shouldLoadInWebView(uri)) {
						// Allow the webpage to continue redirect.
						lastOverrideUrl = url;
						return false;
					}

					newUri = UriUtils.unwrap(uri);

					newUrl = newUri.toString();

					// This inner catch covers only a missing app; any other exception goes to the
					// outer catch below.
					try {
						IntentUtils.openUrl(view.getContext(), newUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}

					lastOverrideUrl = newUrl;
					return true;
				}
				catch (Exception ex) {
					// the URI could not be handled, so report the failure
					if (SchemeUtils.shouldLoadInWebView(uri))
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, SchemeUtils.shortenDisplayName(SchemeUtils.getDisplayName(uri))),
								Toast.LENGTH_SHORT).show();
					else if (newUri != null) {
						// Unwrapping succeeded but a later step threw, so the toast names the
						// unwrapped target and that target becomes lastOverrideUrl.
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, SchemeUtils.getDisplayName(newUri)),
								Toast.LENGTH_SHORT).show();
						lastOverrideUrl = newUrl;
						return true;
					}
					else
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, SchemeUtils.getDisplayName(uri)),
								Toast.LENGTH_SHORT).show();

					// Every path through the catch consumes the navigation, so a URI that failed
					// here never loads in the WebView.
					lastOverrideUrl = url;
					return true;
				}
			}

			// Execution gets this far only when intentFallbackEnabled is false and no earlier
			// scheme matched, because the fallback branch returns on every path.
			if ("file:///android_asset/webkit/".equals(url)) {
				// let the WebView load it
				return false;
			}

			// For example, if lastOverrideUrl is "tel:123", the tel branch runs again through
			// handleUrl; any other remembered URL, such as an https page, is loaded in the WebView
			// instead.
			if ("about:blank".equalsIgnoreCase(url))
			{
				// re-handle the last override URL because about:blank is not passed
				// to override handler by Android WebView
				final Uri lastOverrideUri = Uri.parse(HtmlWebViewClient.this.lastOverrideUrl);
				boolean handledLastOverrideUrl = false;

				if (lastOverrideUri != null)
				{
					final String lastOverrideUrlScheme = lastOverrideUri.getScheme();

					if ("andromo".equals(lastOverrideUrlScheme)
							|| "tel".equals(lastOverrideUrlScheme)
							|| "mailto".equals(lastOverrideUrlScheme)
							|| "geo".equals(lastOverrideUrlScheme)
							|| "market".equals(lastOverrideUrlScheme)
							|| "vnd.youtube".equals(lastOverrideUrlScheme)
							|| "sms".equals(lastOverrideUrlScheme)
							|| "smsto".equals(lastOverrideUrlScheme))
					{ handledLastOverrideUrl = true; }
				}

				// The return value of handleUrl is ignored; the blank navigation is consumed
				// either way.
				if (handledLastOverrideUrl)
					handleUrl(view, lastOverrideUri);
				else
					view.loadUrl(HtmlWebViewClient.this.lastOverrideUrl);

				return true;
			}

			// remember the last URL loaded by the WebView
			lastOverrideUrl = url;

			// Returns false so the WebView loads the URL that has just been stored.
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing the history after a blank page stops the Back handling in onKeyDown from
			// landing on that page.
			if (url.equals("about:blank"))
			{
				// remove about:blank entry from the browser history
				view.clearHistory();
			}

			// Pairs with onPageStarted: the flag clears and the refresh action view collapses once
			// loading ends.
			pageLoading = false;

			if (null != Html26282.this.refreshMenuItem) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Html26282.this.refreshMenuItem);
			}

			// make sure cookies are saved immediately
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that refresh and retry keep pointing at the real page.
			if (!url.equals("about:blank"))
				currentUrl = url;

			pageLoading = true;
			// If the options menu does not exist yet, refreshMenuItem is null and nothing
			// animates; onCreateOptionsMenu checks pageLoading and starts the animation late.
			Html26282.this.animateRefresh();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
									String failingUrl) {

			// Both error overloads go to showNoConnectionDialog, which ignores errors for any URL
			// other than currentUrl.
			showNoConnectionDialog(view, failingUrl);

		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the WebView that the app has handled the lost render process.
			// The dead WebView is destroyed and the field is set to null, which the null checks in
			// callWebViewMethod, onKeyDown, onOptionsItemSelected and onSaveInstanceState rely on.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * A null or empty URL is consumed and stored as is, and no load happens.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url == null || url.equals(""))
			{
				lastOverrideUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}
	}

	/**
	 * This method and the hooks below return fixed values that the base activity uses for
	 * analytics, parent navigation, the toolbar, the window color and the layout.
	 */
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html26282_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A static field, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() { return true; }

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	protected boolean isDetailActivity() { return false; }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	WebView webView;
	/**
	 * The URL of the last non-blank page that started loading; it stays null until the first load
	 * begins.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; showNoConnectionDialog shows nothing while it is false.
	 */
	private boolean resumed;

	// Variables for webview chrome client geolocation
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * These hold a single geolocation request waiting for the user; onRequestPermissionsResult
	 * clears them once it answers.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * It starts as WHITE so that onCreate replaces it with the value from WindowColorUtils.
	 */
	int windowColor = Color.WHITE;

	private int savedIndex = -1;
	/**
	 * Selects the handling of unmatched schemes in handleUrl: when true, the unwrap-and-open
	 * fallback runs; when false, sms and smsto go to openWithApp.
	 */
	private boolean intentFallbackEnabled = false;
	private boolean pageLoading = false;
	// Geolocation in web view
	private boolean geolocationEnabled = false;
	// Webpage zoom in web view
	private boolean zoomEnabled = true;

	/**
	 * Stays null until onCreateOptionsMenu runs; each use checks for null first.
	 */
	MenuItem refreshMenuItem;

	/**
	 * Looks up a public no-argument WebView method by name through reflection and invokes it. A
	 * null webView is skipped, and lookup, access or invocation failures are ignored without
	 * notice.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}

		try {
			Method m = WebView.class.getMethod(methodName);
			m.invoke(webView);
		}
		catch (NoSuchMethodException e) {}
		catch (IllegalAccessException e) {}
		catch (InvocationTargetException e) {}
	}

	protected final void animateRefresh() {
		if (null != this.refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The WHITE check means only the default gets replaced by the value from WindowColorUtils.
		if (windowColor == Color.WHITE) {
			windowColor = WindowColorUtils.getWindowColor(this);
		}

		setToolbarTitle(R.string.Html26282_activity_title);

		// Creates the sync manager before any getInstance call in onPageFinished, onResume or
		// onPause.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// This param from Lollipop onwards.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// This step from API level 8 onwards.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom param
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads first try an ACTION_VIEW intent carrying the URL and MIME type; if no app
		// matches, the URL goes to IntentUtils.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				// Try to open using an external app
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.ValraDex.Surah_Yasin.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("") ) {
			String htmlFile = "file:///android_asset/Html26282" + navigationPage;
			webView.loadUrl(htmlFile);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html26282_webview_content));
		}

		// Loads the content ad here; onDelayedAdLoad repeats the same call into the same
		// container.
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdUtils.loadAd(this, contentAdLayout, AdSettings.Placement.CONTENT);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		this.refreshMenuItem = menu.findItem(R.id.refresh);

		// This covers a page that began loading before the menu existed, when animateRefresh had
		// no item to expand.
		if (true == this.pageLoading) {
			this.animateRefresh();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdUtils.loadAd(this, contentAdLayout, AdSettings.Placement.CONTENT);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh loads currentUrl instead of calling reload, so after an error has put
		// about:blank on screen the failed page is fetched again; reload is used only before any
		// page has started.
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}

		if (webView != null) {
			if (currentUrl != null) {
				webView.loadUrl(currentUrl);
			} else {
				webView.reload();
			}
		}

		return true;
	}

	public void onPause() {
		super.onPause();

		callWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		// Clearing the flag stops connection dialogs from appearing while the activity is not in
		// front.
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (!(requestCode == 1
				&& pendingGeoCallback != null && pendingGeoOrigin != null)) {
			// Results for other request codes, or results that arrive with nothing pending, go to
			// the base class.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else
		{
			// Every result must be GRANTED; an empty array counts as denied. For example,
			// [GRANTED, DENIED] gives false.
			boolean permissionsGranted = false;
			if (grantResults.length > 0) {
				permissionsGranted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						permissionsGranted = false; // If one of permissions not available, will not grant
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
			// Clearing the pair sends later results with code 1 to the base class until a new
			// request is stored.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
	}

	public void onResume() {
		super.onResume();

		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Pairs with restoreState in onCreate, which is used when no navigation extra is
			// present.
			webView.saveState(outState);
		}
	}

	public void onStart() {
		super.onStart();

	}

	public void onStop() {
		super.onStop();

	}
}
