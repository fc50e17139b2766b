package com.mivorio.dev546104.app980709;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, as the screens put it into bundles and intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named (in any case) in a screen's track types array.
     */
    public enum TrackType {
        /** A file: an asset, or a URL that can be downloaded. */
        FILE,
        /** A live stream: it has no end, so it is never downloaded. */
        STREAM,
        /** A feed (RSS) whose entries are the tracks: it needs expanding. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType of(final String name) {
            // Null or blank names give FILE. Otherwise the name is trimmed and upper-cased with
            // Locale.US, so " feed " gives FEED whatever the device locale. An unknown name throws
            // IllegalArgumentException from valueOf.
            return name == null || name.trim().isEmpty() ? FILE : valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /** The shared item that stands for "no item": it matches no other item. */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType type;

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes FILE, so type is never null after construction; writeToParcel relies
        // on this when it calls type.name().
        this.type = type != null ? type : TrackType.FILE;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** True for an http or https address. */
    public boolean isUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a file name in the app's assets: no scheme, no absolute path. */
    public boolean isAsset() {
        return uri != null && !uri.isEmpty() && !uri.contains(":") && !uri.startsWith("/");
    }

    /** A track at a URL can be downloaded to the cache (the callers leave out live streams). */
    public boolean isDownloadable() {
        return isUrl();
    }

    /** The same track: same uri and same title. The empty item matches nothing. */
    public boolean matches(final AudioItem other) {
        // A null uri never matches, so EMPTY does not match even itself through this method.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    /** Null-safe matches: two nulls are the same. */
    static boolean isSame(final AudioItem a, final AudioItem b) {
        // Because of a == b, isSame(EMPTY, EMPTY) and isSame(null, null) are true, though
        // EMPTY.matches(EMPTY) is false.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order here must stay the read order in createFromParcel: uri, title, artist,
        // album, year, description, type.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // The description and type given here are placeholders; both are overwritten below
            // from the parcel.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            // This reads back the name written by type.name(), so renaming a TrackType constant
            // breaks parcels already written.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
