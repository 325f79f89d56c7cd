package com.ValraDex.Surah_Yasin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME to that cache index file and answers SAVED or ERROR
 * with the request's extras. It is started as a foreground service, so it shows a notification
 * while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is the one AudioCacheService creates.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FILENAME");
        reply("com.ValraDex.Surah_Yasin.AudioCacheSaver.broadcast.", intent, save(filename, AudioCacheService.getCache(filename)));
    }

    final boolean save(String filename, AudioCacheMap map) {
        try {
            map.write(getFileStreamPath(filename));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Broadcasts SAVED or ERROR under the prefix, with the request's extras.
     */
    final void reply(String prefix, Intent request, boolean saved) {
        Intent reply = new Intent(prefix + (saved ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
