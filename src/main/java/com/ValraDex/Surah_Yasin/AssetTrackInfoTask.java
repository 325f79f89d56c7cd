/*
 * Points a MediaMetadataRetriever at the first asset descriptor it is given, closes that
 * descriptor, reads the tags with the inherited readTags and hands the result to the listener in
 * onPostExecute.
 */
package com.ValraDex.Surah_Yasin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the app's assets, then closes its descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags>
{
    private final Listener listener;

    public AssetTrackInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... params)
    {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // A failure here is only logged, so readTags still runs on the retriever.
            retriever.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            // The descriptor is closed whether or not setting the source succeeded.
            afd.close();
        } catch (IOException e) {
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
