package com.ValraDex.Surah_Yasin;

/**
 * The tags read from an audio file. A tag the file does not hold is null.
 */
public class TrackTags
{
    public String title;
    public String artist;
    public String album;
    public String year;
}
