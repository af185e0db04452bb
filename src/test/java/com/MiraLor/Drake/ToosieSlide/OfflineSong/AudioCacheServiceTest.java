/*
 * Tests the audio cache service under Robolectric against a local HTTP server, started on a free
 * port for each test. It covers downloads, cancelling, deleting, eviction, refusing HTML, and
 * saving, loading, switching and merging named cache files. Every local broadcast the service
 * sends becomes a short string in events and is kept by kind in last, so a test can assert the
 * exact order of status changes and reports. Requests reach the service through its methods or
 * through startService intents. The queued work then runs through host.run or by delivering
 * started services one at a time before the checks.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import static com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Only its length matters: each downloaded file must be exactly BODY.length bytes.
     */
    private static final byte[] BODY = new byte[20000];

    /** Status changes by name, other broadcasts as "@" + their last word [+ " " + file name] */
    private final List<String> events = new ArrayList<>();
    /**
     * The latest intent of each broadcast kind, kept so that tests can read its extras.
     */
    private final Map<String, Intent> last = new HashMap<>();
    /**
     * Synchronized because the server thread adds paths while the test thread reads the list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counted down once a /slow response has sent its first part, which tells the test that the
     * download is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds each /slow response after its first part until the test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The Accept header of the latest request. The server thread writes it, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 asks the system for any free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : asList(BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_ERROR,
                BROADCAST_DOWNLOADED, BROADCAST_DELETED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADING))
            filter.addAction(action);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The kind is the action's text after its last dot. An action ending ".SAVED" with
                // a file name is therefore recorded as "@SAVED save.cache".
                String kind = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String file = intent.getStringExtra(EXTRA_FILENAME);
                events.add(kind.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA_STATUS)
                        : "@" + kind + (file != null ? " " + file : ""));
                last.put(kind, intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any /slow response still waiting, so that its handler finishes rather than
        // waiting out its 10 seconds while the server stops.
        release.countDown();
        server.stop(0);
    }

    /** Serves BODY: as text/html for *.html; for /slow* it sends a part, then waits for release. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The full length is declared up front even for /slow, so the response is not complete
        // until all 20000 bytes are sent.
        exchange.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // /slow sends 100 bytes and flushes them so the download visibly starts, then sends
            // the other 19900 after release.
            int part = path.startsWith("/slow") ? 100 : BODY.length;
            out.write(BODY, 0, part);
            if (part < BODY.length) {
                out.flush();
                requested.countDown();
                // The result of the wait is ignored: after 10 seconds the rest is sent anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY, part, BODY.length - part);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void download(String url) {
        // The second argument is false, so a cached URL is not fetched again.
        // downloadsATrackOnceUnlessOverwritten shows that true makes a new request.
        assertTrue(service.downloadItem(url, false, false, null));
        host.run();
    }

    private void command(String action, String filename, boolean onlyIfChanged) {
        // The file name may be null, which makes the command act on the active cache file, as the
        // save and load checks show.
        host.app.startService(new Intent(action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_ONLY_IF_CHANGED, onlyIfChanged));
        host.run();
    }

    /** Waits for the file deletions started so far and their reports on the main thread. */
    private static void awaitDeletes() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Deletions run on AsyncTask's serial executor, so a task queued behind them runs only
        // after they finish. Idling the main looper then delivers their broadcasts.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time. It
        // returns quietly when the condition never holds, so callers assert afterwards.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsATrackOnceUnlessOverwritten() {
        String song = base + "song.mp3";
        // This broadcast intent is handed to the download, and the test later finds it among the
        // app's broadcasts to see that the service fired it.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.downloadItem(song, false, true, play));
        host.run();

        // The order shows that each status change comes before its matching broadcast: QUEUED,
        // DOWNLOADING and its report, then DOWNLOADED and its report.
        assertEquals(asList("QUEUED", "DOWNLOADING", "@DOWNLOADING", "DOWNLOADED", "@DOWNLOADED"), events);
        String path = service.getFilePath(song);
        // The file lives in the cache directory under the name that getOutputName derives from the
        // URL.
        assertEquals(new File(service.getCacheDirectory(), service.getOutputName(song)).getPath(), path);
        assertEquals(path, last.get("DOWNLOADED").getStringExtra(EXTRA_TO_PATH));
        assertEquals(BODY.length, new File(path).length());
        assertTrue(service.isPlayable(song));
        assertEquals("audio/*", accept);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(intent -> "test.PLAY".equals(intent.getAction())));

        events.clear();
        download(song);
        // A second request for a cached track makes no HTTP request, reports ALREADY_IN_CACHE and
        // leaves the service out of the foreground.
        assertEquals(asList("READY", "@ALREADY_IN_CACHE"), events);
        assertEquals(1, requests.size());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With true as the second argument, the track is fetched again despite the cache, which
        // makes the second request.
        assertTrue(service.downloadItem(song, true, false, null));
        host.run();
        assertEquals(2, requests.size());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(song).status);
    }

    @Test
    public void cancelsADownloadWhileItRunsAndOneStillQueued() throws Exception {
        String slow = base + "slow.mp3";
        String queued = base + "queued.mp3";
        assertTrue(service.downloadItem(slow, false, false, null));
        assertTrue(service.downloadItem(queued, false, false, null));
        // The two starts are delivered one at a time instead of through host.run, so the slow
        // download is still running when the test cancels.
        host.deliver(shadowOf(host.app).getNextStartedService(), false);
        host.deliver(shadowOf(host.app).getNextStartedService(), false);
        // Waits until the server has sent slow.mp3's first 100 bytes, then idles the main looper
        // so that the DOWNLOADING status is posted.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getItem(slow).status);

        service.cancelDownload(slow);
        service.cancelDownload(queued);
        // Both cancels are delivered before release lets the slow body finish, so the running
        // download is cut off and the queued one is never requested.
        host.deliver(shadowOf(host.app).getNextStartedService(), false);
        host.deliver(shadowOf(host.app).getNextStartedService(), false);
        release.countDown();
        await(() -> service.getItem(queued).status == CacheItem.CacheStatus.CANCELLED);

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(slow).status);
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(queued).status);
        // Only the slow path was requested, and the cache directory is empty, so the cut-off
        // download left no partial file.
        assertEquals(asList("/slow.mp3"), requests);
        assertFalse(service.isPlayable(slow));
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void deletesADownloadedTrackOrForgetsOneWhoseFileIsGone() throws Exception {
        String song = base + "song.mp3";
        download(song);
        File file = new File(service.getFilePath(song));
        events.clear();
        // The file is deleted in the background, and awaitDeletes waits for it before the file is
        // checked.
        assertTrue(service.deleteItem(song));
        awaitDeletes();
        assertFalse(file.exists());
        assertEquals(asList("READY", "@DELETED"), events);
        assertEquals(file.getPath(), last.get("DELETED").getStringExtra(EXTRA_TO_PATH));
        assertFalse(service.isPlayable(song));

        String gone = base + "gone.mp3";
        download(gone);
        // The file is removed without the service knowing. deleteItem then only resets the item to
        // READY, at once, and sends no DELETED broadcast.
        assertTrue(new File(service.getFilePath(gone)).delete());
        events.clear();
        assertTrue(service.deleteItem(gone));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(gone).status);
        assertFalse(service.isPlayable(gone));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("READY"), events);
    }

    @Test
    public void savesAndLoadsTheActiveCacheFile() throws Exception {
        String song = base + "song.mp3";
        // Switching to a file that does not exist yet reports ERROR, yet save.cache still becomes
        // active, because the download below saves into it.
        service.switchCacheFile("save.cache");
        host.run();
        assertEquals(asList("@ERROR"), events);

        download(song);
        // Each finished download saves the active cache file.
        assertEquals("@SAVED save.cache", events.get(events.size() - 1));
        events.clear();
        // With onlyIfChanged true and nothing changed since the last save, no broadcast comes.
        // With false, the save happens anyway.
        command(ACTION_SAVE_CACHE, null, true);
        assertEquals(asList(), events);
        command(ACTION_SAVE_CACHE, null, false);
        assertEquals(asList("@SAVED save.cache"), events);

        // Unpinned in memory only: loading brings back what the file holds.
        service.setItemPinned(song, false);
        command(ACTION_LOAD_CACHE, null, false);
        assertEquals("@LOADED save.cache", events.get(events.size() - 1));
        assertTrue(service.isPlayable(song));

        // Overwrites the file with text that is not a cache, so the next load fails with an ERROR
        // broadcast.
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath("save.cache"))) {
            out.write("not a cache".getBytes());
        }
        events.clear();
        command(ACTION_LOAD_CACHE, "save.cache", false);
        assertEquals(asList("@ERROR"), events);
    }

    @Test
    public void switchingKeepsTheOldFileAndRecordsItsDownloadThere() {
        String song = base + "song.mp3";
        service.switchCacheFile("first.cache");
        host.run();
        assertTrue(service.downloadItem(song, false, false, null));
        // The switch happens while song is still queued. first.cache is saved, and the download is
        // recorded there, so song is not playable under second.cache.
        service.switchCacheFile("second.cache");
        host.run();

        assertFalse(service.isPlayable(song));
        assertTrue(events.contains("@SAVED first.cache"));
        assertEquals(song, last.get("DOWNLOADED").getStringExtra(EXTRA_FROM_URI));

        // Loading the file that is not active says so, and it can be loaded again.
        command(ACTION_LOAD_CACHE, "first.cache", false);
        assertEquals("@LOADED first.cache", events.get(events.size() - 1));
        events.clear();

        // Forgotten in memory, so switching back reads the file.
        AudioCacheService.putCacheMap("first.cache", null);
        service.switchCacheFile("first.cache");
        host.run();
        assertTrue(events.contains("@LOADED first.cache"));
        assertTrue(service.isPlayable(song));
        assertTrue(new File(service.getFilePath(song)).isFile());
    }

    @Test
    public void mergesAnotherCacheFileAndRemembersAMissingOne() throws Exception {
        String song = base + "song.mp3";
        service.switchCacheFile("other.cache");
        download(song);
        service.switchCacheFile("merged.cache");
        host.run();
        assertFalse(service.isPlayable(song));

        // Merging brings other.cache's items into the active cache and deletes the merged file,
        // which awaitDeletes waits for.
        service.mergeCacheFile("other.cache");
        host.run();
        awaitDeletes();
        assertEquals("@LOADED other.cache", events.get(events.size() - 1));
        assertTrue(service.isPlayable(song));
        assertFalse(host.app.getFileStreamPath("other.cache").exists());

        // A missing file is remembered after its first merge attempt. The later merges, including
        // one of other.cache, which is now gone, start no service.
        service.mergeCacheFile("missing.cache");
        host.run();
        service.mergeCacheFile("missing.cache");
        service.mergeCacheFile("other.cache");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void evictsTheOldestDownloadPastTheSize() throws Exception {
        String first = base + "first.mp3";
        String second = base + "second.mp3";
        // putCacheMap installs this map for small.cache before the switch, so the switch uses it
        // rather than a file. With this size, the second download evicts the first.
        AudioCacheService.putCacheMap("small.cache", new AudioCacheMap(1, null));
        service.switchCacheFile("small.cache");
        download(first);
        File file = new File(service.getFilePath(first));
        download(second);
        awaitDeletes();

        // The eviction is reported as DELETED and carries the evicted URL.
        assertEquals(first, last.get("DELETED").getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.isPlayable(first));
        assertTrue(service.isPlayable(second));
    }

    @Test
    public void refusesAnHtmlPage() {
        String page = base + "page.html";
        // The server labels .html as text/html, which the service rejects. The item ends in ERROR,
        // the message names the content type, and no file is left in the cache directory.
        download(page);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
        assertTrue(last.get("ERROR").getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(page, last.get("ERROR").getStringExtra(EXTRA_FILE));
        assertFalse(service.isPlayable(page));
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }
}
