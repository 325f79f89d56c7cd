/*
 * Runs on the single worker thread of IntentService, so queued requests are handled one after
 * another, while onStartCommand runs on the main thread before each intent is queued. The two
 * threads share cancelTimes, so a cancel can reach a download already running. Each request is
 * checked for a cancel before it starts and again after every read. Any result other than
 * DOWNLOADED deletes the target file. Each broadcast copies the request's extras, so receivers can
 * tell which download it concerns.
 */
package com.ValraDex.Surah_Yasin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER and
 * refusing an answer whose type starts with one of UNACCEPTABLE_MIME_TYPES. It broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR, each
 * with the request's extras. The CANCEL action stops the downloads of its FROM_URI requested
 * before it.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel intent carries FROM_URI and an optional TIMESTAMP. It is queued like any request
     * but is acted on only in onStartCommand.
     */
    private static final String CANCEL = "com.ValraDex.Surah_Yasin.FileDownloader.action.CANCEL";

    /**
     * Cancel times by URL; a request whose TIMESTAMP is not later is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted here, as the download it stops may be running on the worker thread.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // Without a TIMESTAMP the cancel takes the current time. A later cancel for the same
            // URL replaces the earlier one.
            cancelTimes.put(intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI"),
                    intent.getLongExtra("com.ValraDex.Surah_Yasin.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request stamped 1000 is cancelled by a cancel stamped 1000 or later, but not by one
     * stamped 999, so a download asked for after the cancel still runs.
     */
    private boolean isCancelled(String url, long timestamp) {
        Long time = cancelTimes.get(url);
        return time != null && time >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (CANCEL.equals(request.getAction()))
            return;
        String url = request.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
        // A request without a TIMESTAMP counts as 0, so any cancel recorded for its URL stops it.
        long timestamp = request.getLongExtra("com.ValraDex.Surah_Yasin.extra.TIMESTAMP", 0);
        File file = new File(request.getStringExtra("com.ValraDex.Surah_Yasin.extra.TO_PATH"));
        String result = "DOWNLOADED";
        String message = null;
        if (isCancelled(url, timestamp)) {
            result = "CANCELLED";
        } else {
            broadcast("DOWNLOADING", request);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra("com.ValraDex.Surah_Yasin.extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                // A status outside 200 to 299 becomes an IOException, so it ends as ERROR with a
                // message such as "404 Not Found".
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300)
                    throw new IOException(code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra("com.ValraDex.Surah_Yasin.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    for (String mime : refused) {
                        // Only the content type is lowercased, so refused entries match only when
                        // written in lowercase. For example, "text/html; charset=UTF-8" is refused
                        // by "text/html".
                        if (type.toLowerCase(Locale.US).startsWith(mime))
                            throw new IOException(getString(R.string.unacceptable_content_type, type));
                    }
                }
                // getContentLength gives -1 when the length is unknown, so total becomes 0.
                long total = Math.max(connection.getContentLength(), 0);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long reported = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // A cancel is checked before the chunk is written, so the bytes read last
                        // are dropped and the partial file is deleted further down.
                        if (isCancelled(url, timestamp)) {
                            result = "CANCELLED";
                            break;
                        }
                        out.write(buffer, 0, count);
                        bytes += count;
                        // Progress goes out for every hundredth of the total (64 KB at least),
                        // and at the end.
                        if (bytes - reported >= Math.max(total / 100, 65536) || bytes == total) {
                            reported = bytes;
                            Intent progress = new Intent(request);
                            progress.putExtra("com.ValraDex.Surah_Yasin.extra.PROGRESS_BYTES", bytes);
                            progress.putExtra("com.ValraDex.Surah_Yasin.extra.TOTAL_BYTES", total);
                            broadcast("PROGRESS", progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } catch (IOException e) {
                result = "ERROR";
                message = e.getMessage();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            // Removes the partial or empty file left by a cancel or an error.
            if (!"DOWNLOADED".equals(result))
                file.delete();
        }
        // The message rides on the request itself, so the result broadcast carries it in
        // ERROR_MESSAGE.
        if (message != null)
            request.putExtra("com.ValraDex.Surah_Yasin.extra.ERROR_MESSAGE", message);
        broadcast(result, request);
    }

    private void broadcast(String result, Intent extras) {
        // The action ends with the result name, for example "...broadcast.PROGRESS", so each
        // receiver filters by the results it wants.
        Intent intent = new Intent("com.ValraDex.Surah_Yasin.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
