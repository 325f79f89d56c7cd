package com.ValraDex.Surah_Yasin;

/**
 * Read access to the audio cache: the saved playback position and the status of a URL.
 */
public interface CacheManager {

    int getProgress(String key);

    CacheItem.Status getItemStatus(String key);
}
