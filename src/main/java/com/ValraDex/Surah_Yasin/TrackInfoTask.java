package com.ValraDex.Surah_Yasin;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup, run off the main thread. P is what the lookup reads from and R what it
 * hands to its listener on the main thread; a cancelled lookup hands nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    /**
     * Receives the tags of a track.
     */
    public interface Listener
    {
        void onTrackInfo(TrackTags tags);
    }

    /**
     * Reads the tags of the retriever's data source, then releases it. Tags that cannot be read
     * stay null, so a source that could not be set gives empty tags.
     */
    static TrackTags readTags(MediaMetadataRetriever retriever)
    {
        TrackTags tags = new TrackTags();

        try {
            tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return tags;
    }
}
