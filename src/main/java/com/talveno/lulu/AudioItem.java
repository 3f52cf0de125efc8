package com.talveno.lulu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is either a file name inside the playlist's asset folder or a
 * web address; its type, from the playlist's track-types array, tells a file from a live stream.
 */
public class AudioItem implements Parcelable {

    enum Type {
        FILE, STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** "stream" gives STREAM; anything else, null included, is a FILE. */
        static Type of(String name) {
            return "stream".equalsIgnoreCase(name) ? STREAM : FILE;
        }
    }

    /**
     * One shared empty track, returned by empty(): empty uri, title and description, type FILE.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    String title;
    String artist = "";
    String album = "";
    String year = "";
    String uri;
    String description;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean hasWebUri() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    boolean isRemote() {
        return hasWebUri();
    }

    /** A bundled file: a name inside the playlist's asset folder rather than an address. */
    boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":");
    }

    /** Trims the address and drops a trailing slash, so "http://a/b/ " and "http://a/b" match. */
    static String normalizeUri(String uri) {
        String normalized = uri.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /** Null-safe equality: two nulls are the same. */
    static boolean same(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Every field takes part while hashCode uses only the uri; equal tracks have equal uris,
        // so the two agree.
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(artist, item.artist) && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(year, item.year) && ObjectUtils.equal(description, item.description)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel: uri, title, description, type name, artist,
        // album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the written order of
            // uri, title, description, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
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
