package com.ValraDex.Surah_Yasin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * The podcast's screen: lists its episodes from the resource arrays and hands the playlist to
 * Podcast20893_PlaylistManager. A tap on an episode opens it in Podcast20893_Episode.
 */
public class Podcast20893 extends AndromoActivity implements PlaylistAdapter.ItemClickListener {

	/**
	 * Shared by every instance of this screen.
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20893_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast20893_activity_title);

		final Playlist.Builder builder = new Playlist.Builder(this).fromResources(this,
				R.array.Podcast20893_episode_files,
				R.array.Podcast20893_episode_titles,
				R.array.Podcast20893_episode_descriptions,
				R.array.Podcast20893_episode_types);
		builder.name = "Podcast20893/playlist_0";
		// The episode screen plays this playlist, and takes it back from the service by this name.
		builder.activityClassName = Podcast20893_Episode.class.getName();
		final Playlist playlist = builder.build();
		final String[] dates = getResources().getStringArray(R.array.Podcast20893_episode_dates);
		for (int i = 0; i < dates.length && i < playlist.size(); i++) {
			playlist.getItem(i).date = dates[i];
		}
		Podcast20893_PlaylistManager.setPlaylist(playlist);

		final RecyclerView recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new PlaylistAdapter(this, this, null, playlist));

		AdUtils.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
	}

	@Override
	public void onItemClicked(int position) {
		startActivity(new Intent(this, Podcast20893_Episode.class).putExtra("TRACK_INDEX", position));
	}

	/**
	 * An intent that has AudioService play a track of the playlist on the episode screen's player.
	 *
	 * @param requestCode A code of its own, so the intent keeps its own extras
	 */
	static PendingIntent createPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
		final Intent intent = new Intent("com.ValraDex.Surah_Yasin.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.ValraDex.Surah_Yasin.extra.TRACK_INDEX", track);
		intent.putExtra("com.ValraDex.Surah_Yasin.extra.PLAYER_TYPE", 2);
		intent.putExtra("com.ValraDex.Surah_Yasin.extra.PLAYLIST_ID", playlist.playlistId);
		intent.putExtra("com.ValraDex.Surah_Yasin.extra.TITLE", title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}
}
