package com.SolsaZa.Ilissa;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, play order and repeat mode.
 * The id is the playlist's path, which is also the asset folder of its bundled tracks;
 * the name is the class name of the screen that owns it.
 */
final class Playlist {
    private static final Random random = new Random();

    final String id;
    final String name;
    final String description;
    final List<AudioItem> items;
    /** When the tracks were fetched (0 for a playlist built from bundled data). */
    final long timestamp;
    final ExpandMode expandMode;
    int currentIndex = -1;
    PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlayerState playerState = PlayerState.Stopped;
    /** Track indexes in shuffled order. */
    int[] order;

    Playlist(String id, String name, String description, List<AudioItem> items, long timestamp, ExpandMode expandMode) {
        this.id = id != null ? id : "";
        this.name = name != null ? name : "";
        this.description = description != null ? description : "";
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        this.timestamp = timestamp;
        this.expandMode = expandMode;
        this.order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
    }

    /** Whether the track types name a track to expand (a feed or a playlist file). */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromName(types[i]).isExpandable()) return true;
        }
        return false;
    }

    String getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getDescription() {
        return description;
    }

    /** Asset folder of the bundled tracks. */
    String getFolder() {
        return id;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).getUri() : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areEqual(items.get(i), item)) return i;
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) return i;
        }
        return -1;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    PlayOrder getPlayOrder() {
        return playOrder;
    }

    void setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    /** New random order; the current track (if any) comes first so that every other track follows it. */
    void shuffle() {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) rest.add(i);
        }
        Collections.shuffle(rest, random);
        int k = 0;
        if (isValidIndex(currentIndex)) order[k++] = currentIndex;
        for (Integer i : rest) order[k++] = i;
    }

    /** Same shuffled order as the other playlist. */
    boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** The very same playlist object. */
    boolean matches(Object other) {
        return this == other;
    }

    /** Same playlist (same id), whatever its tracks. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** Same playlist whose tracks are not newer than the other's. */
    boolean isOlderThan(Playlist other) {
        return isSamePlaylist(other) && timestamp <= other.timestamp;
    }

    /** Position of the current track in play order, -1 if none. */
    private int position() {
        if (playOrder != PlayOrder.SHUFFLE) return currentIndex;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) return i;
        }
        return -1;
    }

    private int trackAt(int position) {
        return playOrder == PlayOrder.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK;
     * past the last track the list starts over under ALL_TRACKS, else stays.
     * @return whether there is a track to play
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int pos = position() + 1;
        if (pos >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            pos = 0;
        }
        currentIndex = trackAt(pos);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one it wraps under ALL_TRACKS, else stays.
     * @return whether the current track changed
     */
    boolean previous() {
        if (items.isEmpty()) return false;
        int pos = position() - 1;
        if (pos < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            pos = items.size() - 1;
        }
        currentIndex = trackAt(pos);
        return true;
    }
}
