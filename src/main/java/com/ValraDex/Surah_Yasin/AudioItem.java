package com.ValraDex.Surah_Yasin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file (a name under the playlist's folder), a local file or a
 * remote URL.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry stands for. A resource type is the entry's MIME type; the MIME types of .m3u
     * and .pls lists give PLAYLIST, a Type name (e.g. LIVE_STREAM) gives that type, and any other
     * value is a FILE.
     */
    public enum Type {
        FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() { return this == LIVE_STREAM; }

        public static Type of(String value) {
            if (value == null)
                return FILE;
            String v = value.trim().toLowerCase(java.util.Locale.US);
            if (v.equals("audio/x-mpegurl") || v.equals("audio/mpegurl") ||
                    v.equals("application/x-mpegurl") || v.equals("audio/x-scpls") ||
                    v.equals("audio/scpls"))
                return PLAYLIST;
            for (Type t : values())
                if (t.name().equalsIgnoreCase(v))
                    return t;
            return FILE;
        }
    }

    public String url;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String date;
    public String description;
    /** Length in seconds; 0 when unknown. */
    public int duration;
    public Type type = Type.FILE;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.FILE;
    }

    /** An item with no URL, which is the same as no playlist item. */
    public static AudioItem empty() { return new AudioItem("", "", "", Type.FILE); }

    public boolean isRemote() {
        return url != null && url.contains("://") && !url.startsWith("file:");
    }
    public boolean isLocalFile() {
        return url != null && (url.startsWith("/") || url.startsWith("file:"));
    }
    public boolean isAsset() {
        return url != null && url.length() > 0 && !isRemote() && !isLocalFile() && !url.startsWith("content:");
    }
    public boolean isLiveStream() { return type.isLiveStream(); }
    /** Only a remote item has a link others can open. */
    public boolean isShareable() { return isRemote(); }

    /**
     * True when other is the same track: same URL and title.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeString(description);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.description = in.readString();
            item.duration = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
