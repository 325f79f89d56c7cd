/*
 * Checks the playlist manager service by sending it intents and waiting for the local broadcast
 * that answers each one. It also checks the playback service and the audio screen that rely on the
 * manager. A Robolectric shadow of Resources lets a test swap the track arrays for its own through
 * the static ARRAYS map. A loopback HTTP server serves a .pls and an .m3u list for expansion. The
 * first test saves, loads fresh, loads stale, loads a missing file and loads a broken file, in
 * that order. The second test expands remote lists and saves, and the third drives the whole path
 * from the audio screen.
 */
package com.ValraDex.Surah_Yasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistTest.TestArrays.class)
public class PlaylistTest {
	/**
	 * The tests join these prefixes to short names such as SAVE, LOAD, EXPAND, PLAYLIST_LOADED and
	 * STATUS. Each joined string must equal the one the manager uses, or its intents and
	 * broadcasts will not match.
	 */
	private static final String ACTION = "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.action.";
	private static final String BROADCAST = "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.ValraDex.Surah_Yasin.PlaylistManager.extra.";
	/**
	 * The manager keeps this file in the app's files directory. The first test deletes it and
	 * overwrites it there directly to make the NOT_FOUND and ERROR_LOADING cases.
	 */
	private static final String FILE = "Audio61510_playlist.json";

	/** Resource arrays a test puts in place of the app's, by id; the app's own arrays otherwise. */
	static final Map<Integer, String[]> ARRAYS = new HashMap<>();

	/**
	 * TrackInfoTest also installs this shadow. Both test classes share ARRAYS, so each clears it
	 * before use.
	 */
	@Implements(Resources.class)
	public static class TestArrays extends ShadowResources {
		@RealObject
		Resources resources;

		@Implementation
		protected String[] getStringArray(int id) {
			String[] values = ARRAYS.get(id);
			// The @Direct reflector calls the real Resources.getStringArray and skips this shadow.
			// Without it, an id with no entry in ARRAYS would land back here and recurse.
			return values != null ? values : reflector(ResourcesArrays.class, resources).getStringArray(id);
		}
	}

	@ForType(Resources.class)
	interface ResourcesArrays {
		@Direct
		String[] getStringArray(int id);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * The receiver records every matching broadcast in arrival order. send() clears the list, so
	 * an answer left over from an earlier step is never taken as the current one.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		ARRAYS.clear();
		// The current playlist lives in static state. Clearing it keeps a playlist set by an
		// earlier test from leaking into this one.
		Audio61510_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction(BROADCAST + name);
		// An intent filter matches only when it holds every category the intent carries. Adding
		// CATEGORY_DEFAULT lets broadcasts that carry that category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Port 0 lets the system pick a free port. base is built afterwards from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The .pls list has two entries, both with Length -1. Only the first has a title, which
		// lets the expansion test tell a title taken from the list from one taken from the array.
		serve("/live.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:1/stream\nTitle1=Live recitation\nLength1=-1\n"
				+ "File2=http://127.0.0.1:1/backup\nLength2=-1\n");
		// The first entry of the .m3u list is relative. It is expected to resolve against the
		// list's own address, so base + "/lists/parts.m3u" gives base + "/lists/part_2.mp3".
		serve("/lists/parts.m3u", "#EXTM3U\n#EXTINF:95,Part two\npart_2.mp3\n\n#EXTINF:120,Part three\nhttp://127.0.0.1:1/part_3.mp3\n");
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void serve(String path, final String body) {
		server.createContext(path, exchange -> {
			// The length sent is the byte count of the UTF-8 encoding, so the Content-Length stays
			// correct for any non-ASCII body.
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	/** Puts the given files in the audio screen's arrays, with titles, descriptions and types. */
	private void audioArrays(String[] files, String[] types) {
		// Titles and descriptions carry their index, such as "Entry 1" and "About 2". An assertion
		// can then tell which array row an expanded item took its text from.
		String[] titles = new String[files.length], descriptions = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "Entry " + i;
			descriptions[i] = "About " + i;
		}
		ARRAYS.put(R.array.Audio61510_track_files, files);
		ARRAYS.put(R.array.Audio61510_track_titles, titles);
		ARRAYS.put(R.array.Audio61510_track_descriptions, descriptions);
		ARRAYS.put(R.array.Audio61510_track_types, types);
	}

	private Intent managerIntent(String action) {
		return new Intent(ACTION + action, null, app, Audio61510_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE);
	}

	private Intent expandIntent() {
		return managerIntent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio61510_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio61510_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio61510_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio61510_track_types);
	}

	/** Starts the manager with the intent and returns the broadcast that answers it. */
	private Intent send(Intent intent, String answer) {
		broadcasts.clear();
		app.startService(intent);
		// The wait ends only when a broadcast with the expected action has arrived. The next line
		// can then take the first such broadcast without finding none.
		host.runUntil(() -> broadcasts.stream().anyMatch(b -> (BROADCAST + answer).equals(b.getAction())));
		return broadcasts.stream().filter(b -> (BROADCAST + answer).equals(b.getAction())).findFirst().get();
	}

	private static Playlist resourcePlaylist(int size) {
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < size; i++)
			items.add(new AudioItem("track_" + i + ".wav", "Track " + i, null, AudioItem.Type.FILE));
		// The id has the form folder/name. The first test expects the loaded playlist's folder to
		// be "Audio61510", the part before the slash.
		return new Playlist("Audio61510/playlist_0", items);
	}

