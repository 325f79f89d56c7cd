/*
 * Keeps the download state of audio files in an in-memory map tied to a named cache file, and
 * drives separate services that download audio, save the map, load it and update other maps,
 * learning their results through local broadcasts. selectFile saves the map in use and swaps in
 * the map registered under the new name in a static registry, or starts a load for that name.
 * downloadAudioFull queues a download, raises a foreground count and records the URL as pending;
 * the downloader's replies update item status and release that slot, and the last release saves
 * pending changes and leaves the foreground. Each status change stamps a change time that is
 * compared with the start time reported by a finished save, so saveIfChanged writes only when
 * something moved since then. The in-flight saving and loading names keep a second save or load of
 * the same file from starting before the first one replies.
 */
package com.ValraDex.Surah_Yasin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager by delegating each per-URL query to the current AudioCacheMap. When no
 * map is set, as after onDestroy, it answers with a neutral value: -1, NONE, an empty string,
 * false or CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * These receivers are created and registered with localBroadcastManager in onCreate, and
     * unregistered and cleared in onDestroy. The null checks in onCreate keep a receiver from
     * being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by every instance in the process and keyed by cache file name, so a map outlives the
     * service that filled it. registerCache creates it lazily. A ConcurrentHashMap takes no null
     * values, which is why registerCache removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URLs whose download was started or seen beginning and has not yet been seen finishing. The
     * set is created on first add and reset to null whenever its last entry is removed, so
     * isPending checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Wired into each map that becomes current. A successful delete turns into a DELETED
     * broadcast; a failed one turns into an ERROR broadcast carrying a localized message that
     * includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This initializer runs before the statusListener field below is assigned, so the map starts
     * without a status listener and onCreate attaches one. The 1024 from getMaxCacheSize is passed
     * to each map built in this class.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * Empty means no cache file has been chosen yet. selectFile uses that to decide whether the
     * map in use should be handed to the first file's map for merging.
     */
    private String currentFileName = "";
    /**
     * savingFileName and loadingFileName name the save and the load in flight. startSaver and
     * loadCache refuse to start a second one for the same name, and the receivers clear these
     * names when the matching reply arrives.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * When non-empty, this names a load waiting for the current save to reply. The saver receiver
     * starts it on any of the three save outcomes.
     */
    private String pendingLoadFileName = "";

    /**
     * hasChanges compares these two. lastChangeTime is stamped on each status change and after
     * each load. lastSaveTime comes from the TIMESTAMP of a SAVED reply.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Never negative: each decrement that reaches zero or below resets it to 0 before the service
     * leaves the foreground.
     */
    private int foregroundCount;

    /**
     * When set, receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener listener;

    /**
     * The setters below write only to the current map, so once selectFile switches maps they no
     * longer touch the previous file's entries. With no map they do nothing.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null)
            cache.setProgressAndStatus(key, progress, status);
    }

    @Override
    public final int getProgress(String key) {
        // -1 signals that no map is current.
        return cache != null ? cache.getProgress(key) : -1;
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    @Override
    public final CacheItem.Status getItemStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheItem.Status.NONE;
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null)
            cache.setDownloaded(key, flag);
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Used as the size argument for every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }


    /**
     * With a service instance at hand, the save happens directly through saveIfChanged. Otherwise
     * the service is started with SAVE_CACHE and ONLY_IF_CHANGED set, which onStartCommand turns
     * into a save only when hasChanges is true. If this start creates a new instance, both times
     * are 0, so 0 > 0 is false and nothing is written.
     */
    static void startSaveCache(Context context, AudioCacheService service) {


        if (service != null) {

            service.saveIfChanged();

        } else {

            Intent intent = new Intent("com.ValraDex.Surah_Yasin.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.ValraDex.Surah_Yasin.extra.ONLY_IF_CHANGED", true);

            context.startService(intent);

        }
    }

    /**
     * Registers the map under currentFileName first, so a later getCache or a switch back to this
     * name finds it. startSaver registers it again before starting the saver.
     */
    private void saveCurrent() {
        // register the current map and save it
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Writes only when a status change is newer than the last confirmed save. saveCache and
     * saveCurrent write regardless.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Records in the private preferences file that a cache file is gone, under the key notfound_
     * followed by its name. While that flag is set, loadAndMerge skips the name through
     * isNotFound. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && (filename.length() > 0)) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for null or empty names and for names never marked, since the preference
     * defaults to false.
     */
    private static boolean isNotFound(Context context, String filename) {

        boolean result = false;

        if (filename != null && (filename.length() > 0)) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {

                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    private boolean hasChanges() {
        // Both values are wall-clock milliseconds. A change at 1000 and a confirmed save started at
        // 1200 give no pending changes, and a status change at 1300 makes this true again.
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Switches the service to the cache file for filename, and re-selecting the current name does
     * nothing. If a file was already current, its map is saved and the new file's map replaces it
     * without merging. If none was current, the map in use is passed to the new map's mergeFrom so
     * its entries carry over. An empty name is ignored, and a null name throws on length().
     */
    public final void selectFile(String filename) {

        if (filename.length() > 0) {

            if (cache != null) {
                // replace current cache with the file's cache if any
                if (filename.equals(currentFileName)) {
                    return;
                }

                if (currentFileName != null && currentFileName.length() > 0) {
                    // Saving has to come before switchCache, because switchCache replaces the
                    // cache and currentFileName values that saveCurrent reads.
                    saveCurrent();
                    switchCache(filename, false);
                } else {
                    // cache had no file
                    switchCache(filename, true);
                }
            } else {
                switchCache(filename, false);
            }
        }
    }


    /**
     * Either reuses the map registered under filename, or creates and registers a fresh one and
     * starts loading it through loadCache. A reused map gets both listeners reattached: onDestroy
     * clears them on the map that was current, but the static registry keeps that map.
     * currentFileName changes last, after cache.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        // replace current map
        AudioCacheMap existing = getCache(filename);
        if (existing == null) {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            // go get the cache from disk
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            existing.deleteListener = deleteListener;
            existing.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself.
            if (mergeCurrent && cache != null && existing != cache)
                existing.mergeFrom(cache);
            cache = existing;
        }

        currentFileName = filename;
    }

    /**
     * Starts AudioCacheLoader for filename unless a load of that same name is already in flight.
     * loadingFileName records the name until a loader reply clears it. Null or empty names do
     * nothing.
     */
    final void loadCache(String filename) {
        if (filename != null && (filename.length() > 0)) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ValraDex.Surah_Yasin.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                // reset pending load filename if it's what we're loading now
                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set, so its LOADED reply
     * goes down the merge-and-delete branch of AudioCacheLoaderReceiver. Names marked not found
     * and the current name are skipped, and a null name throws on length(). This request is not
     * recorded in loadingFileName, so repeated calls each start a load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename) && !filename.equals(currentFileName)) {
                // go get the cache from disk
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ValraDex.Surah_Yasin.extra.FILENAME", filename);
                intent.putExtra("com.ValraDex.Surah_Yasin.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Puts map under filename in the shared registry, or removes the entry when map is null. Null
     * or empty names change nothing.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && (filename.length() > 0)) {
            // Register in static map
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && (filename.length() > 0)) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    public final boolean hasFile(String url) {
        return cache != null && cache.hasFile(url);
    }

    public final String getFileName(String url) {
        return cache != null ? cache.getFileName(url) : "";
    }

    public final String getFilePath(String url) {
        return cache != null ? cache.getFilePath(url) : "";
    }

    public final CacheItem getCacheItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    public final boolean isDownloaded(String url) {
        return cache != null && cache.isDownloaded(url);
    }

    /**
     * Downloads without overwrite and without an autoplay intent.
     */
    public final boolean downloadAudio(String url, boolean autoPlay) {
        return downloadAudioFull(url, false, autoPlay, null);
    }

    /**
     * Returns true when a download for url is already pending, when one is queued now, or when the
     * file is already in the map and on disk. Returns false with nothing changed when there is no
     * map, when the URL is null or empty, or when the network is unavailable.
     */
    public final boolean downloadAudioFull(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;
        if (isPending(url))
            return true;
        if (cache != null && (url != null) && (url.length() > 0)) {
            // A new download is needed when overwrite is set, when the map has no file for the
            // URL, or when the recorded path no longer exists on disk.
            if (overwrite || !cache.hasFile(url) || !(new File(cache.getFilePath(url))).exists()) {
                if (NetworkUtils.isAvailable()) {
                    cache.setStatus(url, CacheItem.Status.QUEUED);
                    // ensure directory is there
                    (new File(cache.getDirectory())).mkdirs();
                    // setFileName must run before the getFilePath call below, because TO_PATH is
                    // built from the file name stored here.
                    String filename = cache.createFileName(url);
                    cache.setFileName(url, filename);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI", url);
                    intent.putExtra("com.ValraDex.Surah_Yasin.extra.TO_PATH", cache.getFilePath(url));
                    intent.putExtra("com.ValraDex.Surah_Yasin.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ValraDex.Surah_Yasin.extra.AUTOPLAY", autoPlay);
                    // Tags the request with the cache file that is current now. The downloader's
                    // replies carry this name back, and FileDownloaderReceiver uses it to tell
                    // whether the map has since been switched.
                    intent.putExtra("com.ValraDex.Surah_Yasin.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.ValraDex.Surah_Yasin.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.ValraDex.Surah_Yasin.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    intent.putExtra("com.ValraDex.Surah_Yasin.extra.OVERWRITE", false);
                    ArrayList<String> array = new ArrayList<>();
                    array.add("text/html");
                    intent.putStringArrayListExtra("com.ValraDex.Surah_Yasin.extra.UNACCEPTABLE_MIME_TYPES", array);
                    startService(intent);
                    // The notification starts with empty text; the first PROGRESS reply fills in
                    // the file name.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    addPendingDownload(url);
                    result = true;
                }
            } else {
                // audio is already in cache
                cache.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, cache.getFilePath(url));
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true as soon as the map has an entry for url, before the asynchronous delete
     * finishes; the outcome arrives later as a DELETED or ERROR broadcast. Returns false when
     * there is no map, the URL is empty or unknown, or NetworkUtils.isAvailable() is false. An
     * entry with an empty path returns true with nothing done.
     */
    public final boolean deleteCacheFile(String url) {
        boolean result = false;
        if (cache != null && (url != null) && (url.length() > 0) && NetworkUtils.isAvailable()) {
            if (cache.hasFile(url)) {
                result = true;
                final String path = cache.getFilePath(url);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {

                        // On success the entry is marked not downloaded and set back to READY
                        // before DELETED is broadcast, so listeners reading the map see the reset
                        // entry.
                        new FileDeleter(new FileDeleter.FileDeleteListener() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    cache.setDownloaded(url, false);
                                    cache.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // file is gone already, just reset the entry
                        cache.setDownloaded(url, false);
                        // Unlike the asynchronous branch, this case sends no DELETED broadcast.
                        cache.setStatus(url, CacheItem.Status.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * True only while url is in pendingDownloads; a null set or a null URL gives false.
     */
    final boolean isPending(String url) {
        boolean result = false;
        if (pendingDownloads != null && url != null) {
            result = pendingDownloads.contains(url);
        }
        return result;
    }

    /**
     * ArraySet holds each URL once, so adding an already pending URL again changes nothing.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Sends CANCEL to the downloader only for items still QUEUED or DOWNLOADING. The downloader's
     * CANCELLED reply, not this call, changes the status and releases the foreground slot.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.Status status = cache.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.ValraDex.Surah_Yasin.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI", url);
                intent.putExtra("com.ValraDex.Surah_Yasin.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ValraDex.Surah_Yasin.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Sent instead of a download when the file is already present, with the same URL and path
     * extras as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI", url);
        intent.putExtra("com.ValraDex.Surah_Yasin.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI", url);
        intent.putExtra("com.ValraDex.Surah_Yasin.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.Surah_Yasin.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures that are not tied to one
     * item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.Surah_Yasin.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename argument can also be an item key; deleteListener and deleteCacheFile pass the
     * URL.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.Surah_Yasin.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ValraDex.Surah_Yasin.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.Surah_Yasin.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI", url);
        intent.putExtra("com.ValraDex.Surah_Yasin.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the downloader's replies. A reply applies to the current map when it is tagged with
     * the current cache file name, or when the current map already marks its URL downloaded.
     * DOWNLOADED, CANCELLED and ERROR each release the URL's pending entry and its foreground
     * slot, and the last release saves pending changes and removes the notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.AUDIO_CACHE_FILENAME");
            // A reply with no file name tag counts as not current.
            boolean isCurrent = (filename != null) && filename.equals(currentFileName);

            if ("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cache.isDownloaded(url))) {
                    String path = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // ArraySet ignores this add when downloadAudioFull has already recorded the
                    // URL.
                    addPendingDownload(url);
                    broadcastDownloading(url, path);
                }
            }

            if ("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
                if (url != null && (url.length() > 0) && (isCurrent || cache.isDownloaded(url))) {
                    String path = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.TO_PATH");
                    cache.setDownloaded(url, true);
                    cache.setStatus(url, CacheItem.Status.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.ValraDex.Surah_Yasin.extra.AUTOPLAY", false);

                    // The autoplay intent is sent before the DOWNLOADED broadcast. A cancelled
                    // PendingIntent is ignored, and the rest of the handling goes on.
                    if (autoPlay) {
                        PendingIntent autoPlayPending = intent.getParcelableExtra("com.ValraDex.Surah_Yasin.extra.AUTOPLAY_INTENT");
                        if (autoPlayPending != null) {
                            try {
                                autoPlayPending.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A slot is released for replies tagged with the current file, or for URLs
                    // that are still pending. Pending entries are removed before
                    // broadcastDownloaded, so listeners that call isPending see false.
                    boolean releasesSlot = isCurrent || isPending(url);
                    if (releasesSlot) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(url, path);

                    if (releasesSlot) {
                        // Example: two queued downloads give a count of 2. The first DOWNLOADED
                        // drops it to 1 and the notification stays. The second drops it to 0,
                        // which saves any changes and calls stopForeground(true) to remove the
                        // notification.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A reply tagged with another cache file is sent to AudioCacheUpdater as
                // SET_DOWNLOADED, with all its extras plus that file name, KEY and PATH.
                // AudioCacheUpdaterReceiver handles the updater's SAVED, CANCELLED or ERROR reply.
                if (!isCurrent) {
                    String path = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.TO_PATH");
                    if (filename != null && (!filename.isEmpty()) && url != null && (!url.isEmpty()) && path != null && (!path.isEmpty())) {
                        Intent updaterIntent = new Intent("com.ValraDex.Surah_Yasin.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.ValraDex.Surah_Yasin.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.ValraDex.Surah_Yasin.extra.KEY", url);
                        updaterIntent.putExtra("com.ValraDex.Surah_Yasin.extra.PATH", path);

                        // ContextCompat uses startForegroundService on API 26 and later and
                        // startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

            }

            // Only the notification is updated here; progress is not stored in the map.
            if ("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
                if (url != null && (url.length() > 0) && (isCurrent || cache.isDownloaded(url))) {
                    long progress = intent.getLongExtra("com.ValraDex.Surah_Yasin.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ValraDex.Surah_Yasin.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.TO_PATH");

                    // Example: a TO_PATH of /a/b/surah.mp3 has its last '/' at index 4, leaving
                    // surah.mp3. A path with only backslashes is cut at the last backslash, and a
                    // path with neither separator is shown whole.
                    if (path == null) path = "";
                    // display only filename, not path
                    int i = path.lastIndexOf('/');
                    if (i < 0) i = path.lastIndexOf('\\');
                    if (i >= 0) path = path.substring(i + 1);

                    // Both byte counts are cast to int for the progress bar. Using the same id as
                    // startForeground replaces the foreground notification instead of adding a
                    // second one.
                    Notification notification = getNotificationBuilder().setContentText(path).setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the item CANCELLED and releases its slot the same way DOWNLOADED does, but
            // sends no broadcast of its own.
            if ("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
                if (url != null && (url.length() > 0) && (isCurrent || cache.isDownloaded(url))) {
                    cache.setStatus(url, CacheItem.Status.CANCELLED);
                    boolean releasesSlot = isCurrent || isPending(url);
                    if (releasesSlot) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A message from the downloader is forwarded with the URL as FILE. Without a message,
            // broadcastError sends ERROR with an empty FILE.
            if ("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
                if (url != null && (url.length() > 0) && (isCurrent || cache.isDownloaded(url))) {
                    cache.setStatus(url, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ValraDex.Surah_Yasin.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.ValraDex.Surah_Yasin.extra.FILE", url);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean releasesSlot = isCurrent || isPending(url);
                    if (releasesSlot) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Sent when the downloader reports that a download has started, with the same extras as
     * DOWNLOADED.
     */
    private void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI", url);
        intent.putExtra("com.ValraDex.Surah_Yasin.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts only on replies for the file named in savingFileName and ignores replies for any other
     * name. Each of the three outcomes clears savingFileName so that file can be saved again, then
     * starts any load waiting in pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.Surah_Yasin.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save holds the changes made before it started, not those since.
                    lastSaveTime = intent.getLongExtra("com.ValraDex.Surah_Yasin.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ValraDex.Surah_Yasin.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // go load pending filename if any
                    if (pendingLoadFileName != null && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.ValraDex.Surah_Yasin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    // go load pending filename if any
                    if (pendingLoadFileName != null && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.ValraDex.Surah_Yasin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // go load pending filename if any
                    if (pendingLoadFileName != null && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. A LOADED with MERGE_AND_DELETE makes the loaded map current
     * after passing it the old map, re-registers it under the current name and deletes the source
     * file. A plain LOADED is acted on only when its name is still the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.Surah_Yasin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean loadAndDelete = intent.getBooleanExtra("com.ValraDex.Surah_Yasin.extra.MERGE_AND_DELETE", false);
                    if (loadAndDelete) {
                        // get cache and merge
                        boolean success = false;
                        // A request for the current name is ignored, as is a name with no
                        // registered map. Either way success stays false and nothing is broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap cacheFromFile = getCache(filename);

                            if (cacheFromFile != null) {

                                if (cacheFromFile != null) {
                                    cacheFromFile.deleteListener = deleteListener;
                                    cacheFromFile.statusListener = statusListener;
                                    if (cacheFromFile != cache && cache != null)
                                        cacheFromFile.mergeFrom(cache);
                                    cache = cacheFromFile;
                                    // The loaded map now serves the current file, so it is
                                    // registered under currentFileName. Its entry under the loaded
                                    // name is removed below.
                                    registerCache(currentFileName, cache);
                                }

                                // delete the merged cache file
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteListener() {

                                        @Override
                                        public final void onDeleted(boolean fileDeleted) {
                                            // nothing to do
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Marking the name not found stops loadAndMerge from requesting it
                                // again while the flag stays set.
                                markNotFound(AudioCacheService.this, filename);

                                // unregister cache
                                if (filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping the change time makes hasChanges true, so the next
                            // saveIfChanged writes the merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {

                        // A LOADED for a name that is no longer current is dropped. For the
                        // current name, switchCache finds the registered map and, when it differs
                        // from the map in use, passes the old map to its mergeFrom.
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFileName))
                                pendingLoadFileName = "";
                            // Marks the map as changed so the loaded and merged state is saved
                            // later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // finished loading
                            loadingFileName = "";

                        }
                    }
                }
            }
            // CANCELLED, and for ordinary loads also FILE_NOT_FOUND and ERROR, clear
            // loadingFileName only when they name the load in flight.
            if ("com.ValraDex.Surah_Yasin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            if ("com.ValraDex.Surah_Yasin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ValraDex.Surah_Yasin.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is recorded so loadAndMerge skips it from
                // then on, and no error is broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.ValraDex.Surah_Yasin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ValraDex.Surah_Yasin.extra.MERGE_AND_DELETE", false);

                // only notify error if failed load was not merge/delete
                if (!merge && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished against a cache file other
     * than the current one. SAVED sends the autoplay intent and a DOWNLOADED broadcast in every
     * case. All three outcomes release the foreground slot only when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.Surah_Yasin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.KEY");

                if (key != null && (key.length() > 0)) {

                    String path = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.ValraDex.Surah_Yasin.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ValraDex.Surah_Yasin.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The pending entry is removed before broadcasting, in the same order
                    // FileDownloaderReceiver uses.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.ValraDex.Surah_Yasin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.KEY");
                if (key != null && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.ValraDex.Surah_Yasin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.KEY");
                if (key != null && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service for filename unless a save for that same name
     * is in flight; in that case the call is dropped, not queued. The TIMESTAMP extra records when
     * this save began. Null or empty names and a null map do nothing.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && (filename.length() > 0) && cache != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // Registering first puts the map in the static registry under filename before the
                // saver is started.
                registerCache(filename, cache);
                intent.putExtra("com.ValraDex.Surah_Yasin.extra.FILENAME", filename);
                intent.putExtra("com.ValraDex.Surah_Yasin.extra.TIMESTAMP", System.currentTimeMillis());
                savingFileName = filename;

                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }


    /**
     * Declared after the cache field, so the map built in that field's initializer starts without
     * this listener; onCreate and switchCache attach it. Each status change marks unsaved changes,
     * broadcasts STATUS_CHANGE with the status enum's name and the key, and then tells listener if
     * one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String urlOrFilename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ValraDex.Surah_Yasin.extra.STATUS", status.name());
            intent.putExtra("com.ValraDex.Surah_Yasin.extra.FILE", urlOrFilename);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(urlOrFilename, status);
        }
    };

    private void showForegroundNotification(Notification notification) {
        // Every download that downloadAudioFull queues raises this count. Download, cancel and
        // error replies lower it, and the service leaves the foreground only when it drops back
        // to zero.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused, so each later setContentText or setProgress call changes the shared
     * builder. The channel id matches the channel that onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelid = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelid)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Each bind returns a new LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager, the notification channel, the current map and the four
     * receivers. Each receiver is created and registered only if its field is still null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "audio_cache";
        // Notification channels exist only from API 26. This one has low importance, is hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // replace a missing or shared empty map
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ValraDex.Surah_Yasin.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ValraDex.Surah_Yasin.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ValraDex.Surah_Yasin.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ValraDex.Surah_Yasin.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ValraDex.Surah_Yasin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ValraDex.Surah_Yasin.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ValraDex.Surah_Yasin.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ValraDex.Surah_Yasin.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ValraDex.Surah_Yasin.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ValraDex.Surah_Yasin.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Order matters here. Receivers are removed first, then saveIfChanged starts a save while
     * cache is still set, and only after that are the map's listeners detached and cache cleared.
     * A map held in the static registry outlives this instance, so detaching its listeners stops
     * it from calling back into the destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only start the service. START_NOT_STICKY
     * means the system does not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ValraDex.Surah_Yasin.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ValraDex.Surah_Yasin.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FILENAME");
            // Without a FILENAME extra, the current file name is used. If there is none either,
            // startSaver ignores the null or empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ValraDex.Surah_Yasin.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED, which startSaveCache sets, limits the save to maps changed since
            // the last confirmed save. Without it, the save starts subject only to startSaver's
            // in-flight check.
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ValraDex.Surah_Yasin.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FILENAME");
            String loadFile = "";
            // With no name in the intent and no current file, loadFile stays null or empty and
            // loadCache ignores it.
            if (filename == null || (filename.length() == 0)) {
                if (currentFileName != null && (currentFileName.length() > 0)) {
                    loadFile = currentFileName;
                } else {
                    loadFile = filename;
                }
            } else
                loadFile = filename;
            loadCache(loadFile);
        } else if (action.equals("com.ValraDex.Surah_Yasin.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ValraDex.Surah_Yasin.AudioCache.action.DOWNLOAD")) {
            // Missing extras fall back to no overwrite, no autoplay and a null autoplay intent. A
            // null URL makes downloadAudioFull return false without queuing anything.
            String url = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.ValraDex.Surah_Yasin.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ValraDex.Surah_Yasin.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ValraDex.Surah_Yasin.extra.AUTOPLAY_INTENT");
            downloadAudioFull(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ValraDex.Surah_Yasin.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
            // The boolean result is not used here; clients learn the outcome only through the
            // DELETED or ERROR broadcasts.
            deleteCacheFile(url);
        }
        return START_NOT_STICKY;
    }

}
