/*
 * Gathers tag values through chained setters, each returning this same builder, then copies the
 * current values into a new TrackInfo. Every field starts as an empty string, so a tag never set
 * is not null.
 */
package com.SolsaZa.Ilissa;

final class TrackInfoBuilder {
    private String title = "";
    private String artist = "";
    private String album = "";
    private String year = "";
    private String duration = "";
    private String genre = "";

    /**
     * Each setter stores its value as given; passing null replaces the empty default with null.
     */
    TrackInfoBuilder setTitle(String value) {
        title = value;
        return this;
    }

    TrackInfoBuilder setArtist(String value) {
        artist = value;
        return this;
    }

    TrackInfoBuilder setAlbum(String value) {
        album = value;
        return this;
    }

    TrackInfoBuilder setYear(String value) {
        year = value;
        return this;
    }

    TrackInfoBuilder setDuration(String value) {
        duration = value;
        return this;
    }

    TrackInfoBuilder setGenre(String value) {
        genre = value;
        return this;
    }

    /**
     * Can be called repeatedly; later setter calls change only later results, since earlier
     * TrackInfo objects hold their own references.
     */
    TrackInfo build() {
        return new TrackInfo(title, artist, album, year, duration, genre);
    }
}
