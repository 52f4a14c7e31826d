package com.SolsaZa.Ilissa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (plain file name inside the playlist's folder),
 * a remote file or a live stream (URL). Travels in intents and saved state.
 */
final class AudioItem implements Parcelable {
    private final String title;
    private final String uri;
    private final String description;
    private final TrackType type;
    private final String artist;
    private final String album;
    private final String year;

    AudioItem(String title, String uri, String description, TrackType type) {
        this(title, uri, description, type, "", "", "");
    }

    /** With the tags its source gives (a feed's artist and album, an entry's year). */
    AudioItem(String title, String uri, String description, TrackType type, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.uri = uri != null ? uri : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.AUDIO;
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    static AudioItem createEmpty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    /** Same track (uri, title and type); two nulls are equal too. */
    static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == null || b == null) return a == b;
        return a.uri.equals(b.uri) && a.title.equals(b.title) && a.type == b.type;
    }

    String getTitle() {
        return title;
    }

    String getUri() {
        return uri;
    }

    String getDescription() {
        return description;
    }

    /** Tags of an expanded feed's entry; a bundled track's are empty. */
    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    TrackType getType() {
        return type;
    }

    TrackLocation getLocation() {
        return TrackLocation.of(uri);
    }

    boolean isAsset() {
        return getLocation() == TrackLocation.ASSET;
    }

    /** A remote audio file, which the audio cache can download. */
    boolean isCacheable() {
        return getLocation() == TrackLocation.REMOTE && type == TrackType.AUDIO;
    }

    /** The uri means something to the user (a URL, not a bundled file name). */
    boolean showsUri() {
        return !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
