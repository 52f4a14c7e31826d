package com.SolsaZa.Ilissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Parcel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static Playlist list(int size, RepeatMode repeat) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) files[i] = "http://127.0.0.1/" + i + ".mp3";
        return new PlaylistBuilder("id", "owner").setTracks(files, files, files, new String[0])
                .setRepeatMode(repeat).build();
    }

    @Test
    public void screenPlaylistIsBuiltFromItsShippedArrays() throws Exception {
        Playlist p = new PlaylistBuilder(context).setPath("Audio117121/playlist_572723_605300_117121")
                .setTracks(context, R.array.Audio117121_track_files, R.array.Audio117121_track_titles,
                        R.array.Audio117121_track_descriptions, R.array.Audio117121_track_types)
                .setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(PlayOrder.SEQUENTIAL)
                .setRepeatMode(RepeatMode.ALL_TRACKS).setOwner("com.SolsaZa.Ilissa.Audio117121").build();
        assertEquals(2, p.size());
        assertEquals("Morning Tone", p.getItem(0).getTitle());
        assertEquals(-1, p.getCurrentIndex());
        assertFalse(Playlist.isExpandable(context, R.array.Audio117121_track_types, R.array.Audio117121_track_files));
        AudioItem item = p.getItem(1);
        assertTrue(item.isAsset() && !item.isCacheable() && !item.getType().isLiveStream());
        AssetFileDescriptor afd = context.getAssets().openFd(p.getFolder() + "/" + item.getUri());
        assertTrue(afd.getLength() > 0);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        assertTrue(AudioItem.areEqual(item, parcel.readParcelable(AudioItem.class.getClassLoader())));
    }

    @Test
    public void trackTypesAndLocations() {
        AudioItem stream = new AudioItem("s", "http://127.0.0.1/live", "", TrackType.fromName("stream"));
        assertTrue(stream.getType().isLiveStream() && !stream.isCacheable() && stream.showsUri());
        assertTrue(new AudioItem("f", "http://127.0.0.1/a.mp3", "", TrackType.fromName("audio")).isCacheable());
        assertTrue(TrackType.fromName("podcast").isExpandable() && TrackType.fromName("pls").isExpandable());
        assertFalse(TrackType.fromName("audio").isExpandable());
    }

    @Test
    public void repeatModesRuleAdvance() {
        Playlist off = list(3, RepeatMode.OFF);
        assertTrue(off.next(AdvanceReason.COMPLETED));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        off.setCurrentIndex(2);
        assertFalse(off.next(AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = list(3, RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        one.next(AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        Playlist all = list(3, RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsCurrentFirstAndPlaysEveryTrackOnce() {
        Playlist p = list(8, RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(5);
        p.setPlayOrder(PlayOrder.SHUFFLE);
        p.shuffle();
        Set<Integer> seen = new HashSet<Integer>(Arrays.asList(5));
        for (int i = 1; i < 8; i++) {
            assertTrue(p.next(AdvanceReason.MANUAL));
            seen.add(p.getCurrentIndex());
        }
        assertEquals(8, seen.size());
        p.next(AdvanceReason.MANUAL);
        assertEquals(5, p.getCurrentIndex());
        p.previous();
        assertTrue(p.isCurrentIndex(p.order[7]));

        Playlist other = list(8, RepeatMode.OFF);
        assertFalse(p.hasSameOrder(other));
        other.order = p.order.clone();
        assertTrue(p.hasSameOrder(other));
    }

    @Test
    public void identityChecks() {
        Playlist a = list(2, RepeatMode.OFF), b = list(2, RepeatMode.OFF);
        assertTrue(a.isSamePlaylist(b) && !a.matches(b) && a.matches(a));
        assertFalse(a.isSamePlaylist(new PlaylistBuilder("other", "owner").build()));
        Playlist fetched = new Playlist("id", "owner", "", a.items, 1000L, ExpandMode.AUTOMATIC);
        assertTrue(a.isOlderThan(fetched));
        assertFalse(fetched.isOlderThan(a));
    }
}
