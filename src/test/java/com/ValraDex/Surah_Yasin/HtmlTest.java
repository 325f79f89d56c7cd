/*
 * Tests the about screen, a WebView on a bundled page, reached the way a user gets there: through
 * the About entry of the launcher screen's menu. Robolectric's WebView loads nothing, so show
 * plays the callbacks a real WebView would make (page started, history entry, page finished). tap
 * asks the screen's WebViewClient whether it takes a link. Links are read from the bundled asset
 * itself, so the tests follow the page's own links. The tests cover app links and the toasts shown
 * when no app takes them, refresh, back through the history, a failed load with its retry dialog,
 * and geolocation prompts.
 */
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

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class HtmlTest {
	/**
	 * The URL the screen loads when the intent names no page.
	 */
	private static final String PAGE = "file:///android_asset/Html26282/index.html";

	/** The start of each app link of the page, the action of the intent it starts, and the message shown when no app takes it. */
	private static final Object[][] LINKS = {
			{"tel:", Intent.ACTION_DIAL, R.string.dialer_not_available},
			{"mailto:", Intent.ACTION_VIEW, R.string.no_email_clients_configured},
			{"geo:", Intent.ACTION_VIEW, R.string.no_app_found_to_open_map_location},
			{"market:", Intent.ACTION_VIEW, R.string.no_app_found_to_open_market_link},
			{"vnd.youtube:", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url},
			{"sms:", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url},
	};

	private final AndroidHost host = new AndroidHost();
	private Html26282 activity;
	private WebView webView;
	private ShadowWebView web;

	private void start(Intent intent) {
		// Each call builds a new activity and points the fields at its WebView.
		activity = Robolectric.buildActivity(Html26282.class, intent).setup().get();
		webView = activity.findViewById(R.id.webView1);
		web = shadowOf(webView);
	}

	/** Opens the screen as a user does, from the launcher screen's menu. */
	private Intent screen() {
		// Setting up the launcher screen binds the audio service, so the host must be able to
		// reach it.
		host.bindable(AudioService.class, "com.ValraDex.Surah_Yasin.audio.action.START");
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), Audio61510.class);
		// The intent the About entry started is what start() opens the screen with.
		return host.chooseFromMenu(Robolectric.buildActivity(Audio61510.class, launcher).setup().get(), "About");
	}

	/** The first link of the bundled page that starts so. */
	private String link(String start) throws IOException {
		// Captures each double-quoted href value in page order; the first with the given prefix is
		// returned.
		final Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(
				activity.getAssets().open("Html26282/index.html").readAllBytes(), StandardCharsets.UTF_8));
		while (href.find()) {
			if (href.group(1).startsWith(start))
				return href.group(1);
		}
		throw new AssertionError("no link " + start);
	}

	/** Plays the WebView showing a page: started, put in the history, finished. */
	private void show(String url) {
		final WebViewClient client = web.getWebViewClient();
		client.onPageStarted(webView, url, null);
		// The history entry is what goBack, getOriginalUrl and the back key see.
		web.pushEntryToHistory(url);
		client.onPageFinished(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the user tapping a link: the WebView shows it unless the app takes it; true if taken. */
	@SuppressWarnings("deprecation")
	private boolean tap(String url) {
		// The String overload of shouldOverrideUrlLoading is deprecated, hence the suppression.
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
		// Throws IOException, failing the test, if the bundled page is missing.
		activity.getAssets().open("Html26282/index.html").close();

		// The extra is a path with a fragment, which the screen joins to the asset folder:
		// "/index.html#verses" gives PAGE + "#verses".
		start(screen().putExtra("com.ValraDex.Surah_Yasin.NAVIGATION_PAGE", "/index.html#verses"));
		assertEquals(PAGE + "#verses", web.getLastLoadedUrl());
	}

	@Test
	public void appLinksStartTheirApps() throws Exception {
		start(screen());
		show(PAGE);
		for (Object[] link : LINKS) {
			final String url = link((String) link[0]);
			assertTrue(tap(url));
			// Without checkActivities, the shadow records started activities without resolving
			// them, so each intent can be read back.
			final Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(url, link[1], started.getAction());
			assertEquals(url, started.getData().toString());
		}
		// The podcast link opens the app's own screen
		assertTrue(tap(link("andromo:")));
		assertEquals(Podcast20893.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The app's own link leaves the WebView on PAGE and shows no toast.
		assertEquals(PAGE, web.getLastLoadedUrl());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void appLinksWithNoAppToTakeThemShowAMessage() throws Exception {
		start(screen());
		show(PAGE);
		// With activity checking on, startActivity fails when nothing resolves the intent, and the
		// screen must then show the link's message instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (Object[] link : LINKS) {
			final String url = link((String) link[0]);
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
		// In a URI the '#' would begin a fragment and cut the number to "*100".
		tap("tel:*100#");
		assertEquals("*100#", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
	}

	@Test
	public void refreshReloadsTheCurrentPage() throws Exception {
		start(screen());
		show(PAGE);
		// An ordinary web link is not taken, so the WebView shows it.
		assertFalse(tap(link("https:")));

		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(link("https:"), web.getLastLoadedUrl());
	}

	@Test
	public void backWalksThePageHistoryBeforeLeaving() throws Exception {
		start(screen());
		show(PAGE);
		tap(link("https:"));

		pressBack();
		// The first back goes one page back in the history. The second finds only PAGE left, so
		// goBack is not called again and the screen finishes.
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(PAGE, webView.getOriginalUrl());
		assertFalse(activity.isFinishing());

		pressBack();
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedLoadOfTheShownPageBlanksItAndRetryLoadsItAgain() throws Exception {
		start(screen());
		show(PAGE);
		final String webPage = link("https:");
		tap(webPage);
		final WebViewClient client = web.getWebViewClient();

		// a part of the page that fails leaves the page as it is
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", webPage + "/style.css");
		// The last loaded URL stays PAGE because show plays callbacks without calling loadUrl. A
		// failed sub-resource must neither blank the page nor show a dialog.
		assertEquals(PAGE, web.getLastLoadedUrl());
		assertNull(ShadowDialog.getLatestDialog());

		// An error for the shown page's own URL makes the screen load about:blank. Playing that
		// blank page's callbacks is what leads to the dialog.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", webPage);
		assertEquals("about:blank", web.getLastLoadedUrl());
		show("about:blank");
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// The positive button loads the failed page again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(webPage, web.getLastLoadedUrl());
	}

	@Test
	public void geolocationRequestIsDeniedWhileGeolocationIsOff() {
		start(screen());
		final Object[] answer = new Object[2];
		// The lambda stands for the GeolocationPermissions callback and records its answer.
		// assertSame holds because autoboxing false gives Boolean.FALSE.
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
