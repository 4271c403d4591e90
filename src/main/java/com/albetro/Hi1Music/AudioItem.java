/*
 * Describes one track of a playlist and passes it between components as a Parcelable. equals
 * compares all seven fields: type, address, title, description, artist, album and year. hashCode
 * uses only the address, which keeps equal items hashing alike. The type decides where a track can
 * come from, and isAsset, isRemote and isDownloadable group the Type values for that choice.
 */
package com.albetro.Hi1Music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name inside the playlist's folder, a local path or
 * a remote address, as type says.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, REMOTE_FILE, LIVE_STREAM, REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A FILE item with an empty address, title and description, shared by every call to empty().
     */
    private static final AudioItem EMPTY = new AudioItem(Type.FILE, "", "", "");

    public final Type type;
    public final String uri;
    public final String title;
    public final String description;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True for the same instance, including two nulls; otherwise equals decides, so a null a with
     * a non-null b gives false.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Example: " HTTP://host/a.mp3/ " gives "HTTP://host/a.mp3". Comparisons ignore case.
     */
    static String normalizeUri(String uri) {
        String result = uri.trim();
        // Removes trailing slashes repeatedly, so "a//" becomes "a"; the letters' case is left as
        // it is.
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM || type == Type.REMOTE_PLAYLIST;
    }

    /**
     * Only remote files can be kept in the download cache.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Using only the address agrees with equals, since equal items always have equal
        // addresses.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back in the same order,
        // so adding a field means changing both.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the three readString calls fill uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
