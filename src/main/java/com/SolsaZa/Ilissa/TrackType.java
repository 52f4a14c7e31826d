package com.SolsaZa.Ilissa;

/**
 * Type of a track, as named in the Audio1171NN_track_types arrays:
 * "audio" (an audio file), "stream" (a live stream), "podcast" (an RSS feed),
 * "m3u" and "pls" (playlist files). The last three are expanded into their entries.
 */
enum TrackType {
    AUDIO("audio"), LIVE_STREAM("stream"), PODCAST("podcast"), M3U("m3u"), PLS("pls");

    private final String name;

    TrackType(String name) {
        this.name = name;
    }

    static TrackType fromName(String name) {
        for (TrackType type : values()) {
            if (type.name.equalsIgnoreCase(name == null ? "" : name.trim())) return type;
        }
        return AUDIO;
    }

    boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    boolean isExpandable() {
        return this == PODCAST || this == M3U || this == PLS;
    }
}
