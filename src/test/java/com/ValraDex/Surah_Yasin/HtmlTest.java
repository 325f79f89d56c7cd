package com.ValraDex.Surah_Yasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HtmlTest {
	private static final String PAGE = "file:///android_asset/Html26282/index.html";
	private static final String WEB_PAGE = "https://example.org/yasin.html";

	/** Each link, the action of the intent it starts, and the message shown when no app takes it. */
	private static final Object[][] LINKS = {
			{"tel:5551234", Intent.ACTION_DIAL, R.string.dialer_not_available},
			{"mailto:info@example.org?subject=Yasin", Intent.ACTION_VIEW, R.string.no_email_clients_configured},
			{"geo:21.4225,39.8262", Intent.ACTION_VIEW, R.string.no_app_found_to_open_map_location},
			{"market://details?id=com.example.quran", Intent.ACTION_VIEW, R.string.no_app_found_to_open_market_link},
			{"vnd.youtube:dQw4w9WgXcQ", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url},
			{"sms:5551234", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url},
	};

	private Html26282 activity;
	private WebView webView;
	private ShadowWebView web;

	private void start(Intent intent) {
		activity = Robolectric.buildActivity(Html26282.class, intent).setup().get();
		webView = activity.findViewById(R.id.webView1);
		web = shadowOf(webView);
	}

	private static Intent screen() {
		return new Intent(RuntimeEnvironment.getApplication(), Html26282.class);
	}

	/** Plays the WebView showing a page: started, put in the history, finished. */
	private void show(String url) {
		final WebViewClient client = web.getWebViewClient();
		client.onPageStarted(webView, url, null);
		web.pushEntryToHistory(url);
		client.onPageFinished(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the user tapping a link: the WebView shows it unless the app takes it; true if taken. */
	@SuppressWarnings("deprecation")
	private boolean tap(String url) {
		final boolean taken = web.getWebViewClient().shouldOverrideUrlLoading(webView, url);
		if (!taken)
			show(url);
		return taken;
	}

	private void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensOnTheBundledPageOrTheNamedOne() throws Exception {
		start(screen());
		assertEquals(PAGE, web.getLastLoadedUrl());
		activity.getAssets().open("Html26282/index.html").close();

		start(screen().putExtra("com.ValraDex.Surah_Yasin.NAVIGATION_PAGE", "/index.html#verses"));
		assertEquals(PAGE + "#verses", web.getLastLoadedUrl());
	}

	@Test
	public void appLinksStartTheirApps() {
		start(screen());
		show(PAGE);
		for (Object[] link : LINKS) {
			final String url = (String) link[0];
			assertTrue(tap(url));
			final Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(url, link[1], started.getAction());
			assertEquals(url, started.getData().toString());
		}
		assertEquals(PAGE, web.getLastLoadedUrl());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void appLinksWithNoAppToTakeThemShowAMessage() {
		start(screen());
		show(PAGE);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (Object[] link : LINKS) {
			final String url = (String) link[0];
			assertTrue(tap(url));
			assertEquals(url, activity.getString((Integer) link[2]), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void telLinksGiveTheDialerTheWholeNumber() {
		start(screen());
		tap("tel://5551234");
		assertEquals("5551234", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
		tap("tel:*100#");
		assertEquals("*100#", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
	}

	@Test
	public void refreshReloadsTheCurrentPage() {
		start(screen());
		show(PAGE);
		assertFalse(tap(WEB_PAGE));

		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(WEB_PAGE, web.getLastLoadedUrl());
	}

	@Test
	public void backWalksThePageHistoryBeforeLeaving() {
		start(screen());
		show(PAGE);
		tap(WEB_PAGE);

		pressBack();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(PAGE, webView.getOriginalUrl());
		assertFalse(activity.isFinishing());

		pressBack();
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedLoadOfTheShownPageBlanksItAndRetryLoadsItAgain() {
		start(screen());
		show(PAGE);
		tap(WEB_PAGE);
		final WebViewClient client = web.getWebViewClient();

		// a part of the page that fails leaves the page as it is
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", "https://example.org/style.css");
		assertEquals(PAGE, web.getLastLoadedUrl());
		assertNull(ShadowDialog.getLatestDialog());

		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", WEB_PAGE);
		assertEquals("about:blank", web.getLastLoadedUrl());
		show("about:blank");
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WEB_PAGE, web.getLastLoadedUrl());
	}

	@Test
	public void geolocationRequestIsDeniedWhileGeolocationIsOff() {
		start(screen());
		final Object[] answer = new Object[2];
		web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org",
				(origin, allow, retain) -> {
					answer[0] = origin;
					answer[1] = allow;
				});
		assertEquals("https://example.org", answer[0]);
		assertSame(Boolean.FALSE, answer[1]);
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}
}
