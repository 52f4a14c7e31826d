package com.SolsaZa.Ilissa;

/** Where a track lives: bundled in the app's assets or on a server. */
enum TrackLocation {
    ASSET, REMOTE;

    static TrackLocation of(String uri) {
        return uri != null && uri.contains("://") ? REMOTE : ASSET;
    }

    boolean isLocal() {
        return this == ASSET;
    }
}
