/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching through
 * two bound services. onStart gets the shared playlist and shows the episode at currentTrack. It
 * then binds the audio service and the cache service and registers three local broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers. The play
 * and pause buttons, the options menu and the long-press context menu either call a bound service
 * directly or send an action intent that starts it. Broadcasts about playback state, position,
 * track changes, downloads and cache status feed helpers that update the status text, seek bar,
 * time labels, buttons and menu items, and each broadcast is filtered to the episode on screen.
 */
package com.ValraDex.Surah_Yasin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast20893_Episode extends AndromoActivity {

	/**
	 * Set by audioConnection only after a non-null service arrives, and cleared on disconnect and
	 * in onStop. Together with audioBindRequested it stops onStart from binding a second time
	 * while a bind is pending or live.
	 */
	private boolean audioServiceConnected;
	/**
	 * True between cacheConnection's onServiceConnected and either its onServiceDisconnected or
	 * onStop. When it is still true on a later onStart, the cache files are reselected instead of
	 * binding again.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set before bindService is called, so a bind that is requested but not yet connected still
	 * counts. onStop unbinds whenever this or cacheServiceBound is set.
	 */
	private boolean cacheBindRequested;
	/**
	 * Set by onStart and by startPlaybackService whenever they call bindService for the audio
	 * service. It lets onStop unbind a connection that was requested but never completed.
	 */
	private boolean audioBindRequested;

	/**
	 * Index into playlist of the episode on screen, with -1 meaning none. It is saved under
	 * "Track" on rotation, and showTrack changes it only when the playlist has an item at the new
	 * index.
	 */
	private int currentTrack = -1;
	/**
	 * Static, so every instance of this screen shares it. When false, onPrepareOptionsMenu hides
	 * the download, cancel and delete items, and the context menu leaves out the download entries.
	 */
	private static boolean downloadEnabled;
	/**
	 * Read once in onCreateOptionsMenu: when true the share item is forced into the toolbar,
	 * otherwise it is removed from the menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * Reread from PodcastPreferences on every onStart. For a remote file that is not cached,
	 * STREAM makes startPlayback stream it, and any other value starts a background download with
	 * autoplay instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Only used to post the delayed status restore after the cache service reports a deleted file.
	 */
	private final Handler handler = new Handler();

	/**
	 * Looked up lazily by setStatusMessage and updateStatusText, and set back to null in onStop so
	 * the next use finds the view again.
	 */
	private TextView statusText;

	/**
	 * Cached label for the track length, filled lazily by setTotalTime.
	 */
	private TextView totalTimeView;

	/**
	 * Cached label for the playback position. It is also the view that statusBlinker flashes, so
	 * blinking only starts after setCurrentTime has looked it up.
	 */
	private TextView currentTimeView;

	/**
	 * Progress and max are both in milliseconds, for example a 90 second episode gets a max of
	 * 90000. The field is reassigned by setupSeekBar, filled lazily by getSeekBar and cleared in
	 * onStop.
	 */
	private SeekBar seekBar;

	/**
	 * Shows download progress in the units returned by FormatUtils.toMegabytes. It is looked up
	 * lazily and hidden again once a download ends, is cancelled or fails.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Container around the play and pause buttons. updatePlayPauseButtons points its click
	 * listener at whichever action matches the visible button.
	 */
	private View buttonsView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The four cached menu items stay null until onCreateOptionsMenu runs. Every helper that
	 * changes their visibility checks them for null first.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static and shared by all instances; isParentReachable asks it about the parent screen with
	 * the key "material".
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

	/**
	 * Comes from Podcast20893_PlaylistManager or is adopted from the audio service. While it is
	 * null, showTrack, playback and the download actions do nothing.
	 */
	private Playlist playlist;

	/**
	 * Colour applied as a SRC_IN tint to the play and pause icons and as the text colour of the
	 * labels. applyIconColor replaces it with the toolbar title colour.
	 */
	private int iconColor = 0xDFFFFFFF;
	/**
	 * Last bar colour from onToolbarSwatchReady, painted behind the music controls and the episode
	 * header.
	 */
	private int toolbarColor;
	/**
	 * Flipped on each statusBlinker run, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean statusBlinkVisible;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the classes treated as parents of this screen, read from a string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Checked by the base activity; the checker is static, so whatever it stores is shared
		// across instances.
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
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Inflates the controls, wires the buttons to clicks and long presses, restores the saved
	 * track and loads the content ad. Binding the services and registering receivers is left to
	 * onStart, which runs after this method each time the screen becomes visible.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast20893_activity_title);

		final ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The stub is given the episode controls layout before it is inflated. If inflation
			// returns no view, the stub is hidden so it takes no space.
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated layout keeps the id from its own layout file instead of
			// taking the stub's id.
			musicControlsStub.setInflatedId(View.NO_ID);
			final View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are resolved only when the fields are still null, so references set earlier
		// are reused.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the button for a context menu makes a long press open
			// onCreateContextMenu; pause and the buttons container get the same treatment.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Check for a saved Track
		if (savedInstanceState != null) {
			// onSaveInstanceState always writes this key, so the restored value is the saved
			// index, which may be -1.
			currentTrack = savedInstanceState.getInt("Track");

			// If we have a Playlist, display the Track
			if (playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}
		// If we have a Playlist but no Track, see if one was passed into the Intent
		if (playlist != null && currentTrack == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast20893_PlaylistManager.getPlaylist();

				// Display the requested Track
				showTrack(trackIndex);
			}
		}

		AdUtils.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);

		// While this screen is in front, the hardware volume keys change the music stream instead
		// of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 makes applyIconColor take the colour from the toolbar theme, because no
		// swatch has been reported yet.
		applyIconColor(-1);
	}

	/**
	 * Returns the cached seek bar or looks it up. The result is null when the layout has no seek
	 * bar, so every caller checks it before touching the seekBar field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		int id = item.getItemId();
		if (id == R.id.preferences) {
			intent = new Intent(this, PodcastPreferences.class);
		} else if (id == R.id.stop) {
			// Stop is sent only when the service holds this playlist, so this screen never stops a
			// different screen's playlist.
			if (isPlaylistPlayingHere()) {
				intent = new Intent("com.ValraDex.Surah_Yasin.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		} else if (id == R.id.goto_current_track) {
			// Jumps the screen to the playlist's own current index; -1 means nothing is current,
			// and a toast explains that.
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					showTrack(currentIndex);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		} else if (id == R.id.download) {
			// A bound cache service downloads directly. Otherwise a DOWNLOAD intent with autoplay
			// off starts the service and passes the file URL.
			if (cacheService != null) {
				cacheService.downloadAudio(getCurrentFileUrl(), false);
			}
			else {
				Intent downloadIntent = new Intent("com.ValraDex.Surah_Yasin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI", getCurrentFileUrl());
				downloadIntent.putExtra("com.ValraDex.Surah_Yasin.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		} else if (id == R.id.cancel_download) {
			// Cancelling needs the bound service; with no binding this item only consumes the
			// click.
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		} else if (id == R.id.delete) {
			// Deletion uses the same choice as download, a direct call when bound and a DELETE
			// intent to start the service otherwise.
			if (cacheService != null) {
				cacheService.deleteCacheFile(getCurrentFileUrl());
			}
			else {
				Intent deleteIntent = new Intent("com.ValraDex.Surah_Yasin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI", getCurrentFileUrl());
				startService(deleteIntent);
			}
			return true;
		} else if (id == R.id.rewind) {
			// Rewind works only when the service holds this playlist; the service seeks to 0
			// whichever track it is on.
			if (isPlaylistPlayingHere()) {
				audioService.seekTo(0);

				// Update the cached item
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.url, 0);
					}
				}

				// The on-screen bar and label are reset only when the episode shown is the one the
				// service is playing.
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		} else if (id == R.id.share) {
			String announceText = "";
			String activityTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrack);
				if (currentItem != null) {
					final String trackName = currentItem.title;
					final String artist = currentItem.artist;
					final String album = currentItem.album;
					final String date = currentItem.date;
					final boolean hasArtist = artist != null && artist.length() > 0;
					final boolean hasAlbum = album != null && album.length() > 0;
					final boolean hasDate = date != null && date.length() > 0;
					announceText = trackName;
					if (hasArtist || hasAlbum || hasDate) {
						announceText += " (";
						if (hasArtist) {
							announceText += artist;
							if (hasAlbum) {
								announceText += ", " + album;
							}
							if (hasDate) {
								// The date is shown abbreviated with FORMAT_SHOW_DATE and
								// FORMAT_ABBREV_ALL, without the time of day.
								Date dateObj = DateParser.parse(date);
								if (dateObj != null) {
									announceText += ", " + DateUtils.formatDateTime(this, dateObj
											.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							announceText += album;
							if (hasDate) {
								Date dateObj = DateParser.parse(date);
								if (dateObj != null) {
									announceText += ", " + DateUtils.formatDateTime(this, dateObj
											.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date dateObj = DateParser.parse(date);
							if (dateObj != null) {
								announceText += DateUtils.formatDateTime(this, dateObj.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						announceText += ")";
					}
					// url
					announceText += " " + currentItem.url;
				}
			}
			// With no playlist the activity title is shared. With a playlist but no item at
			// currentTrack, announceText is still the empty string.
			String shareText = playlist != null ? announceText : activityTitle;
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The chosen text fills the argument of the listening_to string, and the chooser gets
			// it as plain text.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
		} else {
			return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}


		// Hands the inflater and the menu on to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				// "Go to current track" is shown only when the service plays this playlist and its
				// current index is set and differs from the episode shown.
				final boolean isPlaylistPlayingThisActivity = playlist.isSamePlaylist(audioService.getPlaylist());

				int currentIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isPlaylistPlayingThisActivity && currentIndex != -1 && currentIndex != currentTrack);

			}
			else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// Download controls need the download flag, a bound cache service and a playlist. Without
		// any one of them, all three items are hidden.
		if (downloadEnabled && cacheService != null && playlist != null) {
			final String currentUri = getCurrentFileUrl();

			AudioItem currentItem = playlist.getItem(currentTrack);
			// True only for a remote episode whose file the cache does not hold yet. Download,
			// when allowed, and cancel, while queued or downloading, both depend on it.
			final boolean isUncachedRemote = currentItem != null && currentItem.isRemote() && ! cacheService.hasFile(currentUri);

			if (downloadItem != null) {
				downloadItem.setVisible(isUncachedRemote && canDownload(currentUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isUncachedRemote && isQueuedOrDownloading(currentUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.hasFile(getCurrentFileUrl()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same key, so rotation keeps the episode on screen.
		outState.putInt("Track", currentTrack);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// Get the Playlist, if one is known
			final Playlist newPlaylist = Podcast20893_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			// Get the Track
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1) {
				// Display the requested Track
				showTrack(trackIndex);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int barColor, int titleTextColor) {
		// -1 leaves the backgrounds alone. The icon colour is still resolved from the theme by
		// applyIconColor.
		if (barColor != -1) {
			// The colour is stored and also painted behind the music controls and the episode
			// header, if those layouts exist.
			toolbarColor = barColor;
			final LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
			final LinearLayout headerLayout = findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyIconColor(titleTextColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// If we don't have a Playlist, get it from the playlist manager
		if (playlist == null) {
			playlist = Podcast20893_PlaylistManager.getPlaylist();
		}
		// If we have a Playlist, display the Track
		if (playlist != null) {
			// If we've reopened a Playlist, show the last Track we were on
			if (currentTrack != -1) {
				// A currentTrack restored from state or kept from the previous start wins over the
				// intent's TRACK_INDEX.
				showTrack(currentTrack);
			}
			// If not, try to display the Track passed into the Intent, if any
			else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Read the player type from the preferences
		playerType = PodcastPreferences.getPlayerType(this);



		// Binds only when no connection exists and none is pending. BIND_AUTO_CREATE creates the
		// audio service if it is not running, and audioConnection receives the result.
		if (!audioServiceConnected && !audioBindRequested) {
			// Bind to the Audio Service
			audioBindRequested = true;
			final Intent audioIntent = new Intent("com.ValraDex.Surah_Yasin.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.ValraDex.Surah_Yasin.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested) {
			// Start and bind to the Audio Cache Service
			cacheBindRequested = true;
			// The cache service is started as well as bound, so under Android's service rules it
			// stays running after onStop unbinds and can finish downloads and saves.
			// BIND_IMPORTANT raises its priority while this screen is bound.
			final Intent cacheIntent = new Intent("com.ValraDex.Surah_Yasin.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

		}
		else if (cacheServiceBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast20893_cache.dat");
		}

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// clears it, so one start-stop pair registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.ValraDex.Surah_Yasin.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.ValraDex.Surah_Yasin.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.ValraDex.Surah_Yasin.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.ValraDex.Surah_Yasin.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.ValraDex.Surah_Yasin.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// The three receivers use LocalBroadcastManager, so only broadcasts sent inside this
			// app process reach them.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}
		if (cacheServiceReceiver == null) {
			IntentFilter cacheServiceFilter = new IntentFilter("com.ValraDex.Surah_Yasin.AudioCache.broadcast.DOWNLOADED");
			cacheServiceFilter.addAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("com.ValraDex.Surah_Yasin.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
			}
		}

		// With no audio service bound yet this has no effect; audioConnection calls it again once
		// the service arrives.
		setupSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Ask the audio cache service to save the cache information
		AudioCacheService.startSaveCache(this, cacheService);

		// Each binding requested is unbound, whether or not it completed. The flags and references
		// are cleared so onStart binds again.
		if (audioServiceConnected || audioBindRequested) {
			// Each binding that was requested is unbound, whether or not it completed. The flags
			// and references are cleared so onStart binds again.
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		// The receivers are unregistered and set to null so the next onStart registers fresh ones
		// and no broadcast reaches a stopped screen.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Both view caches are dropped so the next lookups find the views again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The screen is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again when the base class signals that ads may now be loaded.
		AdUtils.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem currentFile = playlist.getItem(currentTrack);

			// If the current file can be downloaded...
			if (currentFile != null && currentFile.isRemote() && !cacheService.hasFile(getCurrentFileUrl())) {
				if (downloadEnabled) {
					if (canDownload(getCurrentFileUrl())) {
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered when the cache status is none of streaming, downloading,
				// downloaded, playing or paused. For example a QUEUED or NONE item can still be
				// streamed.
				boolean canStream = false;
				String uri = getCurrentFileUrl();
				if (cacheService != null) {
					CacheItem.Status cacheItemStatus = cacheService.getItemStatus(uri);
					if (cacheItemStatus != CacheItem.Status.STREAMING && cacheItemStatus != CacheItem.Status.DOWNLOADING &&
							cacheItemStatus != CacheItem.Status.DOWNLOADED && cacheItemStatus != CacheItem.Status.PLAYING &&
							cacheItemStatus != CacheItem.Status.PAUSED) {
						canStream = true;
					}
				}

				if (canStream) {
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}

				// Pause needs the service to be playing the episode shown; Stop also accepts the
				// paused state.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (! isPlayingCurrentTrack() || ! audioService.isPlaying()) {
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				else {
					// For a local, asset or already cached episode, Play is offered unless this
					// very episode is playing.
					if (! isPlayingCurrentTrack() || ! audioService.isPlaying()) {
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears once the seek bar shows any progress; the field may be null after
			// onStop until a lookup fills it again.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever the cache holds the file, whichever branch ran before.
			if (cacheService.hasFile(getCurrentFileUrl())) {
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	private void applyIconColor(int titleTextColor) {
		// -1 means no swatch colour is known, so the title colour of the toolbar theme is used. If
		// the theme attribute is missing, iconColor keeps its previous value.
		if (titleTextColor == -1) {
			final int appearanceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (appearanceId != 0) {
				titleTextColor = ThemeUtils.getTitleTextColor(ThemeUtils.getSwatch(this, appearanceId));
				iconColor = titleTextColor;
			}
		}
		else {
			iconColor = titleTextColor;
		}

		final ImageView playImageView = findViewById(R.id.play);
		if (playImageView != null) {
			// SRC_IN keeps each icon's shape and alpha but replaces its colour with iconColor.
			playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseImageView = findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		// The time, status, track, date and total labels take the same colour so they stay
		// readable on the toolbar-coloured controls.
		final TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(iconColor);
		}

		final TextView statusTextTextView = findViewById(R.id.status_text);
		if (statusTextTextView != null) {
			statusTextTextView.setTextColor(iconColor);
		}

		final TextView totalTimeTextView = findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(iconColor);
		}

		final TextView trackTextView = findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(iconColor);
		}

		final TextView dateTextView = findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(iconColor);
		}

	}

	/**
	 * Starts playback on the AudioService
	 *
	 * @param playerType The player type that should be used
	 */
	private void startPlayback(PlayerType playerType) {
		// Playback starts only for a valid index. The parameter shadows the field, so MENU_STREAM
		// can force streaming whatever the preference says.
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			// The service gets this playlist and autoplay before the PLAY intent arrives, so the
			// track index in the intent refers to this list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem currentFile = playlist.getItem(currentTrack);
			if (currentFile != null) {
				// Asset and local files play at once. The intent carries the track index, the
				// player type and SEEK_TO taken from the seek bar in milliseconds.
				if (currentFile.isAsset() || currentFile.isLocalFile()) {
					final Intent intent = new Intent("com.ValraDex.Surah_Yasin.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.ValraDex.Surah_Yasin.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.ValraDex.Surah_Yasin.extra.PLAYER_TYPE", 2);

					// Pass the current play position to the Service
					final int seekTo = getSeekPosition();
					intent.putExtra("com.ValraDex.Surah_Yasin.extra.SEEK_TO", seekTo);
					if (cacheService != null) {
						// The same position is stored in the cache so later restores match where
						// playback resumes.
						cacheService.setProgress(currentFile.url, seekTo);
					}
					updateStatusText(CacheItem.Status.PLAYING);

					startPlaybackService(intent);
				} else if (currentFile.isLiveStream()) {

				} else if (currentFile.isRemote()) {
					if (cacheService != null) {
						// A remote file already in the cache plays like a local one. The status
						// reads STREAMING only if the service's current item is this file and it
						// is still streaming.
						if (cacheService.hasFile(currentFile.url)) {
							final Intent intent = new Intent("com.ValraDex.Surah_Yasin.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.ValraDex.Surah_Yasin.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.ValraDex.Surah_Yasin.extra.PLAYER_TYPE", 2);

							// Pass the current play position to the Service
							final int seekTo = getSeekPosition();
							intent.putExtra("com.ValraDex.Surah_Yasin.extra.SEEK_TO", seekTo);
							cacheService.setProgress(currentFile.url, seekTo);
							updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);

							startPlaybackService(intent);
						}
						else {
							// If the user wants to stream...
							if (playerType == PlayerType.STREAM) {
								final Intent intent = new Intent("com.ValraDex.Surah_Yasin.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.ValraDex.Surah_Yasin.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("com.ValraDex.Surah_Yasin.extra.PLAYER_TYPE", 2);

								// Pass the current play position to the Service
								final int seekTo = getSeekPosition();
								intent.putExtra("com.ValraDex.Surah_Yasin.extra.SEEK_TO", seekTo);
								cacheService.setProgress(currentFile.url, seekTo);
								updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);

								startPlaybackService(intent);
							}
							// Otherwise, start downloading in the background
							else {
								// In download mode the episode is queued with autoplay on. The
								// position is saved first, so playback after the download resumes
								// there.
								if (canDownload(currentFile.url)) {
									String uri = currentFile.url;
									if (uri != null && uri.length() > 0) {
										// A download needs external storage. Without it, or when
										// downloadAudio returns false, a toast reports the problem
										// and nothing plays.
										if (NetworkUtils.isExternalStorageAvailable()) {
											cacheService.setProgress(currentFile.url, getSeekPosition());

											if (! cacheService.downloadAudio(uri, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
										return;
									}
								}
							}
						}
					}
					else {
						// A remote episode cannot be played without the bound cache service, so
						// only a toast is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Start the playback service from the passed in intent.
	 *
	 * @param serviceIntent The intent that should be sent to the service.
	 */
	private void startPlaybackService(Intent serviceIntent) {
		// startService delivers the PLAY action. If no binding exists yet, the same intent is
		// bound so audioConnection can set up the seek bar once the service connects.
		startService(serviceIntent);

		if (! audioServiceConnected) {
			// Bind to the AudioService
			audioBindRequested = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			// When already connected no connect callback will follow, so the seek bar is refreshed
			// here.
			setupSeekBar();
		}

	}

	/**
	 * Process selections from the context menu
	 *
	 * @param item Menu Item that was selected from the context menu
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {
			case MENU_PLAY: {
				// Play follows the preferred player type, while Stream forces streaming through
				// the same startPlayback path.
				startPlayback(playerType);
				return true;
			}

			case MENU_STREAM: {
				startPlayback(PlayerType.STREAM);
				return true;
			}

			case MENU_DOWNLOAD: {
				// Same choice as the options menu: a direct call when bound, otherwise a DOWNLOAD
				// intent with autoplay off.
				if (cacheService != null) {
					cacheService.downloadAudio(getCurrentFileUrl(), false);
				}
				else {
					intent = new Intent("com.ValraDex.Surah_Yasin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.ValraDex.Surah_Yasin.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case MENU_DOWNLOAD_AND_PLAY: {
				// Download-and-play hands the cache service a PendingIntent that opens this
				// episode after the download ends. A fresh request code from IdGenerator keeps
				// PendingIntents for different episodes from being treated as the same one.
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrack);
					if (currentItem != null) {
						// PendingIntent request code
						int requestCode = IdGenerator.nextId();

						// Intent handed to the cache service for playback after the download
						PendingIntent autoplayIntent = Podcast20893.createPendingIntent(this, playlist, currentTrack, currentItem.title, requestCode);
						if (cacheService != null) {
							// With no binding the same PendingIntent travels as AUTOPLAY_INTENT in
							// a DOWNLOAD intent that starts the service.
							cacheService.downloadAudioFull(getCurrentFileUrl(), false, true, autoplayIntent);
						} else {
							intent = new Intent("com.ValraDex.Surah_Yasin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.ValraDex.Surah_Yasin.extra.AUTOPLAY", true);
							intent.putExtra("com.ValraDex.Surah_Yasin.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
					}
				}
				return true;
			}

			case MENU_CANCEL_DOWNLOAD: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			}

			case MENU_PAUSE: {
				// Pause applies only when the service is on the episode shown.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}

			case MENU_STOP: {
				if (isPlaylistPlayingHere()) {
					intent = new Intent("com.ValraDex.Surah_Yasin.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			case MENU_REWIND: {
				// Mirrors the options-menu rewind: the service seeks to 0, the saved position is
				// cleared and the bar resets if the shown episode is playing.
				if (isPlaylistPlayingHere()) {
					audioService.seekTo(0);

					// Update the cached item
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.url, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			case MENU_DELETE: {
				if (cacheService != null) {
					cacheService.deleteCacheFile(getCurrentFileUrl());
				}
				else {
					intent = new Intent("com.ValraDex.Surah_Yasin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Is the current Playlist the one loaded in the AudioService?
	 *
	 * @return true when the service's playlist matches this one, at any track
	 */
	private boolean isPlaylistPlayingHere() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Is the current file being played?
	 *
	 * @return true when the current file is playing
	 */
	private boolean isPlayingCurrentTrack() {
		// Stricter than isPlaylistPlayingHere: the service's currentTrackIndex field must also
		// equal the index on screen.
		return
				audioService != null
						&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.currentTrackIndex == currentTrack;
	}

	/**
	 * Does the current Track match a given filename?
	 *
	 * @param fileUrl Filename to check
	 * @return true if the given name matches the current Track's
	 */
	private boolean isCurrentFile(String fileUrl) {
		// Null and empty names never match, so a broadcast without a file is ignored even when
		// getCurrentFileUrl returns "".
		return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
	}

	/**
	 * Is the current item queued or downloading?
	 *
	 * @param fileUrl Filename to check
	 * @return true if the given url is queued or downloading
	 */
	private boolean isQueuedOrDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		final CacheItem.Status status = cacheService.getItemStatus(fileUrl);
		// Used for the context menu's cancel entry and the options menu's cancel item.
		return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
	}

	/**
	 * Is the current item downloading?
	 *
	 * @param fileUrl Filename to check
	 * @return true if the given url is downloading
	 */
	private boolean isDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		// The status must be exactly DOWNLOADING; QUEUED does not count here.
		return cacheService.getItemStatus(fileUrl) == CacheItem.Status.DOWNLOADING;
	}

	/**
	 * Can the current item be downloaded?
	 *
	 * @param fileUrl Filename to check
	 * @return true if the given url can be downloaded
	 */
	private boolean canDownload(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		final CacheItem.Status status = cacheService.getItemStatus(fileUrl);
		// Any status other than queued, downloading, downloaded or playing allows a download; for
		// example NONE or CANCELLED do.
		return status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
	}

	/**
	 * Is the displayed Track the current Track of the Playlist?
	 *
	 * @return true if the displayed Track is the Playlist's current Track
	 */
	private boolean isCurrentTrack() {
		// Compares with the playlist's own current index, not the service's track index.
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}

	/**
	 * If required, pauses playback
	 */
	private void pausePlayback() {
		if (audioService != null) {
			// The cache entry is marked PAUSED before the PAUSE action is sent, so the stored
			// status reflects the pause.
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack) {
				if (cacheService != null) {
					cacheService.setItemStatus(getCurrentFileUrl(), CacheItem.Status.PAUSED);
				}
				startService(new Intent("com.ValraDex.Surah_Yasin.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Sets the shown track and displays the details for a track
	 *
	 * @param index Index of the track in the Playlist
	 */
	private void showTrack(int index) {
		// Nothing changes unless the playlist returns an item for index; only then does
		// currentTrack move. Each label is filled or hidden, then status, progress, menu items and
		// service state are synced for the new episode.
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(index);
			if (currentItem != null) {
				currentTrack = index;

				final String trackName = currentItem.title;
				final String desc = currentItem.description;
				final String date = currentItem.date;
				String timeAgo = "";
				// A parsable date becomes a relative span with abbreviated month and relative
				// units, measured in whole minutes. An unparsable date is shown as its raw text.
				if (date != null && date.length() > 0) {
					final Date d = DateParser.parse(date);
					final Date now = new Date();
					if (d != null) {
						timeAgo = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
					else {
						timeAgo = date;
					}
				}

				TextView textView = findViewById(R.id.title_text);
				if (textView != null) { textView.setText(trackName); }

				textView = findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null) {
					// Shown 1-based: index 0 in a five-item playlist gives the arguments 1 and 5
					// to x_of_y.
					String trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if (textView != null) {
					textView.setVisibility(View.GONE);
				}

				textView = findViewById(R.id.date_text);
				if (timeAgo != null && timeAgo.length() > 0) {
					if (textView != null) {
						textView.setText(timeAgo);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if (textView != null) {
					textView.setVisibility(View.GONE);
				}
				textView = findViewById(R.id.description_text);
				if (textView != null) {
					// A missing description falls back to the no_description string.
					textView.setText(desc != null ? desc : getString(R.string.no_description));
				}




				final TextView artistHeadingTextView = findViewById(R.id.artist_heading);
				final View artistLineView = findViewById(R.id.artist_line);
				final TextView artistTextView = findViewById(R.id.artist_text);
				final String artist = "";
				if (artist != null && artist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// The status is taken from the cache, and download progress stays visible only for
				// an episode that is downloading.
				updateStatusFor(currentItem.url);

				final CacheItem.Status status = getCacheStatus(currentItem.url);

				if (status != CacheItem.Status.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The saved position is restored first. Any positive duration, in seconds, then
				// sets the label and a millisecond max, for example 120 gives 2:00 on the label
				// and a max of 120000.
				restoreSeekProgress(currentItem.url);

				if (currentItem.duration > 0) {
					setTotalTime(FormatUtils.formatSeconds(currentItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(currentItem.duration * 1000);
					}
				}

				// These run last so they see the new currentTrack.
				updateGoToItemVisibility();
				updateMenuItems();
				syncWithService();
			}
		}
	}

	/**
	 * Resolves the status to show for a file from the cache service.
	 *
	 * @param url            URL of the file
	 * @param fallbackStatus Status that should be returned if the cache has no status for the
	 *                       file.
	 * @return the cache status of the file, or the fallback status if the cache status is NONE.
	 */
	private CacheItem.Status resolveCacheStatus(String url, CacheItem.Status fallbackStatus) {
		// Without a cache service the status counts as NONE, so the fallback is returned.
		final CacheItem.Status cacheItemStatus = cacheService != null ? cacheService.getItemStatus(url) : CacheItem.Status.NONE;
		return cacheItemStatus != CacheItem.Status.NONE ? cacheItemStatus : fallbackStatus;
	}

	/**
	 * Synchronizes the UI with the service.
	 */
	private void syncWithService() {
		// Copies the service's playback state into the buttons, blink, progress and status text.
		// Playing and Stopped prefer the cache status, and fall back to PLAYING or STOPPED only
		// when the cache reports NONE.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startStatusBlink();
				updateStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {
				stopStatusBlink();
				updateStatusText(CacheItem.Status.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startStatusBlink();
				updateStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
				startStatusBlink();

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrack);
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							// While preparing, a remote episode that is not in the cache shows the
							// buffering message.
							if (cacheService == null || ! cacheService.hasFile(currentItem.url)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	private void startStatusBlink() {
		// The blink starts only once the current-time label has been looked up; the label is made
		// visible first.
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopStatusBlink() {
		// Stopping leaves the label in whatever visibility the last toggle set.
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
	}

	private void resetProgress() {
		// Resets both the bar and the label to zero, looking up the bar first if it was cleared in
		// onStop.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}
	private void setupSeekBar() {
		// Always looks the seek bar up again and needs the audio service. With a prepared service
		// on the shown episode, the bar tracks the live position; otherwise it shows the position
		// saved in the cache.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean isPlaylistPlayingThisActivity = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isPlayingCurrentTrack = isPlaylistPlayingThisActivity && audioService.currentTrackIndex == currentTrack;

			if (audioService.isPrepared() && isPlayingCurrentTrack) {
				// Max and position come from the service in milliseconds, which matches the max
				// that showTrack derives from the duration in seconds.
				seekBar.setMax(audioService.getDuration());

				final int curTime = audioService.getCurrentPosition();
				String curTimeText = "0:00";
				if (curTime > 0) {
					seekBar.setProgress(curTime);
					curTimeText = FormatUtils.formatMillis(curTime);
				} else {
					seekBar.setProgress(0);
				}

				setCurrentTime(curTimeText);

				final int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? FormatUtils.formatMillis(duration) : "0:00");
				if (audioService.isPlaying()) {
					// The first progressUpdater run is posted one second later. That runnable
					// keeps reposting itself while the service plays.
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				AudioItem currentItem = playlist != null ? playlist.getItem(currentTrack) : null;

				if (cacheService != null && currentItem != null) {
					int currentProgress = cacheService.getProgress(currentItem.url);
					if (currentProgress > 0) {
						seekBar.setProgress(currentProgress);
						setCurrentTime(FormatUtils.formatMillis(currentProgress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the old one on each call. Only a user drag moves the
			// service, and only when the shown episode is the one playing.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						final boolean isPlaylistPlayingThisActivity = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlaylistPlayingThisActivity && audioService.currentTrackIndex == currentTrack) {
							audioService.seekTo(progress);
						}
						// The label and the saved cache position follow the drag even when another
						// track is playing, so a later Play resumes from the chosen point.
						setCurrentTime(FormatUtils.formatMillis(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}
			});

			// The buttons show pause only when this episode is playing right now.
			final boolean isPlayingNow = audioService != null && audioService.isPlaying() && isPlayingCurrentTrack;
			updatePlayPauseButtons(isPlayingNow);
		}
	}

	private void addMenuItem(ContextMenu menu, int itemId, int titleResource) {
		// An id already in the menu is skipped, so branches that add the same entry twice produce
		// it once.
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResource);
		}
	}

	private void setCurrentTime(String timeString) {
		// Each label setter looks its view up once and then reuses the cached reference.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setStatusMessage(String statusMessage) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void updateGoToItemVisibility() {
		if (goToCurrentTrackItem != null) {
			// The menu is invalidated only when the visibility really changes, which avoids
			// rebuilding the menu on every broadcast.
			final boolean currentValue = goToCurrentTrackItem.isVisible();
			final boolean newValue = audioService != null && currentTrack != -1 && isPlaylistPlayingHere() && !isCurrentTrack();
			if (currentValue != newValue) {
				goToCurrentTrackItem.setVisible(newValue);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateMenuItems() {
		// Uses the same rules as onPrepareOptionsMenu, except that cancel is tied to DOWNLOADING
		// alone. Each item changes only when its value differs, and one invalidation covers all of
		// them.
		boolean needMenuUpdate = false;

		if (cacheService != null && playlist != null) {
			final String currentUri = getCurrentFileUrl();

			AudioItem currentItem = playlist.getItem(currentTrack);
			final boolean isUncachedRemote = currentItem != null && currentItem.isRemote() && ! cacheService.hasFile(currentUri);

			if (downloadItem != null) {
				final boolean currentValue = downloadItem.isVisible();
				final boolean newValue = isUncachedRemote && canDownload(currentUri);
				if (currentValue != newValue) {
					needMenuUpdate = true;
					downloadItem.setVisible(newValue);
				}
			}
			if (cancelDownloadItem != null) {
				final boolean currentValue = cancelDownloadItem.isVisible();
				final boolean newValue = isUncachedRemote && isDownloading(currentUri);
				if (currentValue != newValue) {
					needMenuUpdate = true;
					cancelDownloadItem.setVisible(newValue);
				}
			}
			if (deleteItem != null) {
				final boolean currentValue = deleteItem.isVisible();
				final boolean newValue = cacheService.hasFile(getCurrentFileUrl());
				if (currentValue != newValue) {
					needMenuUpdate = true;
					deleteItem.setVisible(newValue);
				}
			}
		}
		else {
			// Without a cache service or playlist, every visible download item is hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				needMenuUpdate = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				needMenuUpdate = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				needMenuUpdate = true;
				deleteItem.setVisible(false);
			}
		}
		if (needMenuUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void restoreSeekProgress(String uri) {
		// Only positive saved positions are applied; zero or none leaves the bar as it is.
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(FormatUtils.formatMillis(progress));
				}
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. The container's click runs the action of the
		// visible button, so tapping anywhere on it toggles playback.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void updateStatusFor(String uri) {
		// Does nothing without a bound cache service.
		if (cacheService != null) {
			final CacheItem.Status status = cacheService.getItemStatus(uri);
			updateStatusText(status);
		}
	}

	private void updateStatusText(CacheItem.Status status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the text; every other status shows its own display text.
			if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at currentTrack. Callers compare URLs
	 * against this value, and isCurrentFile rejects empty names.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(currentTrack);
			return currentItem != null ? currentItem.url : "";
		}
		return "";
	}

	/**
	 * The bar's progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private CacheItem.Status getCacheStatus(String url) {
		// Without a cache service the result is NONE, which showTrack treats as not downloading.
		return cacheService != null ? cacheService.getItemStatus(url) : CacheItem.Status.NONE;
	}

	/**
	 * Runs once a second while the service plays. It moves the bar only for the episode shown and
	 * stops reposting once playback pauses or stops; setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isPlayingCurrentTrack = false;
				final boolean isPlaylistPlayingThisActivity = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlaylistPlayingThisActivity && audioService.currentTrackIndex == currentTrack) {
					isPlayingCurrentTrack = true;
				}

				if (isPlayingCurrentTrack) {
					final int curTime = audioService.getCurrentPosition();
					if (curTime > 0) {
						seekBar.setProgress(curTime);
						setCurrentTime(FormatUtils.formatMillis(curTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service. If it yields null, the connection is
			// not marked as made.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioServiceConnected = true;

			// The seek bar is set up before the playlist reconciliation below, using the state at
			// the moment of connection.
			setupSeekBar();

			// If we have a Playlist, display the Track
			if (playlist != null) {
				Playlist updatedPlaylist = audioService.getPlaylist();
				if (updatedPlaylist != null && updatedPlaylist.size() != 0) {
					// The service already has this Playlist...just update if necessary
					boolean isPlaylistPlayingThisActivity = playlist.isSamePlaylist(updatedPlaylist);
					if (isPlaylistPlayingThisActivity) {
						// When both hold the same playlist, the service's copy is adopted, which
						// carries its current index and state.
						playlist = updatedPlaylist;
					} else if (updatedPlaylist.state != AudioService.PlaybackState.Preparing && updatedPlaylist.state != AudioService.PlaybackState.Playing && updatedPlaylist.state != AudioService.PlaybackState.Paused) {
						// Another Playlist is loaded, but no music is actually playing...replace it with this Playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// The service has no Playlist...start with this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so go-to and download items reflect the newly
				// connected service.
				supportInvalidateOptionsMenu();

				// If the current track is selected and paused, update the UI
				if (audioService != null) {
					// A paused service on the same item as the shown episode stops the blink, so
					// the position stays steady.
					if (playlist.getCurrentIndex() == currentTrack && audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							if (currentItem.isSameItem(audioService.getCurrentItem())) {
								stopStatusBlink();
							}
						}
					}
				}
			} else {
				Playlist updatedPlaylist = audioService.getPlaylist();
				if (updatedPlaylist != null && updatedPlaylist.size() > 0) {
					// With no playlist of its own, this screen takes over the service's playlist
					// only when the player type matches the value startPlayback sets. The class name must
					// also equal the playlist's activityClassName or contain its playlistId.
					if (audioService.getPlayerType() == 2) {
						String activityClassName = Podcast20893_Episode.this.getClass().getName();
						if (activityClassName.equals(updatedPlaylist.activityClassName) || activityClassName.contains(updatedPlaylist.playlistId)) {
							playlist = updatedPlaylist;
							// The adopted playlist's current index becomes the episode on screen.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			// Only the connection state is cleared; audioBindRequested stays set, so onStop still
			// unbinds.
			audioServiceConnected = false;
			audioService = null;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is marked bound even if the reference is null. Every later use
			// still checks cacheService itself.
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// If we have a current track, update the menu items
			if (cacheService != null) {
				// The shared cache file is selected and the episode list's file is merged into it;
				// AudioCacheServiceReceiver's LOADED branch watches these two names.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast20893_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrack);
					if (currentItem != null) {
						updateStatusFor(currentItem.url);

						boolean isPlayingCurrentTrack = false;
						if (audioService != null) {
							final boolean isPlaylistPlayingThisActivity = playlist.isSamePlaylist(audioService.getPlaylist());
							if (isPlaylistPlayingThisActivity && audioService.currentTrackIndex == currentTrack) {
								isPlayingCurrentTrack = true;
							}
						}
						// The saved position is restored only when the service is not playing this
						// episode, because the live position wins in that case.
						if (audioService == null || ! isPlayingCurrentTrack) {
							restoreSeekProgress(currentItem.url);
						}
					}
					// Download, cancel and delete visibility can be computed only once the cache
					// is known.
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	private Blinker statusBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each run flips visibility, so repeated runs make the current-time label flash.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = ! statusBlinkVisible;
			}
		}
	});


	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the preferred player type stored in the field.
			startPlayback(playerType);
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Pause applies only when the service is on the episode shown.
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to playback broadcasts from the audio service; every branch checks that the event
		 * concerns the episode on screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ValraDex.Surah_Yasin.broadcast.STATE_CHANGED".equals(action)) {
				String playStateString = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.STATE");
				int playerType = intent.getIntExtra("com.ValraDex.Surah_Yasin.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = intent.getParcelableExtra("com.ValraDex.Surah_Yasin.extra.CURRENT_ITEM");

				boolean currentItemMatches = false;

				// If the current item matches our Playlist's current item, do the update
				if (
						playerType == 2
								&& playlist != null
								&& currentItem != null
								&& playlist.getCurrentIndex() == currentTrack
								&& currentItem.isSameItem(playlist.getCurrentItem())) {
					// A state change counts only when the player type is 2, the shown episode is
					// the playlist's current one and the service's item is that same item.
					currentItemMatches = true;
				}

				if (currentItemMatches) {
					// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
					// any other string, including null.
					final AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(playStateString);
					updatePlayPauseButtons(playState == AudioService.PlaybackState.Playing);

					if (playState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						startStatusBlink();
						updateStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.PLAYING));
					} else if (playState == AudioService.PlaybackState.Paused) {
						stopStatusBlink();
						updateStatusText(CacheItem.Status.PAUSED);
					} else if (playState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startStatusBlink();
						updateStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.STOPPED));
					} else if (playState == AudioService.PlaybackState.Preparing) {
						startStatusBlink();

						if (playlist != null) {
							AudioItem shownItem = playlist.getItem(currentTrack);
							if (shownItem != null) {
								if (shownItem.isRemote()) {
									if (cacheService == null || ! cacheService.hasFile(shownItem.url)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// Starting playback may change the service's track, so the go-to item is
					// rechecked.
					if (playState == AudioService.PlaybackState.Playing) {
						updateGoToItemVisibility();
					}
				}
				else {
					// A state change for another item shows this episode as idle: progress reset,
					// play button visible, label blinking.
					resetProgress();
					updatePlayPauseButtons(false);
					startStatusBlink();
				}
			} else if ("com.ValraDex.Surah_Yasin.broadcast.POSITION_CHANGED".equals(action)) {
				final String file = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FILE");
				if (isCurrentFile(file)) {
					// Get the current position
					final int curTime = intent.getIntExtra("com.ValraDex.Surah_Yasin.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(curTime);
						setCurrentTime(FormatUtils.formatMillis(curTime));
					}

					if (cacheService != null) {
						cacheService.setProgress(file, curTime);
					}
				}
			} else if ("com.ValraDex.Surah_Yasin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.ValraDex.Surah_Yasin.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to a new track; -1, the value used when the extra
				// is missing, still goes through showTrack.
				final int newTrack = intent.getIntExtra("com.ValraDex.Surah_Yasin.extra.TRACK_INDEX", -1);
				if (newTrack != currentTrack) {
					showTrack(newTrack);
				}
			} else if ("com.ValraDex.Surah_Yasin.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// The error status is shown only while the audio service is bound.
					updateStatusText(CacheItem.Status.ERROR);
				}
			}
		}

	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles downloader broadcasts, each applied only when FROM_URI equals the shown
		 * episode's URL.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String message;
			final String action = intent.getAction();
			if ("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					final long progressInBytes = intent.getLongExtra("com.ValraDex.Surah_Yasin.extra.PROGRESS_BYTES", 0);
					final long totalInBytes = intent.getLongExtra("com.ValraDex.Surah_Yasin.extra.TOTAL_BYTES", 0);

					// With a known total the status shows progress of total, and the bar uses the
					// values from FormatUtils.toMegabytes. If they were 5 and 20, the bar shows 5
					// of 20 and stays visible; once progress reaches the total it is hidden.
					if (totalInBytes > 0) {
						message = context.getString(R.string.downloading_x_of_y_bytesize);
						message = FormatUtils.formatBytesOfTotal(context, progressInBytes, totalInBytes, message);
						setStatusMessage(message);

						final int progressInMB = FormatUtils.toMegabytes(progressInBytes);
						final int totalInMB = FormatUtils.toMegabytes(totalInBytes);

						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalInMB);
							downloadProgress.setProgress(progressInMB);
							downloadProgress.setVisibility(progressInMB < totalInMB ? View.VISIBLE : View.GONE);
						}
					} else {
						// A total of 0 means the size is unknown, so only the bytes received so
						// far are shown and the bar is left untouched.
						message = context.getString(R.string.downloading_x_bytesize);
						message = FormatUtils.formatBytes(context, progressInBytes, message);
						setStatusMessage(message);
					}

					updateMenuItems();
				}
			} else if ("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					updateStatusText(CacheItem.Status.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.ValraDex.Surah_Yasin.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					message = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.ERROR_MESSAGE");
					// An error message from the downloader is shown inside error_message; without
					// one, the generic ERROR status text appears.
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						updateStatusText(CacheItem.Status.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	/**
	 * Ids for the context menu entries; they must stay distinct for the switch in
	 * onContextItemSelected and for addMenuItem's check for duplicates.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	/**
	 * The receivers are null whenever they are unregistered; onStart registers only when they are
	 * null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Bound audio service, set by audioConnection and cleared on disconnect and in onStop; every
	 * use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Bound cache service, set by cacheConnection and cleared on disconnect and in onStop; without
	 * it several actions fall back to intents.
	 */
	private AudioCacheService cacheService;
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to cache service broadcasts. Every branch except LOADED applies only to the URL
		 * of the episode shown.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String message;
			final String action = intent.getAction();
			if ("com.ValraDex.Surah_Yasin.AudioCache.broadcast.LOADED".equals(action)) {
				message = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FILENAME");
				// Only loads of the shared cache file or this podcast's file refresh the menu
				// items.
				if (message != null && (message.equals("audio_cache.dat") || message.equals("Podcast20893_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.ValraDex.Surah_Yasin.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			} else if ("com.ValraDex.Surah_Yasin.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.Surah_Yasin.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					hideDownloadProgress();

					updateMenuItems();

					// DOWNLOADED and ALREADY_IN_CACHE both end with the file cached, so the bar is
					// hidden and the status shows DOWNLOADED.
					updateStatusText(CacheItem.Status.DOWNLOADED);

					// Store the downloaded status, with the playback position if known
					if (fromUri != null && cacheService != null && playlist != null) {
						// -1 stands for "no position known". Without an audio service on this
						// episode only the DOWNLOADED status is stored.
						int progress = -1;
						// The live position is used when the service's current item is this file.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)) {
							// Get the current playback time
							progress = audioService.getCurrentPosition();
						}
						if (progress != -1) {
							cacheService.setProgressAndStatus(fromUri, progress, CacheItem.Status.DOWNLOADED);
						} else {
							cacheService.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
						}
					}
				}
			} else if ("com.ValraDex.Surah_Yasin.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// The deleted message stays for 4.5 seconds. Then the status is rebuilt from
					// the service's play or pause state, or from the cache, and the menu is
					// refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheItem.Status.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheItem.Status.PAUSED);
									} else if (cacheService != null) {
										updateStatusText(cacheService.getItemStatus(getCurrentFileUrl()));
									}
								} else if (cacheService != null) {
									updateStatusText(cacheService.getItemStatus(getCurrentFileUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast20893_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.ValraDex.Surah_Yasin.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					updateStatusText(CacheItem.Status.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.ValraDex.Surah_Yasin.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					message = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						updateStatusText(CacheItem.Status.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.ValraDex.Surah_Yasin.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String file = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
					final String status = intent.getStringExtra("com.ValraDex.Surah_Yasin.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be the name of a CacheItem.Status constant,
						// because valueOf throws for any other string.
						updateStatusText(CacheItem.Status.valueOf(status));
						updateMenuItems();
					}
				}
			}
		}
	}
}
