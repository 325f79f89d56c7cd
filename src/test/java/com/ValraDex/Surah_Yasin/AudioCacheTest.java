package com.ValraDex.Surah_Yasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The paths of AudioCacheService that the podcast screens' tests do not take, with the service
 * started and bound by the episode screen and asked through its own intents: a download answered
 * with a web page, and the podcast's index merged into the global one.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String P = "com.ValraDex.Surah_Yasin.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // The maps are static, so they would outlive a test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast20893_cache.dat", null);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Opens the episode screen, which starts and binds the cache service, and gives that service. */
    private AudioCacheService openEpisode() {
        host.bindable(AudioService.class, P + "audio.action.START");
        host.bindable(AudioCacheService.class, P + "AudioCache.action.START");
        Robolectric.buildActivity(Podcast20893_Episode.class,
                new Intent(app, Podcast20893_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
        host.run();
        return host.service(AudioCacheService.class);
    }

    @Test
    public void htmlAnswerIsRefused() {
        AudioCacheService service = openEpisode();
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);

        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.mp3";
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        host.runUntil(() -> service.getItemStatus(url) == CacheItem.Status.ERROR);
        // The global index not found on disk is reported too, as an error without a message.
        assertTrue(errors.toString(), errors.stream().anyMatch(error -> error.startsWith(url + " ") && error.contains("text/html")));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.hasFile(url));
    }

    @Test
    public void podcastIndexIsMergedIntoTheGlobalOneAndItsFileDeleted() throws IOException {
        // The podcast's own index as an earlier run left it: its first episode paused at 5 s.
        String url = app.getResources().getStringArray(R.array.Podcast20893_episode_files)[0];
        File index = app.getFileStreamPath("Podcast20893_cache.dat");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(index))) {
            out.writeInt(1);
            out.writeUTF(url);
            out.writeUTF("");
            out.writeUTF("PAUSED");
            out.writeInt(5000);
            out.writeBoolean(false);
        }

        AudioCacheService service = openEpisode();
        host.runUntil(() -> !index.exists());
        assertEquals(5000, service.getProgress(url));
        assertEquals(CacheItem.Status.PAUSED, service.getItemStatus(url));
    }
}
