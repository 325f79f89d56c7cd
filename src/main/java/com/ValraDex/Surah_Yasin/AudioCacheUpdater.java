package com.ValraDex.Surah_Yasin;

import android.content.Intent;

import java.io.File;

/**
 * Records a download finished for a cache index file that is no longer the active one
 * (SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH), saves that file and answers SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.KEY");
        File path = new File(intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.PATH"));
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                File file = getFileStreamPath(filename);
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                AudioCacheService.registerCache(filename, map);
            }
            map.setFileName(key, path.getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            saved = save(filename, map);
        } catch (Exception e) {
            // reported as ERROR
        }
        reply("com.ValraDex.Surah_Yasin.AudioCacheUpdater.broadcast.", intent, saved);
    }
}
