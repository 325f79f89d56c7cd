/*
 * Checks the launcher screen's row context menu: track info, setting a ringtone, notification or
 * alarm sound, and sharing. Before the screen is built, the PlaylistTest.TestArrays shadow puts a
 * live stream row ahead of the app's own rows, so row 0 is the stream and rows 1 and 2 are the
 * app's first two tracks. A loopback HTTP server answers the stream's status page with one
 * comma-separated line, which the info dialog turns into server details. pick() opens a row's
 * menu, and the helpers that follow wait for the dialog or sound each action produces.
 */
package com.ValraDex.Surah_Yasin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Track info, ringtone and share from the row context menu of the launcher screen, whose arrays
 * hold a live stream of a Shoutcast server on the loopback address before the app's tracks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistTest.TestArrays.class)
public class TrackInfoTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();
	private Audio61510 activity;
	private HttpServer server;
	/**
	 * live holds the stream URL, which shares its host and port with the status page at /7.html.
	 * The share test also uses it to check the shared text.
	 */
	private String live;

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// The first six fields feed the status lines checked in the live stream test. 12 and 9
			// become the listeners and unique listeners, 30 the peak, 100 the maximum and 128 the
			// bitrate. Everything after the sixth comma is kept whole as the song title, so "Song
			// A, Part 2" keeps its comma.
			final byte[] body = "<html><body>12,1,30,100,9,128,Song A, Part 2</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		live = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		// ARRAYS is cleared first so that withLiveStream reads the app's real arrays, not rows
		// left by another test.
		PlaylistTest.ARRAYS.clear();
		withLiveStream(R.array.Audio61510_track_files, live);
		withLiveStream(R.array.Audio61510_track_titles, "Station");
		withLiveStream(R.array.Audio61510_track_descriptions, "A live station.");
		// The four arrays must stay the same length and in step. Each gets its one new value at
		// index 0.
		withLiveStream(R.array.Audio61510_track_types, "LIVE_STREAM");

		host.bindable(AudioService.class, "com.ValraDex.Surah_Yasin.audio.action.START");
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, Audio61510.class.getName());
		activity = Robolectric.buildActivity(Audio61510.class, launcher).setup().get();
		host.run();
	}

	@After
	public void stop() {
		PlaylistTest.ARRAYS.clear();
		// server is null when a test has already stopped it, so it is not stopped twice.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Puts the live stream's value before the app's own in that array. */
	private void withLiveStream(int array, String value) {
		// Reading through getResources goes through the shadow, which returns the real array only
		// while ARRAYS has no entry for that id.
		final List<String> values = new ArrayList<>(Arrays.asList(app.getResources().getStringArray(array)));
		values.add(0, value);
		PlaylistTest.ARRAYS.put(array, values.toArray(new String[0]));
	}

	/** Long-presses the row and picks the context-menu entry with that text. */
	private void pick(int position, int text) {
		final RecyclerView list = activity.findViewById(R.id.recycler);
		// The RecyclerView creates view holders only once it is measured and laid out. Without
		// this, findViewHolderForAdapterPosition returns null for every row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		final View row = list.findViewHolderForAdapterPosition(position).itemView;
		assertTrue(row.performLongClick());
		// The row's context menu appears as a framework AlertDialog whose list holds MenuItem
		// objects, matched here by title.
		final ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (((MenuItem) menu.getItemAtPosition(i)).getTitle().toString().equals(activity.getString(text))) {
				menu.performItemClick(null, i, i);
				host.run();
				return;
			}
		}
		throw new AssertionError("no menu entry " + activity.getString(text));
	}

	/** Waits for the track info dialog and gives the text of that field, or null if hidden. */
	private String info(int field) {
		// The info dialog is a support AlertDialog, and it may show only after background work.
		// Waiting until it is showing keeps the earlier context menu dialog from being read by
		// mistake.
		host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		final TextView view = ShadowDialog.getLatestDialog().findViewById(field);
		// A hidden field gives null, so a test can assert that a field with no value is not shown
		// at all.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception {
		// The retriever knows the asset by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		final String source = "asset@" + app.getAssets().openFd("Audio61510/yasin_part_1.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ya Sin");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

		pick(1, R.string.audio_context_menu_track_info);

		assertEquals("Ya Sin", info(R.id.title_text));
		assertEquals("Reciter", info(R.id.artist_text));
		// No album tag was added, so the album field is hidden.
		assertNull(info(R.id.album_text));
		assertEquals("2001", info(R.id.year_text));
		assertNull(info(R.id.shoutcast_text));
		// With tags present, the description still comes from the track descriptions array.
		assertEquals("The first part of Surah Yasin.", info(R.id.description_text));
	}

	@Test
	public void liveStreamInfoShowsTheServerStatus() {
		pick(0, R.string.audio_context_menu_track_info);

		final String nl = System.getProperty("line.separator");
		// The title field joins the row title and the song title from the status page with a blank
		// line between them.
		assertEquals("Station" + nl + nl + "Song A, Part 2", info(R.id.title_text));
		assertEquals("Server is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
				+ "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
		assertNull(info(R.id.artist_text));
	}

	@Test
	public void liveStreamInfoIsPlainWhenTheServerIsDown() {
		// With the server stopped, fetching the status page fails. The dialog then shows only the
		// array's title and description.
		server.stop(0);
		// Nulling server tells the @After method not to stop it again.
		server = null;

		pick(0, R.string.audio_context_menu_track_info);

		assertEquals("Station", info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
		assertEquals("A live station.", info(R.id.description_text));
	}

	/** Waits for the default sound of that type and checks it is the asset, stored as that kind of sound. */
	private void assertSound(int type, String kind, String folder, String asset) throws Exception {
		// Setting the sound finishes after the menu click returns, so the wait ends only once a
		// default URI exists.
		host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
		final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor row = app.getContentResolver().query(sound, new String[] {kind, "relative_path"}, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The kind column, such as is_ringtone, must be 1. relative_path must start with the
			// folder for that kind, so the sound is stored where that kind belongs.
			assertEquals(1, row.getInt(0));
			assertTrue(row.getString(1).startsWith(folder));
		}
		try (InputStream copy = app.getContentResolver().openInputStream(sound);
				InputStream original = app.getAssets().open("Audio61510/" + asset)) {
			// Byte-for-byte equality shows the stored sound is a full copy of the asset, not a
			// reference or a partial write.
			assertArrayEquals(original.readAllBytes(), copy.readAllBytes());
		}
	}

	@Test
	public void soundIsSetAfterThePermissionStepsAndLiveStreamIsRefused() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// MODE_ERRORED makes the app unable to write system settings. This forces the explain
		// dialog and the trip to the settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		final ShadowActivity screen = shadowOf(activity);

		// The user is asked to let the app change system settings, and is sent to that screen.
		pick(1, R.string.audio_context_menu_ringtone);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.run();
		final ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The settings intent names this app's package, so the system screen opens on this app's
		// permission.
		assertEquals(Uri.parse("package:com.ValraDex.Surah_Yasin"), settings.intent.getData());

		// Allowed there; back on the screen, the storage permission is asked for.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// Returning from settings with the permission allowed moves on to the storage permission
		// request. No sound is set at that point yet.
		screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
		final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertArrayEquals(storage, screen.getLastRequestedPermission().requestedPermissions);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		shadowOf(app).grantPermissions(storage);
		// Robolectric does not deliver the permission result itself, so the test calls
		// onRequestPermissionsResult with the request code the screen used.
		activity.onRequestPermissionsResult(screen.getLastRequestedPermission().requestCode, storage,
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertSound(RingtoneManager.TYPE_RINGTONE, "is_ringtone", "Ringtones", "yasin_part_1.wav");

		// With both permissions held, the sound is set at once.
		pick(2, R.string.audio_context_menu_notification_sound);
		assertSound(RingtoneManager.TYPE_NOTIFICATION, "is_notification", "Notifications", "yasin_part_2.wav");

		pick(0, R.string.audio_context_menu_alarm_sound);
		// A live stream has no file to copy, so it is refused with a toast and no alarm sound is
		// set.
		assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void shareSendsTheTrackText() {
		pick(1, R.string.audio_context_menu_share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		// Row 1's share text is built from the track's own text, not from the row title "Entry"
		// style used elsewhere.
		assertEquals("Listening to Surah Yasin, verses 1-27", sent.getStringExtra(Intent.EXTRA_TEXT));

		// The toolbar's share sends what is playing: the live stream, with its address.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new ShadowMediaPlayer.MediaInfo(60000, 0));
		((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run();
		shadowOf(activity).clickMenuItem(R.id.share);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// For a live stream the shared text carries the stream's address after its title.
		assertEquals("Listening to Station " + live, sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
