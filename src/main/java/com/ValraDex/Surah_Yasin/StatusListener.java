package com.ValraDex.Surah_Yasin;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {

    void onStatusChanged(String urlOrFilename, CacheItem.Status status);
}
