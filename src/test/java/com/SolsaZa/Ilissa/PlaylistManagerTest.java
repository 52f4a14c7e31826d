package com.SolsaZa.Ilissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names carry the screen id, but extra names do not.
     */
    private static final String ACTION = "com.SolsaZa.Ilissa.Audio117121.PlaylistManager.action.";
    private static final String BROADCAST = "com.SolsaZa.Ilissa.Audio117121.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.SolsaZa.Ilissa.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The manager, with the screen's track-files array swapped for one naming a served feed. */
    public static class FeedManager extends Audio117121_PlaylistManager {
        /**
         * Static because Robolectric creates the service instance. Set it before building the
         * manager.
         */
        static String[] files;
        /**
         * Pairs "podcast" with the feed at files[0] and "audio" with the bundled file.
         */
        static final String[] TYPES = { "podcast", "audio" };

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            // Only getStringArray is overridden. Every other lookup reads the same assets, metrics
            // and configuration.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if (id == R.array.Audio117121_track_types) return TYPES;
                    return id == R.array.Audio117121_track_files ? files : base.getStringArray(id);
                }
            };
        }
    }

    /**
     * Runs the intent synchronously on the test thread; the extras are merged into it.
     */
    private Audio117121_PlaylistManager handle(Audio117121_PlaylistManager manager, String action, Intent extras) {
        Intent intent = new Intent(ACTION + action);
        if (extras != null) intent.putExtras(extras);
        manager.onHandleIntent(intent);
        return manager;
    }

    /**
     * Returns the latest broadcast of any action, and throws if none was sent.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private Audio117121_PlaylistManager manager() {
        return Robolectric.buildService(Audio117121_PlaylistManager.class).create().get();
    }

    @Test
    public void saveThenLoadGivesBackTheTracks() {
        Playlist saved = PlaylistTest.list(3, RepeatMode.ALL_TRACKS);
        saved.setCurrentIndex(1);
        Audio117121_PlaylistManager.setCurrentPlaylist(saved);
        handle(manager(), "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "p.bin"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", lastBroadcast().getAction());

        // Cleared, so the playlist checked below can only have come from the file.
        Audio117121_PlaylistManager.setCurrentPlaylist(null);
        handle(manager(), "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "p.bin"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Audio117121_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertEquals(3, loaded.size());
        assertEquals(saved.getUri(2), loaded.getUri(2));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
        assertEquals(PlaylistState.FRESH, Audio117121_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsStaleAndMissingFiles() throws Exception {
        Audio117121_PlaylistManager.setCurrentPlaylist(PlaylistTest.list(1, RepeatMode.OFF));
        handle(manager(), "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "old.bin"));
        // Waiting 20 ms makes the file older than the 5 ms max age, so the load reports STALE.
        Thread.sleep(20);
        handle(manager(), "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "old.bin")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // A missing file reports NOT_FOUND and stores that as the status.
        handle(manager(), "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.bin"));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistState.NOT_FOUND, Audio117121_PlaylistManager.readStatus(app));
    }

    private static Intent load(String screen, String filename) {
        // Builds the LOAD action for any screen; all screens share the extra prefix.
        return new Intent("com.SolsaZa.Ilissa.Audio" + screen + ".PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void everyManagerReportsAnUnreadableFileAsALoadingError() throws Exception {
        // Mode 0 is MODE_PRIVATE. The file holds only one 4-byte int.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("bad.bin", 0))) {
            out.writeInt(1); // a version no manager reads
        }
        // Each manager must reject the same file and record ERROR_LOADING under its own status.
        manager().onHandleIntent(load("117121", "bad.bin"));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistState.ERROR_LOADING, Audio117121_PlaylistManager.readStatus(app));
        Robolectric.buildService(Audio117122_PlaylistManager.class).create().get().onHandleIntent(load("117122", "bad.bin"));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistState.ERROR_LOADING, Audio117122_PlaylistManager.readStatus(app));
        Robolectric.buildService(Audio117127_PlaylistManager.class).create().get().onHandleIntent(load("117127", "bad.bin"));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistState.ERROR_LOADING, Audio117127_PlaylistManager.readStatus(app));
        Robolectric.buildService(Audio117128_PlaylistManager.class).create().get().onHandleIntent(load("117128", "bad.bin"));
        // The 117128 manager names its broadcast with its own screen id.
        assertEquals(BROADCAST.replace("117121", "117128") + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistState.ERROR_LOADING, Audio117128_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandReplacesAServedFeedByItsEntries() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            // The first item has a description, a date and a typed enclosure. The second has only
            // a title and an enclosure url.
            byte[] body = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Cast</title>"
                    + "<itunes:author>Host</itunes:author><item><title>One</title><description>first</description>"
                    + "<pubDate>Tue, 10 Jun 2003 04:00:00 +0000</pubDate>"
                    + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing ends the exchange; the length was already fixed above.
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The feed entry comes first and should be replaced by its two items, giving 3
            // entries: One, Two, morning_tone.wav.
            FeedManager.files = new String[] { base + "/feed", "morning_tone.wav" };
            Audio117121_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app)
                    .setPath("Audio117121/playlist_572723_605300_117121").setRepeatMode(RepeatMode.ONE_TRACK).build());
            Intent extras = new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio117121_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio117121_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio117121_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio117121_track_types)
                    .putExtra(EXTRA + "FILENAME", "expanded.bin").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // The FeedManager subclass is built here so that its array substitution takes effect.
            handle(Robolectric.buildService(FeedManager.class).create().get(), "EXPAND", extras);
            // Because SAVE_AFTER_EXPANDING is set, the last broadcast is the save and not the
            // expand.
            assertEquals(BROADCAST + "PLAYLIST_SAVED", lastBroadcast().getAction());
            Playlist expanded = Audio117121_PlaylistManager.getCurrentPlaylist();
            assertEquals(PlaylistState.SAVED, Audio117121_PlaylistManager.readStatus(app));
            assertEquals(3, expanded.size());
            assertEquals("One", expanded.getItem(0).getTitle());
            assertEquals("first", expanded.getItem(0).getDescription());
            assertEquals("http://127.0.0.1/2.mp3", expanded.getUri(1));
            assertEquals("morning_tone.wav", expanded.getUri(2));
            assertEquals("Audio117121/playlist_572723_605300_117121", expanded.getFolder());
            assertEquals(RepeatMode.ONE_TRACK, expanded.getRepeatMode());

            Audio117121_PlaylistManager.setCurrentPlaylist(null);
            // A plain manager reloads the saved file to check that feed metadata survives saving.
            handle(manager(), "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "expanded.bin"));
            Playlist loaded = Audio117121_PlaylistManager.getCurrentPlaylist();
            AudioItem one = loaded.getItem(0), bundled = loaded.getItem(2);
            // itunes:author becomes the artist, the channel title the album, and the pubDate's
            // year the year.
            assertEquals("Host|Cast|2003", one.getArtist() + "|" + one.getAlbum() + "|" + one.getYear());
            // The bundled file has no feed metadata, so all three fields are empty.
            assertEquals("||", bundled.getArtist() + "|" + bundled.getAlbum() + "|" + bundled.getYear());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}
