/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, reports each
 * outcome as a local broadcast, and stores its progress as a LoadStatus in private
 * SharedPreferences so other components can poll it through readStatus. onHandleIntent picks a
 * path by intent action. LOAD reads a file through Playlist.PlaylistFile and checks its age.
 * EXPAND rebuilds currentPlaylist with tracks from string-array resources through
 * Playlist.PlaylistExpander. SAVE writes currentPlaylist to a file. The result lives in the static
 * currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or
 * setCurrentPlaylist left there. CANCEL is handled on the main thread in onStartCommand, which
 * flags the file store or expander the worker is using.
 */
package com.ValraDex.Surah_Yasin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio61510_PlaylistManager extends IntentService {

    // Actions this IntentService can perform
    private static final String ACTION_LOAD =
            "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.action.CANCEL";

    /**
     * Every result broadcast uses this prefix and carries CATEGORY_DEFAULT, so receivers filter on
     * these action strings.
     */
    private static final String BROADCAST_BASE =
            "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager.broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_ERROR = BROADCAST_BASE + "ERROR";

    // Intent extras
    private static final String PARAM_BASE =
            "com.ValraDex.Surah_Yasin.PlaylistManager";
    // ..for ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE
    private static final String EXTRA_FILENAME_PARAM = PARAM_BASE + ".extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist, and any positive value is
     * the oldest file age accepted, in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS_PARAM = PARAM_BASE + ".extra.MAX_AGE_MILLISECS";
    // ..for ACTION_EXPAND and the broadcasts
    private static final String EXTRA_PLAYLIST_ID_PARAM = PARAM_BASE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID_PARAM = PARAM_BASE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID_PARAM = PARAM_BASE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID_PARAM = PARAM_BASE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID_PARAM = PARAM_BASE + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Holds the name of a LoadStatus constant, taken from the status field at the moment the
     * broadcast is built.
     */
    private static final String EXTRA_STATUS = PARAM_BASE + ".extra.STATUS";
    /**
     * Honoured only when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PARAM_BASE + ".extra.SAVE_AFTER_EXPANDING";

    // Internal, playlist-status preferences names
    private static final String PREF_STATUS = "STATUS";
    /**
     * Name of the private preferences file, and PREF_STATUS is the single key written to it.
     */
    private static final String SHARED_PREFS = "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager";

    /**
     * Static, so the playlist outlives each service instance for as long as the process lives, and
     * getCurrentPlaylist can read it from outside the service.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes these fields on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistFile fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN; // Also saved to SharedPreferences

    /**
     * Set only by a CANCEL intent and never cleared within this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The system creates an IntentService through a public no-argument constructor, and the string
     * given here names its worker thread.
     */
    public Audio61510_PlaylistManager() {
        super("Audio61510_PlaylistManager");
    }

    /**
     * Returns the prefix shared by the action strings and by BROADCAST_BASE.
     */
    public static String getActionPrefix() { return "com.ValraDex.Surah_Yasin.Audio61510.PlaylistManager."; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * These checks read the persisted status rather than the field, so they still answer after the
     * service has been destroyed. EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus s = readStatus(contextWrapper);
        return s == LoadStatus.LOADING || s == LoadStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus s = readStatus(contextWrapper);
        return s == LoadStatus.SAVING || s == LoadStatus.EXPANDING;
    }
    /**
     * Returns UNKNOWN when the key has never been written. A stored string that names no
     * LoadStatus constant makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus defaultStatus = LoadStatus.UNKNOWN, status = defaultStatus;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS))
            status = LoadStatus.valueOf(
                    prefs.getString(PREF_STATUS, defaultStatus.name()));
        return status;
    }

    /**
     * The zero max age set here makes loadPlaylist accept a file of any age, so a load started
     * with this intent never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio61510_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME_PARAM, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS_PARAM, 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast has a manager
        // to send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running file operation is flagged cancelled unless the status is SAVING,
        // which leaves a write to finish. The expander is cancelled in every case.
        if(status != LoadStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
            fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while the worker is still busy. super still queues the intent, and
            // onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(fileStore != null)
                    fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename;
                Playlist playlist = null;
                long maxAgeMillis;
                // The status is persisted before the read starts, so isLoading returns true for
                // the whole read.
                setStatus(LoadStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
                // A day applies only when the extra is absent.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_PARAM,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Check if explicitly cancelled before reporting success/failure
                    if (cancelled ||
                            fileStore != null && fileStore.isCancelled() ||
                            expander != null && expander.isCancelled())
                        setStatus(LoadStatus.CANCELLED_LOADING);
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME_PARAM, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID_PARAM, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        Intent broadcast = new Intent();
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME_PARAM, filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                } else
                    setStatus(LoadStatus.ERROR_LOADING);
                // Reached in two cases: a null or empty filename (ERROR_LOADING), and a cancelled
                // load, which falls through with CANCELLED_LOADING. The status extra tells the two
                // apart.
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                Playlist playlistToExpand;
                setStatus(LoadStatus.EXPANDING);
                // The static field is read once into a local, so every step below uses the same
                // playlist.
                playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    // A missing extra leaves the id at 0. getStringArray rejects that id with
                    // Resources.NotFoundException, and nothing in this method catches it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_PARAM, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_PARAM, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_PARAM, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_PARAM, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
                    // A null filename passes this check. With the flag set, savePlaylist then
                    // rejects the null name and broadcasts ERROR_SAVING after the EXPANDED
                    // broadcast.
                    boolean saveAfterExpanding = "".equals(filename) == false &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.playlistId);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before tracks are added, so a
                            // CANCEL during addTracks can reach it.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.playlistId,
                                    playlistToExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder is created with the old id and title, and the
                                // remaining metadata is copied here, so the expanded playlist
                                // keeps the same identity and tags.
                                expander.author = playlistToExpand.author;
                                expander.album = playlistToExpand.album;
                                expander.genre = playlistToExpand.genre;
                                expander.year = playlistToExpand.year;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Check if explicitly cancelled before reporting success/failure
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.playlistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told about the new playlist before the broadcast goes
                        // out.
                        AudioService.playlistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID_PARAM, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                        return;
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpand.playlistId);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename;
                setStatus(LoadStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
                // Saves whatever currentPlaylist holds. A null playlist or a missing filename ends
                // as ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // fileStore is assigned before the read so that CANCEL or onDestroy can flag this read
        // while it is under way.
        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null) {
            try {
                // The time is taken before the read, so the age is measured from when the request
                // started, not from when the read finished.
                long checkTimeMillis = System.currentTimeMillis();
                fileStore.read(this, filename);
                // A cancelled read leaves the status unchanged. The caller's cancel check decides
                // what is reported.
                if (!fileStore.isCancelled() && !fileStore.hasError()) {
                    // Example: with the default day of 86,400,000 ms and a file stamped two hours
                    // earlier, the age is 7,200,000 ms and the file is FRESH. A timestamp later
                    // than the check time gives a negative age, which is STALE unless maxAgeMillis
                    // is zero or less.
                    long fileAgeMillis = checkTimeMillis - fileStore.timestamp;
                    if (maxAgeMillis <= 0 || fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis) {
                        playlist = fileStore.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (fileStore.hasError()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // The new file store replaces the field, and onDestroy leaves it uncancelled while the
            // status is SAVING.
            fileStore = new Playlist.PlaylistFile(playlist);
            if (fileStore == null)
                return;
            try {
                fileStore.write(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached after invalid input or after a write that threw IOException. The successful path
        // returns above.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes the preferences synchronously, so a readStatus from another component sees the
     * new value as soon as this returns.
     */
    private void setStatus(LoadStatus s) { status = s; persistStatus(PREF_STATUS, s); }
    private void persistStatus(String name, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(name, status.name());
                prefsEdit.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME_PARAM, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status extra always holds the current status. The filename and playlist id extras are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME_PARAM, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID_PARAM, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
