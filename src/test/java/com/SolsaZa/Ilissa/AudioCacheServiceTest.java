/*
 * Exercises AudioCacheService under Robolectric against a loopback HttpServer that serves a fixed
 * 20000-byte body as audio/mpeg, serves text/html for paths ending in .html, and trickles a slow
 * body for paths starting with /slow. Each test starts the service with an intent, then drives the
 * worker services it starts by taking their intents from the shadow application. Either run calls
 * a worker's onHandleIntent on the test thread, or queueNext feeds intents to one FileDownloader,
 * whose own worker thread does the transfer while the test polls. Outcomes are read from the
 * service's status, paths and cache flags, from files on disk, and from the broadcasts the shadow
 * application recorded. Two service instances share data only through a saved cache file.
 */
package com.SolsaZa.Ilissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Body served for every path outside /slow; the tests check only its length, 20000 bytes,
     * against the cached file.
     */
    private static final byte[] TRACK = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Accept header of the latest request; the server's handler thread writes it and the test
     * thread reads it, hence volatile.
     */
    private volatile String accept;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 asks for its default; base reads
        // the chosen port back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // Only paths ending in .html get a non-audio type, which is how the error test makes a
            // download unacceptable.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // A length of 0 makes HttpServer send the body chunked with no Content-Length,
                    // so the client cannot tell how much is left and keeps reading; the full body
                    // would be 200 writes of 1024 bytes, about 200 KiB.
                    exchange.sendResponseHeaders(200, 0);
                    for (int i = 0; i < 200; i++) { // at most 10 s, ends early when the client hangs up
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(50);
                    }
                } else {
                    // Sends a Content-Length of 20000, matching TRACK.
                    exchange.sendResponseHeaders(200, TRACK.length);
                    out.write(TRACK);
                }
            } catch (IOException | InterruptedException e) {
                // client went away
            }
        });
        server.start();
        // The trailing slash lets tests append a bare file name such as track.mp3.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // A delay of 0 closes at once, without waiting for open exchanges such as a slow body
        // still being written.
        server.stop(0);
    }

    /**
     * Builds the service with the given intent, runs create, then onStartCommand with flags 0 and
     * start id 1. Whatever the service starts stays in the shadow app's started-service list for
     * run or queueNext.
     */
    private AudioCacheService service(String action, String extra, String value) {
        Intent intent = new Intent(action).putExtra(extra, value);
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Takes the next started service, checks that it has the expected class, and runs its
     * onHandleIntent synchronously on the test thread, so the worker's job is done on return. The
     * looper idle then lets main-thread work, such as broadcast handling, run.
     */
    private void run(Class<? extends android.app.Service> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // If nothing was started, the intent is null and this throws NullPointerException rather
        // than an assertion failure.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        try { // onHandleIntent, as the IntentService's worker thread would
            // getDeclaredMethod finds only a method declared on type itself, so each class passed
            // here must override onHandleIntent directly. Exceptions thrown inside it arrive as
            // InvocationTargetException and become the AssertionError below.
            type.getDeclaredMethod("onHandleIntent", Intent.class)
                    .invoke(Robolectric.buildService(type, intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 5 s, idling the main looper before each check so results posted
     * there become visible. It returns false on timeout, so the caller's assertTrue fails instead
     * of hanging; exceptions from the condition propagate.
     */
    private boolean await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
        }
        return false;
    }

    /**
     * True if any broadcast recorded since the test began has the action; it says nothing about
     * order or count.
     */
    private boolean sent(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction())) return true;
        return false;
    }

    /**
     * QUEUED is checked before the downloader runs. Because run is synchronous, the download has
     * finished once it returns.
     */
    private AudioCacheService download(String uri) {
        AudioCacheService svc = service(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        assertEquals(CacheStatus.QUEUED, svc.getStatus(uri));
        run(FileDownloader.class);
        return svc;
    }

    @Test
    public void downloadPutsTheServedTrackIntoTheCacheFolder() throws Exception {
        String uri = base + "track.mp3";
        AudioCacheService svc = download(uri);
        File file = new File(svc.getFilePath(uri));
        assertEquals(new File(svc.getCacheDirPath()), file.getParentFile());
        assertEquals(TRACK.length, file.length());
        assertEquals("audio/*", accept);
        assertTrue(svc.isCached(uri));
        assertEquals(CacheStatus.DOWNLOADED, svc.getStatus(uri));
        assertTrue(sent(AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(sent(AudioCacheService.BROADCAST_STATUS_CHANGE));
    }

    @Test
    public void responseOfAnUnacceptableTypeEndsInErrorAndNoFile() throws Exception {
        String uri = base + "page.html";
        AudioCacheService svc = download(uri);
        // The server still answers 200, so the error comes from the text/html type; neither the
        // final file nor the temp file may remain.
        assertEquals(CacheStatus.ERROR, svc.getStatus(uri));
        assertFalse(new File(svc.getFilePath(uri)).exists());
        assertFalse(new File(svc.getTempPath(uri)).exists());
        assertFalse(svc.isCached(uri));
        assertTrue(sent(AudioCacheService.BROADCAST_ERROR));
    }

    // hands the next intent that was started to the downloader, whose own worker thread runs its queue in turn
    private void queueNext(FileDownloader downloader, int startId) {
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, startId);
    }

    @Test
    public void cancelDuringASlowDownloadEndsCancelled() throws Exception {
        String uri = base + "slow.mp3";
        AudioCacheService svc = service(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        // Built with no intent, so intents reach it only through queueNext, and its worker thread
        // does the transfer while the test polls.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        queueNext(downloader, 1);
        // The cancel is sent only once the worker reports DOWNLOADING, so it hits a transfer in
        // progress rather than a queued one.
        assertTrue(await(() -> svc.getStatus(uri) == CacheStatus.DOWNLOADING));

        svc.cancelDownload(uri);
        queueNext(downloader, 2);
        // await allows 5 s, less than the slow body takes, so the transfer must be cut short;
        // neither file may remain afterwards.
        assertTrue(await(() -> svc.getStatus(uri) == CacheStatus.CANCELLED));
        assertFalse(new File(svc.getFilePath(uri)).exists());
        assertFalse(new File(svc.getTempPath(uri)).exists());
    }

    @Test
    public void cancelOfAQueuedDownloadStopsItBeforeItStarts() throws Exception {
        String slow = base + "slow.mp3";
        String uri = base + "queued.mp3";
        // Two downloads: the slow one with start id 1 and this one with start id 2, handed to the
        // downloader in that order so the second waits behind the first.
        AudioCacheService svc = service(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, slow);
        svc.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        queueNext(downloader, 1);
        queueNext(downloader, 2);
        assertTrue(await(() -> svc.getStatus(slow) == CacheStatus.DOWNLOADING));
        // The queued track is cancelled first, while the slow one still holds the worker.
        // Cancelling the slow one next frees the worker, and the queued track must then end
        // CANCELLED without ever writing its file.
        svc.cancelDownload(uri);
        queueNext(downloader, 3);
        svc.cancelDownload(slow);
        queueNext(downloader, 4);
        assertTrue(await(() -> svc.getStatus(uri) == CacheStatus.CANCELLED));
        assertFalse(new File(svc.getFilePath(uri)).exists());
    }

    @Test
    public void cancelThatLandsAsItsDownloadEndsLeavesTheNextDownloadAlone() throws Exception {
        String uri = base + "late.mp3";
        AudioCacheService svc = service(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        queueNext(downloader, 1);
        File file = new File(svc.getFilePath(uri));
        // Waits for the final file without idling the main looper, so the service has not yet
        // handled the worker's completion when the cancel below arrives.
        for (long end = System.currentTimeMillis() + 5000; !file.exists() && System.currentTimeMillis() < end; ) Thread.sleep(20);
        svc.cancelDownload(uri); // its DOWNLOADED broadcast is not handled yet
        queueNext(downloader, 2);
        // A cancel that arrives after the transfer finished must not undo it, so the status still
        // ends DOWNLOADED.
        assertTrue(await(() -> svc.getStatus(uri) == CacheStatus.DOWNLOADED));

        // The delete is not handed to the downloader; the test only waits for the file to go and
        // the status to return to READY.
        svc.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
        assertTrue(await(() -> !file.exists() && svc.getStatus(uri) == CacheStatus.READY));
        // A fresh download of the same track must not be hit by the earlier late cancel; it has to
        // finish with the file present.
        svc.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 3);
        queueNext(downloader, 3);
        assertTrue(await(() -> svc.getStatus(uri) == CacheStatus.DOWNLOADED));
        assertTrue(file.exists());
    }

    @Test
    public void cachedTrackIsNotFetchedAgainAndDeleteRemovesIt() throws Exception {
        String uri = base + "keep.mp3";
        AudioCacheService svc = download(uri);
        File file = new File(svc.getFilePath(uri));
        assertTrue(file.exists());

        svc.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
        assertTrue(sent(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        // A track already in the cache starts no worker, so the started-service list stays empty.
        assertNull(shadowOf(app).getNextStartedService());

        // a local file is deleted with no network too
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        svc.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 3);
        assertTrue(await(() -> sent(AudioCacheService.BROADCAST_DELETED)));
        assertFalse(file.exists());
        assertFalse(svc.isCached(uri));
    }

    @Test
    public void cacheSavedBySaverIsReadBackByLoader() throws Exception {
        String uri = base + "saved.mp3";
        // Started with ACTION_START only to get a live instance whose map the test fills by hand.
        AudioCacheService first = service(AudioCacheService.ACTION_START, "", "");
        first.setFilePath(uri, "/cache/saved.mp3");
        first.setFlagged(uri, true);
        first.setProgressStatus(uri, 42, CacheStatus.DOWNLOADED);
        first.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat"), 0, 2);
        // the map crosses a process boundary as a parcel, as on a device
        Intent save = shadowOf(app).getNextStartedService();
        Parcel parcel = Parcel.obtain();
        save.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading; otherwise createFromParcel would begin at the end of
        // what was just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Extras are unparcelled with the test's class loader so the app's own classes inside them
        // can be rebuilt.
        copy.setExtrasClassLoader(getClass().getClassLoader());
        // Called directly on the test thread, so the save file is written by the time it returns.
        Robolectric.buildService(AudioCacheSaver.class, copy).create().get().onHandleIntent(copy);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent(AudioCacheService.BROADCAST_SAVED));

        // A fresh instance loads the same file name, so every value checked below must have come
        // through the saved file and the loader.
        AudioCacheService second = service(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(sent(AudioCacheService.BROADCAST_LOADED));
        assertEquals("test_cache.dat", second.cacheFileName);
        assertTrue(second.isCached(uri));
        assertEquals("/cache/saved.mp3", second.getFilePath(uri));
        assertEquals(CacheStatus.DOWNLOADED, second.getStatus(uri));
        assertEquals(42, second.getItem(uri).progress);
    }

    @Test
    public void missingCacheFileLoadsAsAnEmptyCache() throws Exception {
        String uri = base + "old.mp3";
        AudioCacheService svc = service(AudioCacheService.ACTION_START, "", "");
        // This entry exists before the load and must not survive a load from a file that is not
        // there.
        svc.setStatus(uri, CacheStatus.READY);
        svc.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "missing_cache.dat"), 0, 2);
        run(AudioCacheLoader.class);
        assertTrue(sent(AudioCacheService.BROADCAST_LOADED));
        assertEquals("missing_cache.dat", svc.cacheFileName);
        assertFalse(svc.contains(uri));
        assertEquals("", svc.getFilePath(uri));
    }
}
