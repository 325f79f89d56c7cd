package com.ValraDex.Surah_Yasin;

/**
 * How a remote track is played: streamed, or downloaded to the cache first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
