package com.ValraDex.Surah_Yasin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream's Shoutcast server from the status page at /7.html on the
 * stream's host. Its body holds one line, "current,status,peak,max,unique,bitrate,songtitle",
 * inside HTML tags. A server that cannot be reached or gives no such line yields
 * TrackMetadata.none().
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, TrackMetadata>
{
    /**
     * Receives the server's status, or TrackMetadata.none().
     */
    public interface Listener
    {
        void onTrackInfo(TrackMetadata metadata);
    }

    private final Listener listener;

    public UrlTrackInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls)
    {
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server answers a media player's request with the stream itself, and a
            // browser's with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            ByteArrayOutputStream body = new ByteArrayOutputStream();

            try {
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }

                in.close();
            } finally {
                connection.disconnect();
            }

            String[] fields = body.toString("UTF-8")
                    .replaceAll("<[^>]*>", "").trim().split(",", 7);

            if (fields.length == 7) {
                return new TrackMetadata(
                        Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[4].trim()),
                        Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[5].trim()),
                        fields[6]);
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }

        return TrackMetadata.none();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        listener.onTrackInfo(metadata);
    }
}
