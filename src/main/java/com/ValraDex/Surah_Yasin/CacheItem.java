package com.ValraDex.Surah_Yasin;

import android.content.Context;

/**
 * One entry of the audio cache: the name of the file a URL is downloaded to, its status, the
 * saved playback position and whether the file has been downloaded.
 */
public class CacheItem {

    public enum Status {
        NONE(0),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textId;

        Status(int textId) {
            this.textId = textId;
        }

        /**
         * The label shown for this status; empty for NONE.
         */
        public String getDisplayText(Context context) {
            return textId != 0 ? context.getString(textId) : "";
        }
    }

    public String fileName = "";
    public Status status = Status.NONE;
    public int progress;
    public boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
