package com.ValraDex.Surah_Yasin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Episode downloads through AudioCacheService, started and bound as the episode screen does it,
 * from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String P = "com.ValraDex.Surah_Yasin.";
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void serve() throws IOException {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            OutputStream out = exchange.getResponseBody();
            try {
                if (path.equals("/page.mp3")) {
                    byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, page.length);
                    out.write(page);
                } else if (path.equals("/slow.mp3")) {
                    // 1 MB in 8 KB pieces, 50 ms apart: runs far longer than any test waits
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, 1 << 20);
                    for (int i = 0; i < 128; i++) {
                        out.write(new byte[8192]);
                        out.flush();
                        Thread.sleep(50);
                    }
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    out.write(AUDIO);
                }
                out.close();
            } catch (IOException | InterruptedException e) {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The maps are static, so they would outlive a test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast20893_cache.dat", null);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts and binds the service as Podcast20893_Episode.onStart does, and listens to it. */
    private void bind() {
        String start = P + "AudioCache.action.START";
        host.bindable(AudioCacheService.class, start);
        Intent intent = new Intent(start, null, app, AudioCacheService.class);
        app.startService(intent);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
                service.selectFile("audio_cache.dat");
                service.loadAndMerge("Podcast20893_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.ERROR"})
            filter.addAction(P + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        host.run();
    }

    /** The last broadcast of the action received, or null. */
    private Intent last(String action) {
        Intent result = null;
        for (Intent intent : received)
            if (intent.getAction().equals(P + action))
                result = intent;
        return result;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : received)
            if (intent.getAction().equals(P + action))
                count++;
        return count;
    }

    @Test
    public void downloadsWithProgressAutoplaysSavesAndFindsTheEntryAfterAFreshLoad() throws IOException {
        bind();
        String url = url("/episode.mp3");
        PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent(app, Podcast20893_Episode.class), 0);

        assertTrue(service.downloadAudioFull(url, false, true, autoplay));
        host.runUntil(() -> last("AudioCache.broadcast.SAVED") != null);

        assertEquals(CacheItem.Status.DOWNLOADED, service.getItemStatus(url));
        File file = new File(service.getFilePath(url));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        assertEquals(AUDIO.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(Podcast20893_Episode.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // a new service instance, with nothing in memory, reads the saved index
        service.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectFile("audio_cache.dat");
        host.runUntil(() -> fresh.hasFile(url));
        assertEquals(file.getPath(), fresh.getFilePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItemStatus(url));
        fresh.onDestroy();
    }

    @Test
    public void secondDownloadAnswersAlreadyInCacheAndDeleteRemovesTheFile() {
        bind();
        String url = url("/episode.mp3");
        service.downloadAudio(url, false);
        host.runUntil(() -> service.hasFile(url));
        String path = service.getFilePath(url);

        assertTrue(service.downloadAudio(url, false));
        host.run();
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, count("FileDownloader.broadcast.DOWNLOADING"));

        assertTrue(service.deleteCacheFile(url));
        host.runUntil(() -> last("AudioCache.broadcast.DELETED") != null);
        assertEquals(url, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(url));
    }

    @Test
    public void cancelStopsARunningDownload() {
        bind();
        String url = url("/slow.mp3");
        service.downloadAudio(url, false);
        host.runUntil(() -> last("FileDownloader.broadcast.PROGRESS") != null);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItemStatus(url));

        service.cancelDownload(url);
        host.runUntil(() -> service.getItemStatus(url) == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNull(last("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void htmlAnswerIsRefused() {
        bind();
        String url = url("/page.mp3");
        assertTrue(service.downloadAudio(url, false));
        host.runUntil(() -> service.getItemStatus(url) == CacheItem.Status.ERROR);
        assertTrue(last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.hasFile(url));
    }

    @Test
    public void podcastIndexIsMergedIntoTheGlobalOneAndItsFileDeleted() throws IOException {
        String url = url("/episode.mp3");
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        old.setProgressAndStatus(url, 5000, CacheItem.Status.PAUSED);
        old.write(app.getFileStreamPath("Podcast20893_cache.dat"));

        bind();
        host.runUntil(() -> !app.getFileStreamPath("Podcast20893_cache.dat").exists());
        assertEquals(5000, service.getProgress(url));
        assertEquals(CacheItem.Status.PAUSED, service.getItemStatus(url));
    }
}
