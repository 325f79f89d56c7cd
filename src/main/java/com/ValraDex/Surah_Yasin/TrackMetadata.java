package com.ValraDex.Surah_Yasin;

/**
 * The status a Shoutcast server reports for its live stream. none() is the one instance that
 * stands for no status, and callers compare it by identity.
 */
public class TrackMetadata
{
    private static final TrackMetadata NONE = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /**
     * Non-zero while the server has a source connected.
     */
    public final int serverStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;

    /**
     * In kbps.
     */
    public final int bitrate;

    private final String songTitle;

    public TrackMetadata(int serverStatus, int currentListeners, int uniqueListeners,
                         int peakListeners, int maxListeners, int bitrate, String songTitle)
    {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackMetadata none()
    {
        return NONE;
    }

    /**
     * The song now on the stream, or "" when the server names none.
     */
    public String getSongTitle()
    {
        return songTitle;
    }
}
