/*
 * Drives the podcast screens as a user would. It opens the episode list, taps an episode, and
 * plays it either streamed or downloaded first through the audio cache service. The player type is
 * switched through the preference screen. Episode URLs are rewritten to a loopback HTTP server.
 * The server answers every path with a 200000-byte audio/mpeg body and can hold one answer
 * halfway, so a test can catch a download in progress. holdNext and the release latch are shared
 * between the test thread and the server's handler thread.
 */
package com.ValraDex.Surah_Yasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The podcast screens as a user meets them: the episode list, an episode's screen, playback
 * streamed or downloaded first (from a loopback server), and the player type preference.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

	private static final String AUDIO_ACTION = "com.ValraDex.Surah_Yasin.audio.action.";

	private final AndroidHost host = new AndroidHost();
	/**
	 * holdNext is set by the test and cleared by the handler with getAndSet. Only the next request
	 * is held, and later ones run straight through.
	 */
	private final AtomicBoolean holdNext = new AtomicBoolean();
	/**
	 * The latch has a count of one. Once counted down, every later await returns at once. This is
	 * why a held answer is released for good and the rest of the download test runs unhindered.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private Podcast20893 podcast;
	private ActivityController<Podcast20893_Episode> episode;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length of 200000 bytes is the sum of the two 100000-byte writes. A
			// client therefore sees an unfinished body while the answer is held.
			exchange.sendResponseHeaders(200, 200000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[100000]);
				out.flush();
				// A held answer stops halfway until the test lets it go on.
				if (holdNext.getAndSet(false)) {
					// The 10-second timeout bounds the hold, so a test that never releases it does
					// not block the handler forever.
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(new byte[100000]);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		host.bindable(AudioService.class, AUDIO_ACTION + "START", AUDIO_ACTION + "PLAY");
		host.bindable(AudioCacheService.class, "com.ValraDex.Surah_Yasin.AudioCache.action.START");
	}

	@After
	public void stopServer() {
		// Counting down before stopping frees any handler still held, so stop(0) does not leave a
		// request blocked on the latch.
		release.countDown();
		server.stop(0);
	}

	/** Opens the podcast screen, points its episodes at the loopback server and taps one. */
	private Podcast20893_Episode openEpisode(int index) {
		// The playlist whose items are rewritten just below is the one this screen set up.
		podcast = Robolectric.buildActivity(Podcast20893.class,
				new Intent(RuntimeEnvironment.getApplication(), Podcast20893.class)).setup().get();
		for (AudioItem item : Podcast20893_PlaylistManager.getPlaylist().items) {
			// The regex replaces only the https scheme and host at the start of each URL and keeps
			// the path. Every episode then fetches from the loopback server, which serves any
			// path.
			item.url = item.url.replaceFirst("^https://[^/]+", "http://127.0.0.1:" + server.getAddress().getPort());
		}
		final RecyclerView recycler = podcast.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(index).itemView.performClick();
		// Tapping a row only records the started activity under Robolectric. The episode screen is
		// then built by hand from that intent.
		final Intent intent = shadowOf(podcast).getNextStartedActivity();
		episode = Robolectric.buildActivity(Podcast20893_Episode.class, intent).setup();
		host.run();
		return episode.get();
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String status() {
		// The status is read from the episode opened last by openEpisode, not from any other
		// episode screen the test builds itself.
		return text(episode.get().findViewById(android.R.id.content), R.id.status_text);
	}

	private static String statusText(CacheItem.Status status) {
		// Comparisons go through the same display text the screen uses, so they follow the app's
		// strings and not fixed English.
		return status.getDisplayText(RuntimeEnvironment.getApplication());
	}

	/** Long-presses the player's buttons and picks the context menu item with that title. */
	private void chooseFromContextMenu(int titleId) {
		// The long-press on the player's buttons opens the context menu as an AlertDialog. The
		// latest dialog is taken to be that menu.
		episode.get().findViewById(R.id.buttons).performLongClick();
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListView list = menu.getListView();
		final String title = RuntimeEnvironment.getApplication().getString(titleId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(list.getAdapter().getItem(i).toString())) {
				shadowOf(list).performItemClick(i);
				host.run();
				return;
			}
		}
		// Failing with the title named makes a renamed or missing menu entry show up plainly
		// instead of as a silent pass.
		throw new AssertionError("no context menu item " + title);
	}

	@Test
	public void podcastScreenListsEpisodesAndOpensTheTappedOne() {
		final Podcast20893_Episode screen = openEpisode(1);
		final String[] titles = screen.getResources().getStringArray(R.array.Podcast20893_episode_titles);
		final RecyclerView recycler = podcast.findViewById(R.id.recycler);
		assertEquals(titles.length, recycler.getAdapter().getItemCount());
		assertEquals(titles[2], text(recycler.findViewHolderForAdapterPosition(2).itemView, R.id.playlist_row_title));

		final View content = screen.findViewById(android.R.id.content);
		assertEquals(titles[1], text(content, R.id.title_text));
		// Episode index 1 is the second episode, so the track text reads "2 of N" for N episodes.
		assertEquals("2 of " + titles.length, text(content, R.id.track_text));
		// Shown relative to now, as the date parsed: "Mar 8, 2024", not the feed's text.
		assertTrue(text(content, R.id.date_text).startsWith("Mar 8"));
		assertEquals(screen.getResources().getStringArray(R.array.Podcast20893_episode_descriptions)[1],
				text(content, R.id.description_text));

		// Nothing played yet: no current episode to go to
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// The failed jump leaves the screen on the same episode.
		assertEquals("2 of " + titles.length, text(content, R.id.track_text));
	}

	@Test
	public void playStreamsTheEpisodePausesAndStops() {
		final Podcast20893_Episode screen = openEpisode(0);
		final String url = Podcast20893_PlaylistManager.getPlaylist().getItem(0).url;
		// The shadow player needs media info for the source before it will prepare it. A length of
		// 60000 ms sets the seek bar maximum checked below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		final AudioService service = host.service(AudioService.class);

		screen.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(service.isStreaming());
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(statusText(CacheItem.Status.STREAMING), status());
		final SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		// After 5500 ms of looper time, progress is expected near 5000 ms, within one second
		// either way. The time text shows whole seconds, "0:05".
		assertEquals(5000, seekBar.getProgress(), 1000);
		assertEquals("0:05", text(screen.findViewById(android.R.id.content), R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(statusText(CacheItem.Status.PAUSED), status());

		// With episodes set to download first, another episode's Play downloads it; it takes no
		// position from this one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(screen);
		settings.edit().putString("player_type", PlayerType.DOWNLOAD.name()).commit();
		final RecyclerView recycler = podcast.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		final Podcast20893_Episode other = Robolectric.buildActivity(Podcast20893_Episode.class,
				shadowOf(podcast).getNextStartedActivity()).setup().get();
		host.run();
		other.findViewById(R.id.play).performClick();
		final String otherUrl = Podcast20893_PlaylistManager.getPlaylist().getItem(1).url;
		final AudioCacheService cache = host.service(AudioCacheService.class);
		host.runUntil(() -> cache.getItemStatus(otherUrl) == CacheItem.Status.DOWNLOADED);
		// The other episode's progress stays 0 after its download, so pausing this one at about
		// five seconds set nothing for it.
		assertEquals(0, cache.getProgress(otherUrl));
		// Switching back to STREAM makes this screen's Play stream again rather than download.
		settings.edit().putString("player_type", PlayerType.STREAM.name()).commit();

		screen.findViewById(R.id.play).performClick();
		host.run();
		assertEquals(statusText(CacheItem.Status.STREAMING), status());

		// Rewind and Stop are in the options menu too; a stopped episode shows no status
		shadowOf(screen).clickMenuItem(R.id.rewind);
		host.run();
		assertEquals(0, service.getCurrentPosition());
		assertEquals(0, seekBar.getProgress());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(service.isStopped());
		assertEquals("", status());
	}

	@Test
	public void downloadPlayerTypeDownloadsThenPlaysFromTheCache() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openEpisode(1);

		// Settings, from the episode screen's menu: download episodes first.
		shadowOf(episode.get()).clickMenuItem(R.id.preferences);
		final Intent settings = shadowOf(episode.get()).getNextStartedActivity();
		final PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, settings).setup().get();
		host.run();
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(preferences));
		// Row 0 of the preference list opens the player type choices, and choice 1 picks DOWNLOAD,
		// as the assertion after the dialog closes shows.
		shadowOf(preferences.getListView()).performItemClick(0);
		// The choice closes the list through a runnable posted to the dialog's view, which
		// Robolectric leaves waiting: the test closes it.
		final AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choices).clickOnItem(1);
		choices.dismiss();
		host.run();
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(preferences));
		// Cycling the episode screen through stop and restart brings it back to the front, as
		// after leaving the settings screen.
		episode.pause().stop().restart().resume();
		host.run();

		// Offline, Play says that no download starts, and the cache service shows no download.
		final AudioCacheService cache = host.service(AudioCacheService.class);
		final ConnectivityManager network = (ConnectivityManager) cache.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo online = network.getActiveNetworkInfo();
		// A null active network makes the device look offline to the cache service. The original
		// value is restored after the check.
		shadowOf(network).setActiveNetworkInfo(null);
		episode.get().findViewById(R.id.play).performClick();
		host.run();
		assertEquals(cache.getString(R.string.error_unable_to_start_download), ShadowToast.getTextOfLatestToast());
		// With no download started, the cache service posted no foreground notification.
		assertNull(shadowOf(cache).getLastForegroundNotification());
		shadowOf(network).setActiveNetworkInfo(online);

		// Play downloads; a download under way can be cancelled.
		final String url = Podcast20893_PlaylistManager.getPlaylist().getItem(1).url;
		// The next request is held halfway, so the download stays in DOWNLOADING long enough to be
		// cancelled from the menu.
		holdNext.set(true);
		episode.get().findViewById(R.id.play).performClick();
		host.runUntil(() -> cache.getItemStatus(url) == CacheItem.Status.DOWNLOADING);
		chooseFromContextMenu(R.string.audio_context_menu_cancel_download);
		// The hold is released only after the cancel, so the cancel happens while bytes are still
		// being received.
		release.countDown();
		host.runUntil(() -> statusText(CacheItem.Status.CANCELLED).equals(status()));
		assertFalse(cache.hasFile(url));

		// holdNext was cleared by the held request, so this second download runs to the end.
		episode.get().findViewById(R.id.play).performClick();
		host.runUntil(() -> statusText(CacheItem.Status.DOWNLOADED).equals(status()));
		assertTrue(cache.hasFile(url));

		// Play again: from the downloaded file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		episode.get().findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.service(AudioService.class).isPlayingFromCache());
		assertEquals(statusText(CacheItem.Status.PLAYING), status());

		chooseFromContextMenu(R.string.audio_context_menu_stop);
		// Playback is stopped first, and then the downloaded file is deleted through the menu.
		chooseFromContextMenu(R.string.audio_context_menu_delete);
		host.runUntil(() -> !cache.hasFile(url));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.status_deleted), status());
	}
}
