/*
 * Saves a Playlist to a private app file and loads it back in a fixed binary layout. The layout
 * holds the format version, the save time and the playlist's fields and settings, then for each
 * track its seven strings and its shuffled-order index. save() and load() set state to RUNNING and
 * end in FINISHED, or in FAILED for a wrong version, an unknown enum name or a failed write.
 * load() stops between tracks once another thread sets CANCELLED, and then leaves the previous
 * playlist in place.
 */
package com.SolsaZa.Ilissa;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved in the app's private storage with the time it was saved.
 * load() reads the file (FileNotFoundException when there is none), getPlaylist() makes the Playlist.
 * The owner may set state to CANCELLED from another thread; load() then stops.
 */
final class PlaylistFile {
    private static final int VERSION = 2;

    /**
     * Volatile because another thread may write CANCELLED while load() runs.
     */
    volatile JobState state = JobState.PENDING;
    /** When the file was saved. */
    long timestamp;
    /**
     * Set by the constructor before save(), or by a successful load().
     */
    private Playlist playlist;

    PlaylistFile() {
    }

    PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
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

    boolean hasFailed() {
        return state == JobState.FAILED;
    }

    /**
     * Returns the playlist given or loaded; the context is not used.
     */
    Playlist getPlaylist(Context context) {
        return playlist;
    }

    void save(Context context, String filename) throws IOException {
        state = JobState.RUNNING;
        // MODE_PRIVATE replaces any earlier file of that name.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            Playlist p = playlist;
            out.writeInt(VERSION);
            // This save time is read back into the timestamp field. The playlist's own timestamp,
            // when its tracks were fetched, is written separately below.
            out.writeLong(System.currentTimeMillis());
            out.writeUTF(p.id);
            out.writeUTF(p.name);
            out.writeUTF(p.description);
            out.writeLong(p.timestamp);
            out.writeUTF(p.expandMode.name());
            out.writeUTF(p.playOrder.name());
            out.writeUTF(p.repeatMode.name());
            out.writeInt(p.currentIndex);
            out.writeInt(p.items.size());
            for (int i = 0; i < p.items.size(); i++) {
                AudioItem item = p.items.get(i);
                out.writeUTF(item.getTitle());
                out.writeUTF(item.getUri());
                out.writeUTF(item.getDescription());
                out.writeUTF(item.getType().name());
                out.writeUTF(item.getArtist());
                out.writeUTF(item.getAlbum());
                out.writeUTF(item.getYear());
                // The order index is written next to each track so that a shuffled order survives
                // reloading; order holds one entry per item.
                out.writeInt(p.order[i]);
            }
        } catch (IOException e) {
            state = JobState.FAILED;
            throw e;
        } finally {
            out.close();
        }
        // A CANCELLED state set in the meantime is left as it is.
        if (state == JobState.RUNNING) state = JobState.FINISHED;
    }

    void load(Context context, String filename) throws IOException {
        state = JobState.RUNNING;
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A file in another format fails without an exception, so callers must check
            // hasFailed().
            if (in.readInt() != VERSION) {
                state = JobState.FAILED;
                return;
            }
            long saved = in.readLong();
            String id = in.readUTF();
            String name = in.readUTF();
            String description = in.readUTF();
            long contentTime = in.readLong();
            // valueOf throws IllegalArgumentException for a name no constant has, and the catch
            // below turns that into FAILED.
            ExpandMode expandMode = ExpandMode.valueOf(in.readUTF());
            PlayOrder playOrder = PlayOrder.valueOf(in.readUTF());
            RepeatMode repeatMode = RepeatMode.valueOf(in.readUTF());
            int currentIndex = in.readInt();
            int count = in.readInt();
            List<AudioItem> items = new ArrayList<AudioItem>();
            int[] order = new int[count];
            // Values must be read back in exactly the order save() wrote them.
            for (int i = 0; i < count && !isCancelled(); i++) {
                items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), TrackType.valueOf(in.readUTF()),
                        in.readUTF(), in.readUTF(), in.readUTF()));
                order[i] = in.readInt();
            }
            if (isCancelled()) return;
            Playlist p = new Playlist(id, name, description, items, contentTime, expandMode);
            p.playOrder = playOrder;
            p.repeatMode = repeatMode;
            p.currentIndex = currentIndex;
            // The saved order replaces the identity order the constructor built, so the saved
            // shuffle is kept.
            p.order = order;
            playlist = p;
            timestamp = saved;
            state = JobState.FINISHED;
        } catch (IllegalArgumentException e) {
            state = JobState.FAILED;
        } finally {
            in.close();
        }
    }
}
