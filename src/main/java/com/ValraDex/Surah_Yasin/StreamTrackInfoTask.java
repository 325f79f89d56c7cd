/*
 * Reads a remote track's tags: doInBackground points a MediaMetadataRetriever at the first URL and
 * hands it to readTags, and onPostExecute passes the resulting tags to the listener.
 */
package com.ValraDex.Surah_Yasin;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackTags>
{
    private final Listener listener;

    public StreamTrackInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Only the first URL is read. A failure here is only logged, so readTags still runs,
            // on a retriever with no source.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackTags tags)
    {
        listener.onTrackInfo(tags);
    }
}
