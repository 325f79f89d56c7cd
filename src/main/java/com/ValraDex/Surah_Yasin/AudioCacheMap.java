package com.ValraDex.Surah_Yasin;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: for each URL the file it is downloaded to, its status, the saved playback
 * position and the downloaded flag. It holds at most maxSize entries; the least recently used
 * entry is dropped beyond that and its downloaded file deleted.
 */
public class AudioCacheMap {

    /**
     * A map that keeps no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told whether the file of a dropped entry was deleted.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    DeleteListener deleteListener;
    StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize)
                    return false;
                CacheItem item = eldest.getValue();
                if (item.cached && item.fileName.length() > 0) {
                    File file = new File(getDirectory(), item.fileName);
                    boolean deleted = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public final synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public final synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * The status listener hears of each change.
     */
    public final void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.status == status)
                return;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public final synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public final synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    public final synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * True when the URL's file has been downloaded, whether or not it is still on disk.
     */
    public final synchronized boolean hasFile(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached && item.fileName.length() > 0;
    }

    public final synchronized void setFileName(String url, String fileName) {
        item(url).fileName = fileName;
    }

    public final synchronized String getFileName(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.fileName : "";
    }

    /**
     * The file's path in the cache directory, or "" when the URL has no file name.
     */
    public final String getFilePath(String url) {
        String name = getFileName(url);
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * A copy of the URL's entry, or an empty item.
     */
    public final synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? copy(item) : CacheItem.empty();
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.fileName = item.fileName;
        result.status = item.status;
        result.progress = item.progress;
        result.cached = item.cached;
        return result;
    }

    /**
     * The app's audio folder on external storage.
     */
    public final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ValraDex.Surah_Yasin/cache/audio").getPath();
    }

    /**
     * A name for the URL's file: a hash of the URL and the last part of its path, which keeps the
     * extension.
     */
    public final String createFileName(String url) {
        String name = url.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    /**
     * Copies the other map's entries into this one, replacing entries for the same URL.
     */
    public final void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), copy(entry.getValue()));
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Writes the entries to an index file, least recently used first.
     */
    final void write(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            synchronized (this) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                    out.writeBoolean(item.cached);
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map from an index file written by write.
     */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.fileName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.cached = in.readBoolean();
            }
        } finally {
            in.close();
        }
        return map;
    }
}
