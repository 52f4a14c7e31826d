/*
 * Keeps six tag strings that are fixed once built, read as fields within the package or through
 * three getters. A single shared empty instance is made at class load.
 */
package com.SolsaZa.Ilissa;

/** The tags of a track, as AssetInfoTask and RemoteLoadTask read them. */
final class TrackInfo {
    /**
     * Built with no setters, so each field takes the builder's default rather than null; empty()
     * hands back this same object on every call.
     */
    private static final TrackInfo EMPTY = new TrackInfoBuilder().build();

    final String title;
    final String artist;
    final String album;
    final String year;
    final String duration;
    final String genre;

    /**
     * Arguments are stored as given with no null check, so a null passed here reaches the getters
     * unchanged.
     */
    TrackInfo(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
