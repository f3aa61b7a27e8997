package com.rendario.tyjfjy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), how it is reached (type) and what the screens show of
 * it. Parcelable, so screens can keep it in their saved state and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is reached. The names are the values of the screens' track_types arrays, in any
     * case: an asset shipped under the playlist folder, a file on the device, a URL of a sound
     * file, a live stream, or a remote playlist (.m3u or .pls) that expands into its tracks.
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Unknown or empty names count as ASSET, the kind a resource-built list mostly holds. */
        public static TrackType fromName(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared empty item; it matches no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for a track fetched over HTTP: a URL, a live stream or a remote playlist. */
    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM || type == TrackType.PLAYLIST;
    }

    /** Only a whole sound file on a server can be saved to the download cache. */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /** Same track: equal uri and type. The empty item matches nothing. */
    public boolean matches(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY &&
                uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
