package com.ValraDex.Surah_Yasin;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current index, a shuffle order and the shuffle and repeat
 * modes that decide which track comes next.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: built by the app from its resources; USER: put together by the user. */
    public enum CreationMode { AUTOMATIC, USER }

    /** MANUAL: the user asked for the next track; TRACK_ENDED: the current track played out. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The playlist's name, such as "Audio61510/playlist_0"; the part before the last '/' is the folder. */
    public String playlistId;
    public String title;
    public String author;
    public String album;
    public String genre;
    public String year;
    /** Asset folder of the playlist's asset files. */
    public String folder = "";
    /** The screen that shows this playlist. */
    public String activityClassName;
    public CreationMode creationMode = CreationMode.AUTOMATIC;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Item indexes in shuffled play order. */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private int currentIndex = -1;

    Playlist(String playlistId, List<AudioItem> items) {
        this.playlistId = playlistId;
        if (playlistId != null && playlistId.lastIndexOf('/') > 0)
            folder = playlistId.substring(0, playlistId.lastIndexOf('/'));
        if (items != null)
            this.items.addAll(items);
    }

    public int size() { return items.size(); }

    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    /** The key the cache keeps the item's file and position under. */
    public String getKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    public int getCurrentIndex() { return currentIndex; }

    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) { return index == currentIndex; }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameItem(item))
                return i;
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++)
            if (TextUtils.equals(items.get(i).url, url))
                return i;
        return -1;
    }

    /** Makes a new random play order of all items. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    /** The play order: item indexes in list order, or in the shuffle order when shuffling. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size())
                shuffle();
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the track after the current one in play order. A track that played out repeats
     * under ONE_TRACK; past the last track the list starts again only under ALL_TRACKS.
     *
     * @return false when there is no next track; the current index is then unchanged.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order; before the first track, to the
     * last under ALL_TRACKS.
     *
     * @return false when there is no previous track; the current index is then unchanged.
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** True when other is the same playlist, whatever its contents. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /** True when other is the same playlist holding the same tracks in the same order. */
    public boolean contentEquals(Playlist other) {
        boolean equal = isSamePlaylist(other) && items.size() == other.items.size();
        for (int i = 0; equal && i < items.size(); i++)
            equal = items.get(i).isSameItem(other.items.get(i));
        return equal;
    }

    /** contentEquals compares the lists afresh on every call, so there is nothing to clear. */
    public static void resetComparison() {
    }

    /** An entry stands for several tracks when it is a remote .m3u or .pls list. */
    static boolean isListEntry(String file, AudioItem.Type type) {
        if (file == null || !new AudioItem(file, null, null, null).isRemote())
            return false;
        String path = file.toLowerCase(Locale.US);
        if (path.indexOf('?') >= 0)
            path = path.substring(0, path.indexOf('?'));
        return type == AudioItem.Type.PLAYLIST || path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /** True when an entry of the resource arrays must be fetched and replaced by its tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++)
            if (isListEntry(files[i], AudioItem.Type.of(i < types.length ? types[i] : null)))
                return true;
        return false;
    }

    private static String at(String[] values, int i) {
        return values != null && i < values.length ? values[i] : null;
    }

    /** Sets up a playlist; build() makes it. */
    public static class Builder {
        public String name;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /** Adds one item per entry of the files array, as it stands (lists are not fetched). */
        public Builder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] fileValues = res.getStringArray(files);
            String[] titleValues = res.getStringArray(titles);
            String[] descriptionValues = res.getStringArray(descriptions);
            String[] typeValues = res.getStringArray(types);
            for (int i = 0; i < fileValues.length; i++)
                items.add(new AudioItem(fileValues[i], at(titleValues, i), at(descriptionValues, i),
                        AudioItem.Type.of(at(typeValues, i))));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(name, items);
            playlist.creationMode = creationMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * A playlist stored as JSON in the app's files folder, with the time it was written.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        public volatile FileState state = FileState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                json = new JSONObject()
                        .put("id", playlist.playlistId).put("title", playlist.title)
                        .put("author", playlist.author).put("album", playlist.album)
                        .put("genre", playlist.genre).put("year", playlist.year)
                        .put("activityClassName", playlist.activityClassName)
                        .put("creationMode", playlist.creationMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("date", item.date)
                            .put("description", item.description)
                            .put("duration", item.duration).put("type", item.type.name()));
                json.put("items", items);
            } catch (JSONException e) {
                state = FileState.ERROR;
            }
        }

        public boolean isPending() { return state == FileState.PENDING; }
        public boolean isRunning() { return state == FileState.RUNNING; }
        public boolean isCancelled() { return state == FileState.CANCELLED; }
        public boolean hasError() { return state == FileState.ERROR; }

        /**
         * Reads the file; a missing file throws FileNotFoundException, a file that is no playlist
         * leaves hasError() true.
         */
        public void read(Context context, String filename) throws IOException {
            if (isCancelled())
                return;
            state = FileState.RUNNING;
            InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
            try {
                json = new JSONObject(readText(in));
                timestamp = json.getLong("timestamp");
                json.getJSONArray("items");
                if (!isCancelled())
                    state = FileState.DONE;
            } catch (JSONException e) {
                json = null;
                state = FileState.ERROR;
            } finally {
                in.close();
            }
        }

        public void write(Context context, String filename) throws IOException {
            if (json == null)
                throw new IOException("No playlist to write");
            state = FileState.RUNNING;
            FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
            try {
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException(e);
            } finally {
                out.close();
            }
        }

        /** The playlist read, or null when none was read. */
        public Playlist toPlaylist(Context context) {
            if (json == null)
                return null;
            JSONArray array = json.optJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                AudioItem item = new AudioItem(string(o, "url"), string(o, "title"),
                        string(o, "description"), AudioItem.Type.of(string(o, "type")));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                item.date = string(o, "date");
                item.duration = o.optInt("duration");
                items.add(item);
            }
            Playlist playlist = new Playlist(string(json, "id"), items);
            playlist.title = string(json, "title");
            playlist.author = string(json, "author");
            playlist.album = string(json, "album");
            playlist.genre = string(json, "genre");
            playlist.year = string(json, "year");
            playlist.activityClassName = string(json, "activityClassName");
            playlist.creationMode = CreationMode.valueOf(json.optString("creationMode", "AUTOMATIC"));
            return playlist;
        }

        private static String string(JSONObject o, String name) {
            return o.isNull(name) ? null : o.optString(name);
        }
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    /**
     * Builds a playlist from resource entries, fetching each remote .m3u or .pls list and putting
     * its tracks in its place. A track listed with length -1 is a live stream.
     */
    public static class PlaylistExpander {
        public String author;
        public String album;
        public String genre;
        public String year;
        private final String id;
        private final String title;
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;
        private final List<String[]> entries = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() { return state == PlaylistFile.FileState.PENDING; }
        public boolean isRunning() { return state == PlaylistFile.FileState.RUNNING; }
        public boolean isCancelled() { return state == PlaylistFile.FileState.CANCELLED; }

        public void cancel() { state = PlaylistFile.FileState.CANCELLED; }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++)
                entries.add(new String[]{files[i], at(titles, i), at(descriptions, i), at(types, i)});
            return this;
        }

        /** The expanded playlist, or null when cancelled or a list could not be fetched. */
        public Playlist build() {
            if (isCancelled())
                return null;
            state = PlaylistFile.FileState.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            for (String[] entry : entries) {
                AudioItem.Type type = AudioItem.Type.of(entry[3]);
                if (!isListEntry(entry[0], type)) {
                    items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    continue;
                }
                try {
                    items.addAll(fetch(entry));
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!isCancelled())
                        state = PlaylistFile.FileState.ERROR;
                }
                if (isCancelled() || state == PlaylistFile.FileState.ERROR)
                    return null;
            }
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.author = author;
            playlist.album = album;
            playlist.genre = genre;
            playlist.year = year;
            state = PlaylistFile.FileState.DONE;
            return playlist;
        }

        /** Reads the list at entry's URL: a .pls ([playlist] FileN/TitleN/LengthN) or an .m3u. */
        private List<AudioItem> fetch(String[] entry) throws IOException {
            URL base = new URL(entry[0]);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            String text;
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + base);
                text = readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
            TreeMap<Integer, String[]> tracks = new TreeMap<>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            boolean pls = text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
            String extTitle = null, extLength = null;
            int count = 0;
            for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                line = line.trim();
                if (pls) {
                    int eq = line.indexOf('=');
                    String key = eq > 0 ? line.substring(0, eq).toLowerCase(Locale.US) : "";
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                    if (field < 0)
                        continue;
                    try {
                        int n = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                        if (!tracks.containsKey(n))
                            tracks.put(n, new String[3]);
                        tracks.get(n)[field] = line.substring(eq + 1).trim();
                    } catch (NumberFormatException e) {
                        // Not a numbered entry
                    }
                } else if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    extLength = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
                    extTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    tracks.put(count++, new String[]{line, extTitle, extLength});
                    extTitle = extLength = null;
                }
            }
            List<AudioItem> items = new ArrayList<>();
            for (String[] track : tracks.values()) {
                if (track[0] == null)
                    continue;
                int length = 0;
                try {
                    length = track[2] != null ? Integer.parseInt(track[2]) : 0;
                } catch (NumberFormatException e) {
                    // Unknown length
                }
                AudioItem item = new AudioItem(new URL(base, track[0]).toString(),
                        track[1] != null && track[1].length() > 0 ? track[1] : entry[1], entry[2],
                        length < 0 ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE);
                item.duration = Math.max(length, 0);
                items.add(item);
            }
            return items;
        }
    }
}
