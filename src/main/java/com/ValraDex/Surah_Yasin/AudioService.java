package com.ValraDex.Surah_Yasin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist at a time with a MediaPlayer: asset files (under the
 * playlist's folder), local files, remote URLs (streamed) and remote files the audio cache holds.
 * Screens bind to it for its state and start it with the actions below; it reports changes as
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_BASE = "com.ValraDex.Surah_Yasin.audio.action.";
    private static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    private static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    private static final String ACTION_STOP = ACTION_BASE + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_BASE + "NEXT";

    private static final String BROADCAST_BASE = "com.ValraDex.Surah_Yasin.broadcast.";
    private static final String EXTRA_BASE = "com.ValraDex.Surah_Yasin.extra.";

    /**
     * The cache index both screens select as their global one; remote tracks it holds a file
     * for are played from that file.
     */
    private static final String CACHE_INDEX = "audio_cache.dat";

    /** The running instance, which the playlist managers' callbacks reach. */
    private static AudioService instance;

    public PlaybackState playbackState = PlaybackState.Stopped;
    /** Which kind of screen drives playback, as the PLAYER_TYPE extra gives it (2: podcast episode). */
    public int playerType;
    /** Index in the playlist of the track loaded in the player, or -1. */
    public int currentTrackIndex = -1;
    /** Errors since a screen last handed over the playlist; each skips a track, up to the playlist's size. */
    public int errorCount;

    private Playlist playlist;
    /** The track loaded in the player; an empty item before the first. */
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean fromCache;
    private boolean useCache = true;
    private boolean autoPlay = true;
    private int seekOnPrepare = -1;
    private String nowPlayingText = "";

    /** A play request waiting for its playlist to be loaded by the playlist's manager. */
    private String pendingPlaylistId;
    private int pendingTrack;
    private int pendingSeek;

    private LocalBroadcastManager broadcastManager;

    static void playlistLoaded(Playlist playlist) {
        playlistReady(playlist);
    }

    static void playlistExpanded(Playlist playlist) {
        playlistReady(playlist);
    }

    /** Called on a manager's worker thread; the play request it may answer runs on the main thread. */
    private static void playlistReady(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrack, service.pendingSeek);
                    }
                }
            });
        }
    }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPreviousAction() { return ACTION_PREVIOUS; }
    public String getNextAction() { return ACTION_NEXT; }

    public Playlist getPlaylist() { return playlist; }

    /**
     * Hands the service the playlist that play, next and previous work on. The track loaded in the
     * player keeps playing; its index is looked up in the new list. A different playlist starts
     * with the cache in use, until its screen says otherwise.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != null && !newPlaylist.isSamePlaylist(playlist)) {
            useCache = true;
        }
        playlist = newPlaylist;
        currentTrackIndex = playlist != null ? playlist.indexOf(currentItem) : -1;
        if (playlist != null) {
            playlist.state = playbackState;
        }
    }

    public AudioItem getCurrentItem() { return currentItem; }

    public PlaybackState getPlaybackState() { return playbackState; }

    public int getPlayerType() { return playerType; }

    public void setUseCache(boolean useCache) { this.useCache = useCache; }

    /** When false, a prepared track waits paused instead of starting. */
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public boolean isPlaying() { return playbackState == PlaybackState.Playing; }
    public boolean isPaused() { return playbackState == PlaybackState.Paused; }
    public boolean isStopped() { return playbackState == PlaybackState.Stopped; }
    /** True once the player has its track ready, while playing or paused. */
    public boolean isPrepared() { return prepared; }
    public boolean isStreaming() { return streaming && !isStopped(); }
    public boolean isPlayingFromCache() { return fromCache && !isStopped(); }

    /** Position in milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }

    /** Length in milliseconds, or -1 when unknown. */
    public int getDuration() { return prepared ? player.getDuration() : -1; }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public String getNowPlayingText() { return nowPlayingText; }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_BASE + "PLAYER_TYPE", playerType);

            if (ACTION_PLAY.equals(action)) {
                String playlistId = intent.getStringExtra(EXTRA_BASE + "PLAYLIST_ID");
                int track = intent.getIntExtra(EXTRA_BASE + "TRACK_INDEX", -1);
                int seek = intent.getIntExtra(EXTRA_BASE + "SEEK_TO", -1);

                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                    // Another playlist: its manager loads it and reports it through playlistLoaded
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_BASE + "PLAYLIST_LOAD_INTENT");
                    if (loadIntent != null) {
                        try {
                            loadIntent.send();
                            pendingPlaylistId = playlistId;
                            pendingTrack = track;
                            pendingSeek = seek;
                            String title = intent.getStringExtra(EXTRA_BASE + "TITLE");
                            if (title != null) {
                                setNowPlayingText(title);
                            }
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    play(track, seek);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                if (isPlaying()) {
                    player.pause();
                    setState(PlaybackState.Paused);
                    broadcastPosition(player.getCurrentPosition());
                } else if (playbackState == PlaybackState.Preparing) {
                    // The track waits paused once prepared
                    autoPlay = false;
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    startTrack(playlist.getCurrentIndex(), -1);
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.getCurrentIndex(), -1);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the playlist's current one for an invalid index. The track
     * already loaded resumes if paused and carries on if playing; any other one starts anew.
     */
    private void play(int index, int seek) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }

        AudioItem item = playlist.getItem(index);
        if (!isStopped() && item.isSameItem(currentItem)) {
            playlist.setCurrentIndex(index);
            currentTrackIndex = index;
            if (seek >= 0) {
                seekTo(seek);
            }
            if (isPaused()) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index, seek);
    }

    /** Loads the track at index into a new player and prepares it; it starts once prepared. */
    private void startTrack(int index, int seek) {
        releasePlayer();
        if (!isStopped()) {
            setCacheStatus(currentItem, PlaybackState.Stopped);
        }

        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        seekOnPrepare = seek;

        String title = item.title;
        setNowPlayingText(title != null && title.length() > 0 ? title : item.url);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                String cachedPath = item.isRemote() ? getCachedPath(item.url) : null;
                fromCache = cachedPath != null;
                streaming = item.isRemote() && !fromCache;
                player.setDataSource(fromCache ? cachedPath : item.url);
            }
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_BASE + "TRACK_CHANGED").putExtra(EXTRA_BASE + "TRACK_INDEX", index));
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The file the audio cache holds for url, when the cache is in use and the file is there. */
    private String getCachedPath(String url) {
        AudioCacheMap cache = getCache();
        if (cache != null && cache.hasFile(url)) {
            String path = cache.getFilePath(url);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** The global cache index, while the cache is in use and loaded; else null. */
    private AudioCacheMap getCache() {
        return useCache ? AudioCacheService.getCache(CACHE_INDEX) : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        if (autoPlay) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            autoPlay = true;
            setState(PlaybackState.Paused);
        }
    }

    /** The playlist picks what follows, by its repeat and shuffle modes; with nothing left, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    /**
     * Reports the failed track and skips to the next one, until as many tracks as the playlist
     * holds have failed; then playback stops, and the report comes last so it stays on show.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errorCount++;
        Intent error = new Intent(BROADCAST_BASE + "ERROR").putExtra(EXTRA_BASE + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, currentItem.title));

        if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            broadcast(error);
            startTrack(playlist.getCurrentIndex(), -1);
        } else {
            stop();
            broadcast(error);
        }
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        fromCache = false;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.state = state;
        }
        setCacheStatus(currentItem, state);
        broadcast(new Intent(BROADCAST_BASE + "STATE_CHANGED")
                .putExtra(EXTRA_BASE + "STATE", state.name())
                .putExtra(EXTRA_BASE + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA_BASE + "CURRENT_ITEM", currentItem));
    }

    /** Keeps the cache entry of a remote track in step with its playback, while the cache is in use. */
    private void setCacheStatus(AudioItem item, PlaybackState state) {
        AudioCacheMap cache = item.isRemote() ? getCache() : null;
        if (cache != null && state != PlaybackState.Preparing) {
            cache.setStatus(item.url, state == PlaybackState.Stopped ? CacheItem.Status.STOPPED
                    : state == PlaybackState.Paused ? CacheItem.Status.PAUSED
                    : streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", text));
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_BASE + "POSITION_CHANGED")
                .putExtra(EXTRA_BASE + "FILE", currentItem.url)
                .putExtra(EXTRA_BASE + "SEEK_POSITION", position));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
