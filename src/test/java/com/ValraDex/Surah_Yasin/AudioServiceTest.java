/*
 * Each test opens the launcher screen through an AndroidHost, which binds AudioService and hands
 * it the intents the screen starts. It then drives the screen with taps and clock advances, and
 * checks both the service and the views. Every action is followed by host.run(), because the
 * screen reaches the service through started intents and main-looper messages, which take effect
 * only when the host runs them. setUp fills the fields through openScreen. The restart test calls
 * openScreen again, which gives a new host, screen and service.
 */
package com.ValraDex.Surah_Yasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/**
 * Playback on the launcher screen as a user drives it, with Robolectric's MediaPlayer as the
 * device's player: every track lasts TRACK_MS and is ready at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * One track lasts 10 s, so play(TRACK_MS) runs the clock over a whole track and its
	 * completion. The seek bar's maximum must equal it.
	 */
	private static final int TRACK_MS = 10000;
	/**
	 * Row n of the list plays FILES[n], as the tests assert. The shuffle test's one-in-three
	 * reckoning rests on there being three tracks.
	 */
	private static final String[] FILES = { "yasin_part_1.wav", "yasin_part_2.wav", "yasin_part_3.wav" };

	private AndroidHost host;
	private ActivityController<Audio61510> controller;
	private Audio61510 screen;
	private AudioService service;

	@Before
	public void setUp() {
		// Every data source gets a 10 s duration and a preparation delay of 0, so a track is
		// prepared as soon as it is asked for.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
			}
		});
		openScreen();
	}

	/** Starts the launcher screen the way Android does, with the audio service it binds to. */
	private void openScreen() {
		// A new host clears LocalBroadcastManager's instance, so a destroyed screen's receivers no
		// longer get broadcasts. Its empty controller map also means host.service creates a new
		// AudioService.
		host = new AndroidHost();
		// Registering both actions lets a bindService intent with START or PLAY reach the one
		// binder.
		host.bindable(AudioService.class, "com.ValraDex.Surah_Yasin.audio.action.START",
				"com.ValraDex.Surah_Yasin.audio.action.PLAY");
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), Audio61510.class);
		// setup() takes the activity through create, start and resume. The following host.run()
		// delivers the start intents the screen sent meanwhile.
		controller = Robolectric.buildActivity(Audio61510.class, launcher).setup();
		screen = controller.get();
		host.run();
		// This is the instance bindable created, so it is the one the screen is bound to.
		service = host.service(AudioService.class);
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private View row(int position) {
		final RecyclerView list = screen.findViewById(R.id.recycler);
		// RecyclerView makes view holders only in layout. Without measure and layout,
		// findViewHolderForAdapterPosition returns null and the next line fails.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void tapRow(int position) {
		row(position).performClick();
		host.run();
	}

	private void play(long millis) {
		// Advancing the main looper's clock runs the messages posted for that span. That is how
		// playback position and track completion move forward under ShadowMediaPlayer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run();
	}

	/** Whether the row has the colour of the current track. */
	private boolean marked(int position) {
		// The cast fails unless the row's background is a ColorDrawable.
		return ((ColorDrawable) row(position).getBackground()).getColor()
				== screen.getResources().getColor(R.color.current_row);
	}

	private String playing() {
		return service.getCurrentItem().url;
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void aTappedRowPlaysAndTheButtonsPauseResumeAndStopIt() {
		// Nothing played yet: no row is marked, and Share tells of the app
		assertFalse(marked(0));
		// Runs the menu item as if tapped; the share intent is recorded rather than resolved.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to " + screen.getString(R.string.app_name),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		tapRow(1);
		assertTrue(service.isPlaying());
		assertEquals(FILES[1], playing());
		assertTrue(marked(1));
		assertFalse(marked(0));
		assertEquals("Surah Yasin, verses 28-50", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));

		// Three seconds played before the pause is why the resume check below expects a position
		// of at least 3000.
		play(3000);
		tap(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		// The time blinks while paused
		play(Blinker.BEAT);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		play(Blinker.BEAT);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		// Play goes on from where the track was paused
		tap(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(FILES[1], playing());
		assertTrue(service.getCurrentPosition() >= 3000);
		assertEquals(View.VISIBLE, visibility(R.id.pause));

		// Stop is in the toolbar's menu
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(service.isStopped());
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void aPauseWhileTheTrackIsPreparedLeavesItPaused() {
		// Preparation now takes 2000 ms, so right after the tap the service is still Preparing.
		// play(2000) lets preparation end, and the pause given during it must still hold.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 2000));
		tapRow(0);
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		tap(R.id.pause);
		play(2000);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));

		// The next track starts by itself again
		tap(R.id.next);
		// The next track takes 2000 ms to prepare as well.
		play(2000);
		assertTrue(service.isPlaying());
	}

	@Test
	public void nextAndPreviousMoveThroughTheListInShuffleOrderWhenShuffleIsOn() {
		tapRow(0);
		tap(R.id.next);
		assertEquals(FILES[1], playing());
		tap(R.id.prev);
		assertEquals(FILES[0], playing());

		// Shuffle on, until the shuffled order has a track after the first one other than the second;
		// one in three orders has, so 50 shuffles without one mean the shuffle is broken
		tap(R.id.indicator_shuffle);
		List<Integer> order = service.getPlaylist().shuffleOrder;
		// shuffleOrder holds list indices. The loop goes on while track 0 is last (no track after
		// it) or is followed by track 1. Two taps turn shuffle off and on to draw a new order. For
		// example, [2,0,1] loops again, while [0,2,1] stops, and next must then play FILES[2].
		for (int shuffles = 1; order.indexOf(0) == 2 || order.get(order.indexOf(0) + 1) == 1; shuffles++) {
			assertTrue("no shuffled order in " + shuffles + " shuffles puts another track after the first", shuffles < 50);
			tap(R.id.indicator_shuffle);
			tap(R.id.indicator_shuffle);
			order = service.getPlaylist().shuffleOrder;
		}
		tap(R.id.next);
		assertTrue(service.isPlaying());
		assertEquals(FILES[order.get(order.indexOf(0) + 1)], playing());
		tap(R.id.prev);
		assertEquals(FILES[0], playing());
	}

	@Test
	public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
		// Repeat off: the next track, and nothing after the last
		tapRow(0);
		// Track 0 completes; with repeat off, track 1 follows.
		play(TRACK_MS);
		assertTrue(service.isPlaying());
		assertEquals(FILES[1], playing());
		// The list marks the track playing now
		assertTrue(marked(1));
		assertFalse(marked(0));
		tapRow(2);
		play(TRACK_MS);
		// Completion of the last track with repeat off leaves the service stopped.
		assertTrue(service.isStopped());

		// Repeat one track: the same track again
		tap(R.id.indicator_repeat);
		tapRow(1);
		play(TRACK_MS);
		assertTrue(service.isPlaying());
		assertEquals(FILES[1], playing());

		// Repeat all tracks: the first after the last
		tap(R.id.indicator_repeat);
		tapRow(2);
		play(TRACK_MS);
		assertTrue(service.isPlaying());
		assertEquals(FILES[0], playing());
	}

	@Test
	public void draggingTheSeekBarSeeksTheTrack() {
		tapRow(0);
		final SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(TRACK_MS, seekBar.getMax());
		// Calls the listener directly with fromUser true, as a drag would. 7000 ms shows as
		// "0:07".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		host.run();
		assertEquals(7000, service.getCurrentPosition());
		assertEquals("0:07", text(R.id.time_current));
	}

	@Test
	public void failedTracksAreSkippedUntilEachTrackOfTheListHasFailed() {
		// The one-element array lets the listener hand out the most recently created player's
		// shadow; each error below goes to that player.
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(android.media.MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
				player[0] = shadow;
			}
		});
		tapRow(0);
		// Track 0 fails, so the service moves on to track 1.
		player[0].invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		host.run();
		assertTrue(service.isPlaying());
		assertEquals(FILES[1], playing());

		// Tracks 1 and 2 fail in turn, so each of the three tracks has now failed. The service
		// stops, and the title names the last track that failed.
		player[0].invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		player[0].invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		host.run();
		assertTrue(service.isStopped());
		assertEquals("Unable to play Surah Yasin, verses 51-83", text(R.id.track_title));

		// A new start counts afresh
		tapRow(0);
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffleAndRepeatSurviveARestartOfTheScreen() {
		tap(R.id.indicator_shuffle);
		tap(R.id.indicator_repeat);
		// Two taps of repeat go from off to one track to all tracks, the order the repeat test
		// follows.
		tap(R.id.indicator_repeat);
		// The screen is torn down, and openScreen builds a new host and thus a new service. The
		// modes must therefore come back from state that outlasts both.
		controller.pause().stop().destroy();

		openScreen();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}
}
