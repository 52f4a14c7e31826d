/*
 * Collects a playlist's settings and parallel arrays of files, titles, descriptions and types
 * through chained setters, and build() then turns them into a Playlist. Each file becomes one
 * AudioItem. When its type is expandable and the expand mode is AUTOMATIC, the entries
 * PlaylistParser reads from it are added in its place. The state moves from PENDING to RUNNING to
 * FINISHED or FAILED, while cancel() from another thread sets CANCELLED, which build() checks
 * after each track.
 */
package com.SolsaZa.Ilissa;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from track arrays: (Context) for a screen's playlist, (id, name) for the
 * playlist manager's expansion of a current playlist. With ExpandMode.AUTOMATIC, build() replaces
 * each expandable track (podcast feed, m3u/pls) by the entries PlaylistParser reads from it.
 * build() returns null when a track could not be expanded or the build was cancelled.
 */
final class PlaylistBuilder {
    private String id = "";
    private String name = "";
    private String description = "";
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];
    private ExpandMode expandMode = ExpandMode.AUTOMATIC;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private int currentTrack = -1;
    /**
     * Volatile, so that a cancel() from another thread is seen by a build() already in progress.
     */
    private volatile JobState state = JobState.PENDING;

    /**
     * The context is not kept; id and name stay empty until setPath and setOwner are called.
     */
    PlaylistBuilder(Context context) {
    }

    PlaylistBuilder(String id, String name) {
        this.id = id;
        this.name = name;
    }

    PlaylistBuilder setPath(String path) {
        this.id = path;
        return this;
    }

    PlaylistBuilder setOwner(String className) {
        this.name = className;
        return this;
    }

    PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    PlaylistBuilder setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
        Resources res = context.getResources();
        return setTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
    }

    PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    PlaylistBuilder setExpandMode(ExpandMode expandMode) {
        this.expandMode = expandMode;
        return this;
    }

    PlaylistBuilder setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    PlaylistBuilder setCurrentTrack(int index) {
        this.currentTrack = index;
        return this;
    }

    void cancel() {
        state = JobState.CANCELLED;
    }

    boolean isPending() {
        return state == JobState.PENDING;
    }

    boolean isRunning() {
        return state == JobState.RUNNING;
    }

    boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    Playlist build() {
        if (isCancelled()) return null;
        state = JobState.RUNNING;
        List<AudioItem> items = new ArrayList<AudioItem>();
        long timestamp = 0L;
        // The files array sets the number of tracks. Shorter titles, descriptions or types arrays
        // give "" through at().
        for (int i = 0; i < files.length; i++) {
            TrackType type = TrackType.fromName(at(types, i));
            if (type.isExpandable() && expandMode == ExpandMode.AUTOMATIC) {
                try {
                    items.addAll(new PlaylistParser().parse(files[i], type).entries);
                    // The timestamp becomes the time of the last successful expansion and stays 0
                    // when nothing was expanded.
                    timestamp = System.currentTimeMillis();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A cancel that came in during the failing parse keeps the CANCELLED state
                    // instead of FAILED.
                    if (!isCancelled()) state = JobState.FAILED;
                    return null;
                }
            } else {
                items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), type));
            }
            // Cancellation is checked only between tracks, so a parse that is under way runs to
            // its end first.
            if (isCancelled()) return null;
        }
        Playlist playlist = new Playlist(id, name, description, items, timestamp, expandMode);
        playlist.setRepeatMode(repeatMode);
        playlist.setPlayOrder(playOrder);
        // An index outside the built items becomes -1. It is set before shuffle() so that the
        // current track comes first in the shuffled order.
        playlist.setCurrentIndex(currentTrack);
        if (playOrder == PlayOrder.SHUFFLE) playlist.shuffle();
        state = JobState.FINISHED;
        return playlist;
    }

    private static String at(String[] array, int i) {
        // Also covers a null array: at(null, 0) and at({"a"}, 3) both give "".
        return array != null && i < array.length ? array[i] : "";
    }
}
