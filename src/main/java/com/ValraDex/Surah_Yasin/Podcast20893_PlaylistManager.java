package com.ValraDex.Surah_Yasin;

/**
 * Holds the podcast's playlist, handed over by Podcast20893 and read by Podcast20893_Episode.
 */
public class Podcast20893_PlaylistManager {

	private static Playlist playlist;

	public static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}
}