	private static List<String> urls(Playlist playlist) {
		List<String> urls = new ArrayList<>();
		for (AudioItem item : playlist.items)
			urls.add(item.url);
		return urls;
	}

	@Test
	public void managerSavesPlaylistAndLoadsItBackWhileFresh() throws Exception {
		Playlist saved = resourcePlaylist(3);
		// A duration set only in memory must survive the save and reload. This shows that the file
		// stores it as well as the URLs and titles.
		saved.items.get(1).duration = 42;
		Audio61510_PlaylistManager.setCurrentPlaylist(saved);
		send(managerIntent("SAVE"), "PLAYLIST_SAVED");
		assertEquals(LoadStatus.SAVED, Audio61510_PlaylistManager.readStatus(app));
		Audio61510_PlaylistManager.setCurrentPlaylist(null);

		// The limit of 86400000 ms is one day, so a file written moments ago counts as fresh and
		// the load succeeds.
		Intent loaded = send(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), "PLAYLIST_LOADED");
		assertEquals("Audio61510/playlist_0", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Audio61510_PlaylistManager.getCurrentPlaylist();
		assertEquals(urls(saved), urls(playlist));
		assertEquals("Track 1", playlist.getItem(1).title);
		assertEquals(42, playlist.getItem(1).duration);
		assertEquals("Audio61510", playlist.folder);
		assertEquals(LoadStatus.FRESH, Audio61510_PlaylistManager.readStatus(app));

		// The 5 ms sleep makes the file certainly older than the 1 ms limit of the next LOAD, so
		// that load answers STALE rather than loading.
		Thread.sleep(5);
		Intent stale = send(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED");
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		// The assertion on delete() also proves that SAVE wrote the file under FILE in the files
		// directory.
		assertTrue(new File(app.getFilesDir(), FILE).delete());
		Intent missing = send(managerIntent("LOAD"), "PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		// A file that is no playlist fails the load, which is then over.
		Files.write(new File(app.getFilesDir(), FILE).toPath(), "no playlist".getBytes("UTF-8"));
		Intent broken = send(managerIntent("LOAD"), "PLAYLIST_NOT_LOADED");
		assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
		// After a failed load the manager must not report itself as still loading.
		assertFalse(Audio61510_PlaylistManager.isLoading(app));
	}

	@Test
	public void managerExpandsRemoteListsIntoTheirTracksAndSaves() {
		audioArrays(new String[]{"yasin_part_1.wav", base + "/live.pls", base + "/lists/parts.m3u"},
				new String[]{"audio/x-wav", "audio/x-scpls", "audio/x-mpegurl"});
		// An empty playlist with the same id stands as current before expansion, so the EXPANDED
		// answer can be checked against that id.
		Audio61510_PlaylistManager.setCurrentPlaylist(resourcePlaylist(0));
		// The playback service asks for this playlist, which has no saved file yet, and waits.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		AudioService service = host.service(AudioService.class);
		// The playback service is given a pending LOAD intent. Because no file is saved yet, the
		// manager answers PLAYLIST_NOT_LOADED, and the service is expected to take the playlist
		// once it is expanded.
		send(new Intent("com.ValraDex.Surah_Yasin.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("com.ValraDex.Surah_Yasin.extra.PLAYLIST_ID", "Audio61510/playlist_0")
				.putExtra("com.ValraDex.Surah_Yasin.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Audio61510_PlaylistManager.createLoadIntent(app, FILE), 0)), "PLAYLIST_NOT_LOADED");
		Intent expanded = send(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_EXPANDED");
		assertEquals("Audio61510/playlist_0", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));

		Playlist playlist = Audio61510_PlaylistManager.getCurrentPlaylist();
		// Expanding three array rows gives five items. The wav stays as it is, the .pls gives its
		// two streams, and the .m3u gives its two parts, one resolved relative to the list and one
		// absolute.
		assertEquals(Arrays.asList("yasin_part_1.wav", "http://127.0.0.1:1/stream", "http://127.0.0.1:1/backup",
				base + "/lists/part_2.mp3", "http://127.0.0.1:1/part_3.mp3"), urls(playlist));
		AudioItem live = playlist.getItem(1), part = playlist.getItem(3);
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(live.isLiveStream());
		assertEquals("Live recitation", live.title);
		// The backup stream has no title in the .pls, so it takes the title of the array row it
		// came from, which is row 1.
		assertEquals("Entry 1", playlist.getItem(2).title);
		assertFalse(part.isLiveStream());
		assertEquals("Part two", part.title);
		assertEquals(95, part.duration);
		assertEquals("About 2", part.description);
		// The playback service that waited now holds the same URLs, so the expanded playlist
		// reached it.
		assertEquals(urls(playlist), urls(service.getPlaylist()));

		// Saving after expansion finishes after the EXPANDED broadcast, so the test waits for the
		// SAVED status before checking for the file.
		host.runUntil(() -> Audio61510_PlaylistManager.readStatus(app) == LoadStatus.SAVED);
		assertTrue(new File(app.getFilesDir(), FILE).exists());

		// A list the server does not have fails the expansion.
		audioArrays(new String[]{base + "/gone.m3u"}, new String[]{"audio/mpeg"});
		Intent error = send(expandIntent(), "ERROR");
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void audioScreenWithExpandableArraysGetsItsListThroughTheManager() {
		// The .pls row is typed audio/mpeg here, yet it still expands.
		audioArrays(new String[]{"yasin_part_1.wav", base + "/live.pls"}, new String[]{"audio/x-wav", "audio/mpeg"});
		host.bindable(AudioService.class, "com.ValraDex.Surah_Yasin.audio.action.START",
				"com.ValraDex.Surah_Yasin.audio.action.PLAY");
		ActivityController<Audio61510> screen = Robolectric.buildActivity(Audio61510.class,
				new Intent(app, Audio61510.class)).setup();
		// No saved playlist: LOAD is answered NOT_FOUND, the screen asks for EXPAND, which saves.
		host.runUntil(() -> Audio61510_PlaylistManager.readStatus(app) == LoadStatus.SAVED);
		host.run();
		RecyclerView list = screen.get().findViewById(R.id.recycler);
		// Three rows appear because the wav stays as one item and the .pls row becomes its two
		// streams. Item 2 is the backup stream, whose Length -1 makes it live.
		assertEquals(3, list.getAdapter().getItemCount());
		assertTrue(Audio61510_PlaylistManager.getCurrentPlaylist().getItem(2).isLiveStream());
		assertTrue(new File(app.getFilesDir(), FILE).exists());
		// The screen is taken through its whole lifecycle so that it unbinds from the playback
		// service before the next test.
		screen.pause().stop().destroy();
	}
}
