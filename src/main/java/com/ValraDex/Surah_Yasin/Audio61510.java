/*
 * Presents an audio playlist screen that gets its playlist from resource arrays or from a saved
 * JSON file, shows it in a RecyclerView and drives playback through a bound AudioService.
 * Transport buttons, the seek bar, the shuffle and repeat toggles and the row context menu either
 * send intents to the service or change the shared Playlist. Local broadcasts from the service and
 * from the playlist manager come back through the inner receivers, which update the title, times,
 * seek bar and list. Shuffle and repeat modes are stored in shared preferences and applied to both
 * the local playlist and the service's copy. The service is bound in onStart and released in
 * onStop, together with the receivers. Track info is fetched while a progress dialog shows, and
 * setting a ringtone, notification or alarm sound passes write-settings and storage permission
 * checks before SetRingtoneService is started.
 */
package com.ValraDex.Surah_Yasin;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio61510 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        SelectionHandler.ItemSelectListener,
        SelectionHandler.ContextMenuListener
{
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Stays -1 until onCreate replaces it with the app's default theme; the share actions pass it
     * to AppResources.getAppName when building the fallback share text.
     */
    int toolbarTheme = -1;
    /**
     * Last toolbar color reported by onToolbarSwatchReady, applied as the background of the music
     * controls bar; a reported -1 leaves it unchanged.
     */
    private int toolbarSwatchColor;

    /**
     * -1 means no pending request. storageRequestCode holds the sound kind (1 to 3) and
     * pendingPosition the list position of the track.
     */
    private int storageRequestCode = -1;
    private int pendingPosition = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     Holds the parsed playlist resource.
     */
    private Playlist playlist;

    private CacheManager pendingLoader;

    /**
     * Refreshed from PodcastPreferences on every onStart; STREAM is only the value before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Starting tints, used until applyThemeColors runs at the end of onCreate and again from
     * onToolbarSwatchReady. accentColor tints the transport buttons, title and times and marks an
     * active shuffle or repeat mode; iconColor tints the mode indicators while a mode is off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * Set from the binder in playerConnection. It keeps its value after onServiceDisconnected and
     * is only dropped in onDestroy, so most uses go through isCurrentPlaylistPlaying or a null
     * check first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection arrives. serviceBinding is raised as soon as
     * bindService is called, so onStart does not bind again while a connection is pending. onStop
     * unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Non-null only while registered with the local broadcast manager. onStart registers when it
     * is null and onStop unregisters and nulls it, so each start and stop pair registers exactly
     * once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled by cacheConnection. When cacheService is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Registered and dropped on the same onStart and onStop pattern as audioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     Allow user to set ringtone on compatible devices.
     */
    private boolean ringtoneAllowed = true;

    /**
     Allow user to set notification sound on compatible devices.
     */
    private boolean notificationAllowed = true;

    /**
     Allow user to set alarm sound on compatible devices.
     */
    private boolean alarmAllowed = true;

    /**
     Allow user to share audio item.
     */
    private boolean shareAllowed = true;

    /**
     Show the share action in the toolbar.
     */
    private boolean shareActionAllowed = true;

    /**
     * Phase of the paused-time blink: the next blinker tick shows the current time when true and
     * hides it when false.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity object is constructed, so it posts to the main thread; track-info
     * callbacks use it to remove and show dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and dropped in onStop so a sync does not run on past the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track info dialog state. trackInfoView is the inflated dialog content, and the strings below
     * fill its sections in onPrepareDialog, where a null or empty string hides that whole section.
     * trackInfoScrollY restores the description scroll. Everything except the view is written to
     * and read back from the saved instance state.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending. The progress dialog's preparation reads it to start the
     * lookup, and onCreate treats a saved value as a track info dialog being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and the
     * completion paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so writes on one thread are visible to the others; isNewStreamUrl compares
     * stream URLs against it.
     */
    volatile String lastBadStreamUrl;

    /**
     * True when the resource arrays describe a playlist the playlist manager must expand; only
     * then is the saved JSON file loaded, saved in onStop and re-read in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and autoPlayTrack is -1, the first track plays once both the playlist and the
     * service are present; refreshList and onServiceConnected clear it after acting.
     */
    private boolean playFromStart;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean configChanging;

    /**
     * The options-menu refresh item, held only when needRefreshAction is set. It is null before
     * the menu is built, which is why showRefreshProgress may have to defer through
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the refresh item existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. Its OK button and cancel clear
     * it, and onCreate uses it to load the saved playlist with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * Views looked up lazily by the setters below; onStop nulls titleView and seekBar so the next
     * use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTitleText, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to tell whether a real title is
     * shown.
     */
    private String statusText;

    /**
     * Display rotation read once in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     If autoPlayTrack > -1, plays the track at that index
     when the service is bound. If autoPlayTrack == -1,
     does nothing. Then sets autoPlayTrack to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection =
            new ServiceConnection() {
                // Runs when the bind from onStart or playTrack completes and decides which
                // Playlist object is shared. A non-empty service playlist for the same list
                // replaces the local one, so both use the service's copy with its current index.
                // An empty or missing one is replaced by the local list. A different list is left
                // alone unless an auto-play request follows. Pending auto-play runs here without
                // checking whether the service is already playing something, unlike refreshList.
                @Override
                public final void onServiceConnected(
                        ComponentName className,
                        IBinder service)
                {
                    // The binder is cast to this app's LocalBinder and serviceRef.get() supplies
                    // the service; the steps below check audioService for null before using it.
                    audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
                    serviceBound = true;

                    // Update the playback UI
                    updatePlaybackUi();

                    // A paused track of this playlist starts the slow blink at once, because
                    // broadcasts sent while the receiver was unregistered are not seen.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }

                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;
                                // errorCount is reset whenever the service gets or keeps this
                                // playlist, and setUseCache receives isCacheEnabled(), which is
                                // always false.
                                audioService.errorCount = 0;
                                audioService.setUseCache(isCacheEnabled());

                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.setPlaylist(servicePlaylist);
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.errorCount = 0;
                            audioService.setUseCache(isCacheEnabled());
                        }

                        // autoPlayTrack wins over playFromStart; both are cleared so a later
                        // reconnect does not start the same track again.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            playFromStart = false;
                        } else if (playFromStart) {
                            playTrack(0);
                            playFromStart = false;
                        }
                    }

                    // Update shuffle and repeat modes
                    updateModeIndicators();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                    // Only the flag is cleared; audioService keeps its last value until onDestroy.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder) {
                    // selectFile runs before loadAndMerge, so the merge of Audio61510_cache.dat
                    // happens after the service has been pointed at audio_cache.dat.
                    cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
                    cacheBound = true;

                    cacheService.selectFile("audio_cache.dat");

                    cacheService.loadAndMerge(
                            "Audio61510_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                    // Clears the bound flag and the pending loader; cacheService itself keeps its
                    // old value.
                    cacheBound = false;
                    pendingLoader = null;
                }
            };

    /**
     Slow blinker for the current time when music is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick applies the current phase and then flips it, so the time alternates between
        // visible and invisible. Nothing happens until the time view has been looked up, and
        // stopBlink leaves it visible.
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ?
                                View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service once per second while playing. A position of -1 is passed to the seek
        // bar unchanged and shown as 0:00. It posts itself again only while the service reports
        // playing, so the chain ends after a pause or stop, and updatePlaybackUi starts a new one.
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);

                        setCurrentTimeText(FormatUtils.formatMillis(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Post a delayed update
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item through the listening_to string. With a title,
     * whichever of artist, album and year are present follow in parentheses, comma separated:
     * title T, artist A and year Y with no album give "T (A, Y)", and album B alone gives "T (B)".
     * A shareable item then gets a space and its URL appended. Without a title the URL alone is
     * used, and with neither the string is formatted with an empty value.
     */
    private String nowPlayingText(AudioItem item)
    {
        String trackTitle = "";

        if (item != null)
        {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0)
            {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null &&
                        artist.length() > 0;

                boolean hasAlbum = album != null &&
                        album.length() > 0;

                boolean hasYear = year != null &&
                        year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";

                    if (hasArtist) {
                        itemTitle += artist;

                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }

                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            itemTitle += album;

                            if (hasYear) {
                                itemTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            itemTitle += year;
                        }
                    }

                    itemTitle += ")";
                }

                trackTitle = itemTitle;

                if (item.isShareable()) {
                    String url = item.url;
                    if (trackTitle.length() > 0)
                        trackTitle += " ";

                    trackTitle += url;
                }

            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    trackTitle = item.url;
            }
        }

        return getString(R.string.listening_to,
                trackTitle);
    }

    /**
     * Sets the track at the given list position as ringtone (1), notification sound (2) or alarm
     * (3), asking for storage permission first when needed. The position comes from the context
     * menu. requestCode, the sound kind (1 to 3, not a RingtoneManager type), doubles as the
     * permission request code, so onRequestPermissionsResult maps 1, 2 and 3 back to the same
     * sound types.
     */
    private void setSoundWithPermission(int requestCode,
                                        int position)
    {
        // Stored before any check so the asynchronous paths (rationale dialog, permission result,
        // write-settings screen) can resume with the same kind and position.
        storageRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system wants a rationale, a confirm dialog comes first. OK asks for the
            // permission with the stored code, while Cancel or dismissing the dialog drops the
            // pending request. The method returns either way, and any grant arrives in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need the storage permission

                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // Request the storage permission
                                        ActivityCompat.requestPermissions(Audio61510.this,
                                                new String[]
                                                        {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                storageRequestCode);

                                        break;
                                    }

                                    default: {
                                        storageRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }

                            }
                        },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            storageRequestCode = -1;
                            pendingPosition = -1;
                        }
                    });
                return;
            }

            // Request the storage permission
            ActivityCompat.requestPermissions(this,
                    new String[]
                            {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

            // The sound is applied later by onRequestPermissionsResult, which also clears the
            // pending fields.
            return;
        }

        // Permission already held, so the sound is applied now. Unknown codes fall into default
        // and do nothing, and the pending fields are cleared afterwards in every case.
        switch (requestCode) {
            default: {
                break;
            }

            case 1: {
                // Ringtone
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                // Notification
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                // Alarm
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        storageRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     Asks the playlist manager to load the saved playlist.

     @param maxAgeMillisec Maximum age in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillisec)
    {
        // The playlist manager reads Audio61510_playlist.json in its own service. The answer comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
        // and not-loaded leads to expanding the playlist from the resource arrays.
        Intent intent = new Intent(
                "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.action.LOAD", null,
                this, Audio61510_PlaylistManager.class);

        intent.putExtra(
                "com.ValraDex.Surah_Yasin.PlaylistManager.extra.FILENAME",
                "Audio61510_playlist.json");

        intent.putExtra(
                "com.ValraDex.Surah_Yasin.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisec);

        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream; TrackMetadata.none() is matched by identity
     * and treated like null. With metadata, the title is the item title followed by two line
     * breaks and the song title when that is not empty, and the stream block lists server status
     * (online when serverStatus is non-zero), current and unique listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are always cleared so those dialog
     * sections stay hidden.
     */
    private void applyStreamMetadata(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastText;

        if (metadata != null &&
                metadata != TrackMetadata.none()) {
            String lineBreak = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + lineBreak + lineBreak + metadata.getSongTitle() :
                    item.title;

            shoutcastText = new StringBuilder()
                    .append(getString(
                            metadata.serverStatus != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline))
                    .append(lineBreak)
                    .append(getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners))
                    .append(lineBreak)
                    .append(getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners))
                    .append(lineBreak)
                    .append(getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners))
                    .append(lineBreak)
                    .append(getString(
                            R.string.metadata_bitrate,
                            metadata.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a live-stream lookup. The pending task and item are cleared at once, and the dialog
     * swap is posted through handler so it runs on the main thread whatever thread calls this.
     * There the progress dialog is removed rather than dismissed, so it is rebuilt fresh next
     * time; the fields are filled, the scroll is reset to the top and the details dialog is shown.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    applyStreamMetadata(item, metadata);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with iconColor, while SHUFFLE keeps whatever
     * icon is set and tints it with accentColor. Any other value resets the icon, tints it with
     * iconColor and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            switch (shuffleMode) {
                default: {
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                }

                case SHUFFLE: {
                    color = accentColor;
                    break;
                }

                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object, then updates the indicator, stores the mode name under PLAYLIST_MODE and
     * shows the optional message. A null or empty message, as passed from the options menu, shows
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service copy gets the same mode. To keep both lists in the same random order, the
        // local shuffle order is copied when its length matches the service item count or when the
        // service has no items. For example a 5-entry order is copied onto a 5-item service list,
        // while a 4-item service list is shuffled on its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;

                if (playlist != null) {
                    // Reuse the local shuffle order when it fits the service playlist
                    if (playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                                    servicePlaylist.items.size() == 0 ||
                                    (playlist.shuffleOrder.size() ==
                                            servicePlaylist.items.size()))) {
                        servicePlaylist.shuffleOrder =
                                new ArrayList<>(playlist.shuffleOrder);

                        shuffled = true;
                    }
                }

                if (!shuffled)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the mode is stored before this method returns;
        // readSavedShuffleMode reads it back by name.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. The final
     * tint is iconColor for OFF and accentColor for ONE_TRACK and ALL_TRACKS; values outside these
     * cases get the plain icon in iconColor and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton =
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;

            switch (repeatMode) {
                default: {
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                }

                case OFF: {
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     Sets the repeat mode on the service and the playlist and stores it.

     @param repeatMode The repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Indicator, saved preference and toast follow as in setShuffleMode; a null or empty
        // message, as passed from the options menu, skips the toast.
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     Shows a dialog with the given message, button listener and cancel listener.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share buttonListener, so callers tell them apart by checking for
        // BUTTON_POSITIVE; back or a touch outside reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while playing and while the service holds this screen's
        // playlist; otherwise the play button shows. Once both views are found, exactly one of
        // them is visible after each call.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // False for a missing service, a null or empty name, or a file absent from the cache
        // directory.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    private boolean isNewStreamUrl(String url)
    {
        // False for null. While lastBadStreamUrl is null, any other value counts as new.
        return url != null && !url.equals(lastBadStreamUrl);
    }

    private void requestWriteSettingsPermission(int requestCode,
                                                int position)
    {
        // As in setSoundWithPermission, the kind and position are stored first. The system screen
        // returns with request code 50 to onActivityResult, which retries only if writing is now
        // allowed. Cancel or dismissing the dialog clears the pending request.
        storageRequestCode = requestCode;
        pendingPosition = position;

        // Explain to the user why we need write settings permission

        showConfirmDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                // Open the write settings screen
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this app
                                // only.
                                intent.setData(Uri.parse("package:" +
                                        "com.ValraDex.Surah_Yasin"));

                                startActivityForResult(intent, 50);
                                break;
                            }

                            default: {
                                storageRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        storageRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping playback on the same track. If
     * the service's list has the same content as the local field, only the state is copied. If the
     * content differs and it is another list entirely, the method returns without touching the
     * service. Otherwise the track the service is playing is found in the new list and made
     * current, the playback state is copied, and the new list is installed with a fresh error
     * count.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // resetComparison is called before each contentEquals check here.
                Playlist.resetComparison();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while its item is still the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by URL: if the playing track's entry moved
                    // from 3 to 5, indexOf returns 5. A -1 or otherwise invalid result leaves the
                    // new list's index unchanged.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();

                    if (serviceTrackIndex == -1 ||
                            !servicePlaylist.getItem(serviceTrackIndex).isSameItem(
                                    audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();

                        if (nowPlaying != null) {
                            serviceTrackIndex = newPlaylist.indexOf(nowPlaying);

                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUrl(nowPlaying.url);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                // The playback state is copied whenever the service had a playlist, even when the
                // content matched.
                newPlaylist.state = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist; the new list is then installed
            // without any index or state change.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void showToast(String text)
    {
        // Null or empty text is ignored, so no empty toast appears.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);

                toast.show();
            }
        }
    }

    /**
     * A titleTextColor of -1 means none. The accent is then derived from the toolbar theme's
     * foreground color; if the theme attribute is missing, the accent keeps its previous value.
     * The icon color is a secondary color taken from the toolbar theme, or the accent when no
     * theme is set.
     */
    private void applyThemeColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarThemeRes =
                    ThemeUtils.getAttributeResourceId(this,
                            R.attr.toolbar_theme);

            if (toolbarThemeRes != 0) {
                int color =
                        ThemeUtils.getSwatch(this,
                                toolbarThemeRes);
                titleTextColor = ThemeUtils.getTitleTextColor(color);
                accentColor = titleTextColor;
            }
        } else {
            accentColor = titleTextColor;
        }

        // The icon color starts equal to the accent and becomes the toolbar theme's secondary
        // color when the theme attribute resolves, with the accent passed along to
        // getSecondaryColor.
        iconColor = accentColor;

        int themeRes =
                ThemeUtils.getAttributeResourceId(this,
                        R.attr.toolbar_theme);

        if (themeRes != 0) {
            iconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getSwatch(this, themeRes),
                    accentColor);
        }

        // The transport buttons, title and both times take the accent; only the shuffle and repeat
        // indicators take iconColor.
        ImageView imageView =
                findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView =
                findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView =
                findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView =
                findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Checks, in order: mounted external storage, a playlist, an item at a valid index, not a live
     * stream and, for ringtones only, a phone radio. Each failure shows a long toast and stops. On
     * success SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type. typeCode must be one of the three RingtoneManager types, because
     * getSoundTypeName throws for any other.
     */
    private void setTrackAsSound(int index, int typeCode)
    {
        if (isExternalStorageMounted()) {

            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(typeCode)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    if (!hasCellularNetwork() &&
                            typeCode == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra(
                            "com.ValraDex.Surah_Yasin.SetRingtoneService.AUDIO_ITEM",
                            audioItem);

                    intent.putExtra(
                            "com.ValraDex.Surah_Yasin.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);

                    intent.putExtra(
                            "com.ValraDex.Surah_Yasin.SetRingtoneService.RINGTONE_TYPE",
                            typeCode);

                    startService(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(typeCode)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the total-time view up once and reuses it; without the view the call does nothing.
     */
    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     Plays the track at the specified index in the adapter
     and binds to the service if it is not bound yet.
     */
    private void playTrack(int index)
    {
        // Set the playlist index to the track number
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter, not the playlist. With no adapter item or no connected
        // service nothing is played, so calls made before the service connects do nothing;
        // autoPlayTrack and playFromStart cover that case.
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            // The playlist and a cleared error count are handed over before the play intent, so
            // the service plays from this list; cache use is switched off for this playback.
            audioService.setUseCache(false);

            // Start service
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra(
                    "com.ValraDex.Surah_Yasin.extra.TRACK_INDEX",
                    index);

            startService(intent);

            // Dropping the cached title view makes the next setTitleText look it up again.
            titleView = null;

            // If the service is not bound yet, the same intent is used to bind, and the UI refresh
            // then happens in onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;

                // Bind to the service
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; the current-time view found here is also the one the
     * blinker toggles.
     */
    private void setCurrentTimeText(String currentTimeText)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Constant false, so every setUseCache(isCacheEnabled()) call turns the service's cache use
     * off.
     */
    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Only TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM are accepted; anything else, such as the request code 3 used for alarms,
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String typeName;

        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " +
                        soundType);
            }

            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
        }

        return typeName;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved title survives
     * recreation.
     */
    private void setTitleText(String titleText)
    {
        statusText = titleText;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A playlist built only with a
     * name, the current modes and this activity's class is placed in the manager's static slot
     * before the EXPAND intent is sent. The intent names the four resource arrays and the JSON
     * file, and SAVE_AFTER_EXPANDING asks the manager to write the result. The refresh spinner
     * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void loadExpandedPlaylist()
    {
        // Expand the playlist from the resource arrays
        Intent intent = new Intent(
                "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio61510_PlaylistManager.class);

        Playlist.Builder builder =
                new Playlist.Builder(this);

        builder.name = "Audio61510/playlist_0";

        builder.creationMode = Playlist.CreationMode.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.activityClassName = getClass().getName();

        Audio61510_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ValraDex.Surah_Yasin.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio61510_track_files);

        intent.putExtra("com.ValraDex.Surah_Yasin.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio61510_track_titles);

        intent.putExtra("com.ValraDex.Surah_Yasin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio61510_track_descriptions);

        intent.putExtra("com.ValraDex.Surah_Yasin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio61510_track_types);

        intent.putExtra("com.ValraDex.Surah_Yasin.PlaylistManager.extra.FILENAME",
                "Audio61510_playlist.json");

        intent.putExtra("com.ValraDex.Surah_Yasin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     Loads the playlist into the list adapter.
     */
    protected void refreshList()
    {
        // Called before onCreate has found the list, it does nothing.
        if (recyclerView == null) {
            return;
        }

        // Set the adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as its click and context-menu
            // listener; later calls only swap the playlist into it.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Auto-play here starts only if the service is stopped, or paused on another playlist, so
        // it never interrupts a track that is playing or this list's paused track. autoPlayTrack
        // is consumed either way; with no service it is left for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isNowPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isNowPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!playFromStart) {
                    return;
                }

                boolean isNowPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isNowPlaying)) {
                    playTrack(0);
                }
            }

            playFromStart = false;
        }
    }

    /**
     * Mode preferences live in a file shared under the AudioActivity name, while scroll data goes
     * to this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ValraDex.Surah_Yasin.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved preference first, then the local playlist, then the service, then OFF. Because
     * readSavedRepeatMode defaults to OFF, the later fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = readSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Returns the stored REPEAT_MODE name as an enum, OFF when none is stored; a stored name that
     * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();

            String modeName = prefs.getString("REPEAT_MODE",
                    defaultValue);
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Returns the stored PLAYLIST_MODE name as an enum, SEQUENTIAL when none is stored; an unknown
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();

            String modeName = prefs.getString("PLAYLIST_MODE",
                    defaultValue);
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Jumps the list to the index saved by saveScrollPosition, or 0 when nothing was saved;
     * refreshList calls it after every adapter update.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            // Scroll to this position in the list
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition()
    {
        // Get the current list position
        if (layoutManager != null) {
            // -1 means no item is fully visible, as with an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    // Save the list position
                    editor.putInt("listIndex", index);

                    // Playlist instance state
                    if (playlist != null) {
                        // The playlist's state name and current index are stored alongside the
                        // scroll index in the same commit.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar and the current time back to the start without touching the total time.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     Returns true if this activity's playlist is the one loaded in the service,
     otherwise returns false.

     @return boolean
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API level M there is no separate write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True when there is no TelephonyManager or when the device reports a phone type. Only
     * PHONE_TYPE_NONE gives false, which hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasCellularNetwork()
    {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Compares the storage state with MEDIA_MOUNTED only; a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in progressWhenReady for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress()
    {
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        progressWhenReady = pending;
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Redraws the controls from the service, looking the seek bar up fresh each time and doing
     * nothing without one. When the service holds this playlist the bar is enabled and, once the
     * service is prepared, gets its maximum, position, times and title; an unprepared service only
     * resets the bar. Otherwise the controls show an idle no-track state and the list is redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // Update the player UI for the audio service state

                seekBar.setMax(audioService.getDuration());

                // The service's title replaces the shown one only when none is known or the
                // no_track text is shown, so a message set by the receiver is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }

                // A -1 position is shown as 0:00 with the bar at 0; the duration below follows the
                // same rule.
                int progress = audioService.getCurrentPosition();

                if (progress != -1) {
                    seekBar.setProgress(progress);

                    setCurrentTimeText(FormatUtils.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTimeText(FormatUtils.formatMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the one-second progress chain only while playing; a paused track shows a
                // fixed position.
                if (audioService.isPlaying()) {
                    // Start updates
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service holds this playlist; the time label
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(FormatUtils.formatMillis(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) { }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) { }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);

        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");

        setTitleText(getString(R.string.no_track));

        stopBlink();

        // Refresh the list
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     Saves the playlist.
     */
    private void savePlaylist()
    {
        // The playlist travels through the manager's static current-playlist slot, set before the
        // SAVE intent is sent; the file name is the one loadPlaylist reads.
        Intent intent = new Intent(
                "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.action.SAVE", null,
                this, Audio61510_PlaylistManager.class);

        intent.putExtra(
                "com.ValraDex.Surah_Yasin.PlaylistManager.extra.FILENAME",
                "Audio61510_playlist.json");

        // Set the playlist
        Audio61510_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Both indicators are drawn from getShuffleMode and getRepeatMode, so saved preferences decide
     * what they show.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until the current-time view is known; otherwise stops the blinker and leaves
     * the time visible whatever phase the blink was in.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClicked(int position)
    {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) return;

        playTrack(position);
    }

    /**
     * Builds the long-press menu for one row. The group id carries the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the list position;
     * onContextItemSelected reads both back. A missing playlist or invalid position leaves the
     * menu empty. The track info entry appears only when the row has an item, and the ringtone
     * entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null ||
                !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);

        // Set the menu header title
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasCellularNetwork()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio61510_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
     * now allowed and a request is still pending, it restarts through setSoundWithPermission,
     * which may still ask for storage; otherwise the pending request is dropped. super runs for
     * every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (storageRequestCode != -1 && pendingPosition != -1) {
                    setSoundWithPermission(storageRequestCode, pendingPosition);
                }
            } else {
                // Write settings permission was not granted
                storageRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only while it holds this playlist, and otherwise just move the local
     * selection and redraw the list without playing. Shuffle toggles between its two modes and
     * repeat cycles through its three.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service first and resumes at the playlist's
                // current index, or 0 without a playlist; nothing is sent while the service is not
                // connected.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int trackIndex = 0;

                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();

                intent.putExtra(
                        "com.ValraDex.Surah_Yasin.extra.TRACK_INDEX",
                        trackIndex);

                intent.putExtra(
                        "com.ValraDex.Surah_Yasin.extra.PLAYER_TYPE",
                        0);

                startService(intent);
            }

            return;
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }

            return;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }

            return;
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // With a playlist that is not in the service, previous only changes the
                // highlighted current index.
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }

            return;
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(
                            Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }

            return;
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Set shuffle on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

            } else {
                // Set shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Toggle repeat mode
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
            // its own toast.
            switch (mode) {
                default: break;

                case OFF: {
                    // Change to repeat track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));

                    break;
                }

                case ONE_TRACK: {
                    // Change to repeat all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));

                    break;
                }

                case ALL_TRACKS: {
                    // Change to repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));

                    break;
                }
            }
        }
    }

    /**
     * Handles the row context menu: the item id is the list position and the group id the action,
     * and -1 or an unknown group goes to super. Sound actions first need write-settings access and
     * then storage access. Known groups return true even when their checks stop them from doing
     * anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            default: {
                return super.onContextItemSelected(item);
            }

            case 1: {
                // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        // Request write settings permission
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;
            }

            case 2: {
                // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        // Request write settings permission
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;
            }

            case 3: {
                // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        // Request write settings permission
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;
            }

            case 4: {
                // Share
                if (shareAllowed) {
                    // Share builds its text with nowPlayingText, falling back to the app-name
                    // sentence if that were empty. A missing playlist or item gives an error toast
                    // and no share intent.
                    Intent share = null;

                    int errorMessageId = 0;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String nowPlaying =
                                    nowPlayingText(audioItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying =
                                        getString(R.string.listening_to,
                                                AppResources.getAppName(this, toolbarTheme));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");

                            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }

                    if (errorMessageId != 0) {

                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }

                break;
            }

            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(position);

                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;

                        // Only the item is recorded here; preparing the progress dialog starts the
                        // actual lookup.
                        showDialog(3);
                    }
                }

                break;
            }

            case 11: {
                // Download and play

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Only remote items that are not live streams can be downloaded; others end
                    // the action silently.
                    if (audioItem == null ||
                            !audioItem.isRemote() ||
                            audioItem.type.isLiveStream()) {
                        break;
                    }

                    // The play intent is wrapped in a PendingIntent so the cache service can start
                    // playback after the download. Each PendingIntent gets its own IdGenerator
                    // request code, which keeps it distinct from other pending intents for the
                    // same service.
                    int requestCode = IdGenerator.nextId();

                    String title = audioItem.title;

                    Intent intent = new Intent(
                            "com.ValraDex.Surah_Yasin.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                    intent.putExtra(
                            "com.ValraDex.Surah_Yasin.extra.TRACK_INDEX",
                            position);

                    intent.putExtra(
                            "com.ValraDex.Surah_Yasin.extra.PLAYER_TYPE",
                            0);

                    if (playlist != null) {
                        intent.putExtra(
                                "com.ValraDex.Surah_Yasin.extra.PLAYLIST_ID",
                                playlist.playlistId);
                    }

                    intent.putExtra(
                            "com.ValraDex.Surah_Yasin.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio61510_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        intent.putExtra(
                                "com.ValraDex.Surah_Yasin.extra.TITLE",
                                title);
                    }

                    // A pending load intent for this screen's playlist file travels along as an
                    // extra of the play intent.
                    Intent loadIntent =
                            Audio61510_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio61510_playlist.json");

                    intent.putExtra(
                            "com.ValraDex.Surah_Yasin.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this,
                                    IdGenerator.nextId(),
                                    loadIntent,
                                    0));

                    PendingIntent pendingIntent =
                            PendingIntent.getService(
                                    this,
                                    requestCode,
                                    intent,
                                    0);

                    if (pendingIntent != null) {

                        // A bound cache service takes the request directly; otherwise
                        // AudioCacheService is started with the DOWNLOAD action, the URL, autoplay
                        // on and the play intent.
                        if (cacheService != null) {
                            cacheService.downloadAudioFull(
                                    audioItem.url,
                                    false,
                                    true,
                                    pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.ValraDex.Surah_Yasin.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra(
                                    "com.ValraDex.Surah_Yasin.extra.FROM_URI",
                                    audioItem.url);

                            downloadIntent.putExtra(
                                    "com.ValraDex.Surah_Yasin.extra.AUTOPLAY",
                                    true);

                            downloadIntent.putExtra(
                                    "com.ValraDex.Surah_Yasin.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case 12: {
                // Download
                if (playlist != null)
                {
                    AudioItem audioItem =
                            playlist.getItem(position);

                    if (audioItem == null ||
                            !audioItem.isRemote() ||
                            audioItem.type.isLiveStream()) {
                        break;
                    }

                    String key = audioItem.url;

                    // Plain download takes the same two routes as download-and-play, with autoplay
                    // off and no play intent.
                    if (cacheService != null) {
                        cacheService.downloadAudio(key, false);
                    } else {
                        Intent intent = new Intent("com.ValraDex.Surah_Yasin.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.ValraDex.Surah_Yasin.extra.FROM_URI", key);
                        intent.putExtra("com.ValraDex.Surah_Yasin.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
                break;
            }

            // Cancel works only with a bound cache service; without one nothing happens.
            case 13: {
                // Cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem =
                            playlist.getItem(position);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }

                break;
            }

            // Groups 14 and 15 both play the row's track.
            case 14:

            case 15: {
                // Play
                playTrack(position);

                break;
            }

            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause acts only when the service holds this playlist and the row is its
                    // current track, so another row's menu cannot pause the playing one; stop
                    // below uses the same test.
                    boolean isMyPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);

                    if (isMyPlaylist) {
                        audioService.errorCount = 0;
                        audioService.setUseCache(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    boolean isMyPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);

                    if (isMyPlaylist) {
                        audioService.errorCount = 0;
                        audioService.setUseCache(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            // Rewind seeks the service to 0 when the row is the playing track and also resets the
            // row key's stored progress in the cache service. For other rows only the stored
            // progress is reset, which needs a bound cache service. The list is redrawn when
            // anything changed.
            case 18: {
                // Rewind to the start of the track
                boolean modified = false;

                if (audioService != null && playlist != null) {
                    boolean isMyPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);

                    if (isMyPlaylist) {
                        audioService.errorCount = 0;
                        audioService.setUseCache(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getKey(position),
                                    0);
                        }

                        modified = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getKey(position),
                                    0);

                            modified = true;
                        }
                    }

                    if (modified) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Delete uses the bound cache service when present and otherwise starts it with the
            // DELETE action and the item's URL.
            case 19: {
                // Delete downloaded file
                if (playlist != null)
                {
                    AudioItem audioItem =
                            playlist.getItem(position);

                    if (audioItem != null) {
                        String key = audioItem.url;

                        if (cacheService != null) {
                            cacheService.deleteCacheFile(key);
                        } else {
                            Intent intent =
                                    new Intent("com.ValraDex.Surah_Yasin.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra(
                                    "com.ValraDex.Surah_Yasin.extra.FROM_URI", key);

                            startService(intent);
                        }
                    }
                }

                break;
            }
        }

        return true;
    }

    /**
     * Builds the screen: inflates the control bar into its stub, wires the buttons to onClick,
     * sets up the list, restores saved dialog and title state, reads an auto-play index from the
     * launching intent and then obtains the playlist. Playback itself waits for the service
     * binding made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio61510_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            // If the stub inflates nothing, the stub is hidden.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the recycler view
        recyclerView = findViewById(
                R.id.recycler);

        // Fixed size tells RecyclerView that adapter content changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1) {
            toolbarTheme = AppResources.getDefaultTheme(this);
        }

        boolean restoringTrackInfo;

        // Check for saved instance
        if (savedInstanceState != null) {
            // restoringTrackInfo covers both an open details dialog and a pending lookup (a saved
            // trackInfoItem); it only decides the playlist's maximum age below.
            restoringTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // The last bad stream URL is read back under the key LastBad7Html, the same key
            // onSaveInstanceState writes.
            lastBadStreamUrl =
                    savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown at once, before the service reports anything.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        // Check for auto play extras
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack in the launching intent selects a track to start; -1 when absent.
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
        }

        playFromStart = false;

        // If the playlist manager is already loading, no new load starts here and
        // PlaylistManagerReceiver handles its results.
        if (!Audio61510_PlaylistManager.isLoading(this))
        {
            // Determine if playlist is expandable
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio61510_track_types,
                            R.array.Audio61510_track_files);

            // An expandable playlist comes from the saved file through the manager; otherwise it
            // is built synchronously from the four resource arrays and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;

                // The maximum age is one day. While the track info dialog is
                // open or being restored, the maximum age passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Load the playlist and display it in the recycler view

                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio61510/playlist_0";

                Playlist.Builder resourceBuilder =
                        builder.fromResources(
                                this,
                                R.array.Audio61510_track_files,
                                R.array.Audio61510_track_titles,
                                R.array.Audio61510_track_descriptions,
                                R.array.Audio61510_track_types);

                // Modes come from saved preferences first; the playlist field is still null here,
                // so without preferences they fall back to the service and then the defaults.
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();

                resourceBuilder.activityClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            // On a fresh start during a load the expandable flags are computed; after recreation
            // they were already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio61510_track_types,
                                R.array.Audio61510_track_files);
            }

            // A running expansion shows the refresh spinner, deferred until the menu exists.
            if (Audio61510_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdUtils.loadAd(this,
                findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyThemeColors derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; this runs once per id until removeDialog, while
     * onPrepareDialog runs on every showDialog and fills the content. Id 2 is the track details
     * dialog, whose OK and cancel clear showingTrackInfo. Id 3 is an indeterminate progress dialog
     * whose cancel stops a running lookup and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }

            case 2: {
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo =
                                                false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo =
                                                false;
                                    }
                                })
                                .create();

                break;
            }

            case 3: {
                // Progress dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a task is recorded; clearing trackInfoItem also
                        // keeps the item out of the saved state.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;

                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is forced into the toolbar with its icon when allowed and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set; its reference is stored for
     * showRefreshProgress, and any deferred progress request is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu,
                menu);

        if (shareActionAllowed) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(
                        R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshProgress();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,
                menu,
                false);
    }

    /**
     * Retries the content ad after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdUtils.loadAd(this,
                findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
    }

    /**
     * Stops a running lookup and drops the item and service references; unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(
                    true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle choices apply the mode without a toast and still report unhandled, so super also
     * sees them; repeat choices need a playlist. The method returns true when handled here and
     * otherwise whatever super returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean handled = true;

        if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        }
        else if (id == R.id.refresh) {
            // Save the scroll position
            saveScrollPosition();

            // Expand the playlist from the resources
            loadExpandedPlaylist();
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.share) {
            // Share text: with a prepared service, its now-playing title (unless it is the
            // no_track text) plus the URL of a shareable current item; otherwise the local current
            // item through nowPlayingText; and if still empty, a sentence with the app name.
            String nowPlaying = "";

            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = nowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying =
                        getString(R.string.listening_to,
                                AppResources.getAppName(this, toolbarTheme));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");

            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(share);
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
        } else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so restoreScrollPosition finds it.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();

        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the details view from the
     * trackInfo fields; for id 3 it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            default: {
                break;
            }

            case 2: {
                // Track info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the track title
                    TextView titleTextView =
                            trackInfoView.findViewById(
                                    R.id.title_text);

                    // An empty title falls back to the track_has_no_title text, while an empty
                    // artist, album, year, stream block or description hides its heading, divider
                    // and text.
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeadingView = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(
                            R.id.artist_text);

                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeadingView = trackInfoView.findViewById(
                            R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(
                            R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(
                            R.id.album_text);

                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeadingView = trackInfoView.findViewById(
                            R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(
                            R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(
                            R.id.year_text);

                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View scHeadingView = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View scLineView = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView scTextView = trackInfoView.findViewById(
                            R.id.shoutcast_text);

                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (scHeadingView != null) {
                            scHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (scLineView != null) {
                            scLineView.setVisibility(View.VISIBLE);
                        }

                        if (scTextView != null) {
                            scTextView.setText(trackInfoShoutcast);
                            scTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeadingView != null) {
                            scHeadingView.setVisibility(View.GONE);
                        }

                        if (scLineView != null) {
                            scLineView.setVisibility(View.GONE);
                        }

                        if (scTextView != null) {
                            scTextView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descHeadingView = trackInfoView.findViewById(
                            R.id.description_heading);
                    View descLine = trackInfoView.findViewById(
                            R.id.description_line);
                    TextView descTextView = trackInfoView.findViewById(
                            R.id.description_text);

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }

                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            final ScrollView scroll =
                                    trackInfoView.findViewById(
                                            R.id.scrollview);

                            // The saved scroll offset is applied after layout by posting to the
                            // scroll view, and only when a description is present.
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.GONE);
                        }

                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }

                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            // The progress dialog starts the lookup each time it is prepared. A live stream is
            // queried for stream metadata unless its URL equals lastBadStreamUrl, in which case the
            // info is shown without metadata. Other items have their tags read from the asset or
            // from the stream.
            case 3: {
                // Progress dialog
                final AudioItem startItem = trackInfoItem;

                // startItem is final so the listeners below can read it after trackInfoItem has
                // been cleared.
                if (startItem != null) {
                    if (startItem.type.isLiveStream()) {
                        // A stream URL equal to the last bad one skips the network query and shows
                        // the dialog with no metadata.
                        if (isNewStreamUrl(startItem.url)) {
                            trackInfoItem = startItem;

                            UrlTrackInfoTask urlTask =
                                    new UrlTrackInfoTask(new UrlTrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(TrackMetadata metadata)
                                        {
                                            showTrackInfo(startItem, metadata);
                                        }
                                    });
                            trackInfoTask = urlTask;
                            urlTask.execute(
                                    new String[]{startItem.url});
                        }
                        else
                        {
                            showTrackInfo(startItem,
                                    TrackMetadata.none());
                        }
                    } else {
                        trackInfoItem = startItem;

                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackTags tags)
                                    {
                                        // Tag results swap the progress dialog for the details
                                        // dialog directly, without posting through handler; the
                                        // stream block is cleared and the description comes from
                                        // the item.
                                        trackInfoTask = null;
                                        trackInfoItem = null;

                                        removeDialog(3);

                                        trackInfoTitle = tags.title;
                                        trackInfoArtist = tags.artist;
                                        trackInfoAlbum = tags.album;
                                        trackInfoYear = tags.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = startItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                };

                        // Assets are opened under the playlist folder when one is set, so folder F
                        // and url u give F/u. An IOException from openFd clears the pending state
                        // and removes the progress dialog through handler.
                        if (startItem.isAsset()) {
                            AssetTrackInfoTask assetTask =
                                    new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {

                                String url = startItem.url;

                                String folder = playlist.folder;
                                String path = folder != null &&
                                        !"".equals(folder) ?
                                        folder + "/" + url : url;

                                assetTask.execute(
                                        new AssetFileDescriptor[]{getAssets().openFd(path)});

                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;

                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets have their tags read
                            // from their URL.
                            StreamTrackInfoTask streamTask =
                                    new StreamTrackInfoTask(listener);
                            trackInfoTask = streamTask;

                            streamTask.execute(new String[]{startItem.url});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed on a later
                    // main-thread turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu is shown; any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem selectedItem =
                        shuffleSubMenu.findItem(id);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id = R.id.repeat_mode_off;

                switch (mode) {
                    default: break;

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem selectedItem =
                        repeatSubMenu.findItem(id);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission and map back to ringtone, notification and
     * alarm; a grant applies that sound to pendingPosition. The pending fields are cleared after
     * every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

            case 1: {
                // Set ringtone
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // Set notification sound
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // Set alarm sound
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
        }

        storageRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Returning to an expandable playlist refreshes the ads and rereads the manager's saved
     * status: EXPANDED rebuilds from the resources, SAVED reloads the file with a one-day maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdUtils.refresh();

            LoadStatus status =
                    Audio61510_PlaylistManager.readStatus(this);

            if (status == LoadStatus.EXPANDED) {
                // Expand the playlist from the resources
                loadExpandedPlaylist();
                return;
            }

            if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called by the framework as the activity is torn down for a configuration change; onPause
     * lowers the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state that onCreate reads back, so the key names must
     * match there. The description scroll offset is read live from the dialog only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUrl);

        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(
                            R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);

        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action unless a binding exists or is pending, registers
     * the three local receivers that are not yet registered, and redraws the controls. Binding
     * completion arrives later in playerConnection.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.ValraDex.Surah_Yasin.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.ValraDex.Surah_Yasin.extra.PLAYER_TYPE",
                    0);

            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register for audio service messages
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ValraDex.Surah_Yasin.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ValraDex.Surah_Yasin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ValraDex.Surah_Yasin.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ValraDex.Surah_Yasin.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ValraDex.Surah_Yasin.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        // Register for ringtone service messages
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.ValraDex.Surah_Yasin.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.ValraDex.Surah_Yasin.SetRingtoneService.ERROR");

            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        // Register for playlist manager messages
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                    "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            intentFilter.addAction(
                    "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.broadcast.PLAYLIST_SAVED");

            intentFilter.addAction(
                    "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction(
                    "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds if bound or binding, unregisters the receivers and forgets the
     * cached views so the next start looks them up again. The refresh spinner is hidden as well.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist
        if (playlistExpandable &&
                !Audio61510_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A toolbar color of -1 leaves the control bar background alone; the title text color is
     * passed on, where -1 means derive the accent from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor)
    {
        if (toolbarColor != -1)
        {
            toolbarSwatchColor = toolbarColor;

            LinearLayout myControls =
                    findViewById(R.id.music_controls);
            if (myControls != null) {
                myControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the screen layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both take the manager's
     * current playlist, keep the current shuffle and repeat modes, sync it to the service and
     * redraw the list and indicators; LOADED also saves it back and refreshes the playback UI.
     * NOT_LOADED falls back to expanding from the resources, and an ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A playlist has been loaded from storage
            if ("com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Decided before the field is replaced: the service takes the new list if it has
                // none or holds the same playlist as the previous field. The modes are read now
                // too, so their fallback uses the previous playlist.
                boolean replaceServicePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio61510_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the list
                    refreshList();

                    updateModeIndicators();

                    // Saving writes the adopted playlist back to the file through the manager.
                    savePlaylist();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Expand the playlist from the resources
                loadExpandedPlaylist();
                return;
            }

            if ("com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean replaceServicePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio61510_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the list
                    refreshList();

                    updateModeIndicators();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshProgress();
                return;
            }

            if ("com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String status = intent.getStringExtra(
                        "com.ValraDex.Surah_Yasin.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf needs a LoadStatus constant name; an unknown name throws
                    // IllegalArgumentException.
                    LoadStatus loadStatus =
                            LoadStatus.valueOf(status);

                    switch (loadStatus) {
                        default: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies service broadcasts to the control bar, but only while the service holds this
     * playlist, so another screen's playback leaves this one unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            // Preparing shows the new title with the pause button and a zeroed time; Stopped
            // resets progress, shows play and clears any title other than no_track; Playing
            // redraws from the service; Paused shows play and starts the blink. The list is
            // redrawn after any state broadcast.
            if ("com.ValraDex.Surah_Yasin.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.ValraDex.Surah_Yasin.extra.STATE");

                // The STATE extra must hold an AudioService.PlaybackState name. valueOf throws for
                // anything else, including a missing extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        startBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.ValraDex.Surah_Yasin.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int position = intent.getIntExtra(
                            "com.ValraDex.Surah_Yasin.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(FormatUtils.formatMillis(position));
                }
                return;
            }

            if ("com.ValraDex.Surah_Yasin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.ValraDex.Surah_Yasin.extra.NOW_PLAYING_TEXT");

                // An empty text means no track. A non-empty text is blanked while the service is
                // stopped and a real title is already shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTitleText(nowPlaying);
                return;
            }

            if ("com.ValraDex.Surah_Yasin.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra(
                        "com.ValraDex.Surah_Yasin.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * service's playback state, in doInBackground. It returns whether any record changed, and
     * onPostExecute then redraws the list unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads its playlist and services directly.
         */
        Audio61510 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When this playlist is in the service, each row is compared with the
                    // service's current item; otherwise each row is compared with
                    // AudioItem.empty().
                    boolean isMyPlaylistCurrent =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isMyPlaylistCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String key = item.url;
                        boolean isCurrent = item.isSameItem(currentItem);

                        if (activity.cacheService.getItemStatus(key) != CacheItem.Status.NONE) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                            // File rules: a cached record whose file is gone, or with the cache
                            // unavailable, loses its cached flag; a DOWNLOADED record without the
                            // flag gains it when the file exists and is reset to NONE when it does
                            // not.
                            if (cacheItem.cached) {
                                if (!(cacheAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemStatus(key,
                                            CacheItem.Status.NONE);
                                }

                                changed = true;
                            }

                            // state is read from the record fetched before the updates above. A
                            // QUEUED record starts its download when downloading is allowed and
                            // the item is remote and not live; a PLAYING or STREAMING record for a
                            // row that is not the service's current one becomes STOPPED.
                            CacheItem.Status state = cacheItem.status;

                            if (downloadAllowed &&
                                    state == CacheItem.Status.QUEUED) {
                                if (item.isRemote() &&
                                        !item.type.isLiveStream()) {
                                    activity.cacheService.downloadAudio(item.url, false);
                                }
                            } else if ((state == CacheItem.Status.PLAYING ||
                                    state == CacheItem.Status.STREAMING) &&
                                    (!isMyPlaylistCurrent || !isCurrent)) {
                                activity.cacheService.setItemStatus(key,
                                        CacheItem.Status.STOPPED);

                                changed = true;
                            }
                        }

                        // The service's current row mirrors its state: STREAMING or PLAYING while
                        // playing, PAUSED while paused; in any other state the row is skipped
                        // without marking a change.
                        if (isMyPlaylistCurrent && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.Status.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(key, CacheItem.Status.PAUSED);
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file rules run, and playback statuses are left as
                    // they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String key = item.url;

                        if (activity.cacheService.getItemStatus(key) != CacheItem.Status.NONE) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                            if (cacheItem.cached) {
                                if (cacheAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setItemFlag(key, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    continue;

                                if (cacheAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemStatus(key,
                                            CacheItem.Status.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground; a cancelled task or a missing list
            // view means no redraw.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
