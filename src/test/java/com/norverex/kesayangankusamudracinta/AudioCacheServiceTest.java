/*
 * Exercises AudioCacheService under Robolectric against the local HTTP server Host starts for each
 * test, covering downloads, refusals, cancels, deletes, cache files and eviction. Each test drives
 * the service directly or through onStartCommand intents, then calls host.settle so worker threads
 * and the main looper finish before any assertion. A status listener records every state change in
 * order and Host.listen collects local broadcasts, so tests check both the state sequence and the
 * intents sent. Cache files named by setActiveFile or by the SAVE_CACHE and LOAD_CACHE actions are
 * looked for in the app's files folder.
 */
package com.norverex.kesayangankusamudracinta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.norverex.kesayangankusamudracinta.";
    private Host host;
    private AudioCacheService service;
    private String url;
    /**
     * Every state the listener reports, in order; read only after settle has let the work finish.
     */
    private final List<CacheItem.CacheItemState> states = new ArrayList<>();
    /**
     * Captured at the moment DOWNLOADED is reported, because the test later expects the foreground
     * notification to have been stopped.
     */
    private Notification downloadedNotification;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.serveTracks();
        // The first entry of R.array.track_files, on the host and port serveTracks listens on, so
        // a download fetches stubs/track1.wav.
        url = host.app.getResources().getStringArray(R.array.track_files)[0];
        // Binding first means bindService calls made by the app receive this same instance's
        // binder.
        service = host.bindCacheService();
        service.setStatusListener(new CacheStatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheItemState state) {
                states.add(state);
                if (state == CacheItem.CacheItemState.DOWNLOADED) {
                    NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
                    downloadedNotification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                }
            }
        });
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    /**
     * Adds a handler that announces 20000 bytes, sends 10000, waits pauseMillis and sends the
     * rest, so a cancel can land while the body is half read; the catch covers the client closing
     * the connection during the pause.
     */
    private void serve(String path, final String type, final long pauseMillis) {
        host.server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, 20000);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[10000]);
                    out.flush();
                    Thread.sleep(pauseMillis);
                    out.write(new byte[10000]);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
                exchange.close();
            }
        });
    }

    private File file(String name) {
        return new File(host.app.getFilesDir(), name);
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name);
    }

    @Test
    public void downloadCachesTheFileThenFindsItInTheCache() throws Exception {
        // The returned list fills as broadcasts arrive, so it is read only after settle.
        List<Intent> broadcasts = host.listen(PREFIX + "AudioCache.broadcast.DOWNLOADED", PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(service.download(url));
        host.settle();

        // The listener was set before download, so no state is missed: a fresh URL passes QUEUED,
        // DOWNLOADING and DOWNLOADED in that order.
        assertEquals(Arrays.asList(CacheItem.CacheItemState.QUEUED, CacheItem.CacheItemState.DOWNLOADING,
                CacheItem.CacheItemState.DOWNLOADED), states);
        assertArrayEquals(Files.readAllBytes(new File("stubs/track1.wav").toPath()),
                Files.readAllBytes(new File(service.getCachedPath(url)).toPath()));
        assertTrue(service.isInCache(url));
        // Progress equal to its maximum means the notification shown at DOWNLOADED reports the
        // whole file.
        assertEquals(8044, downloadedNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(8044, downloadedNotification.extras.getInt(Notification.EXTRA_PROGRESS));

        // A second request for a cached URL still returns true, but ends READY and sends
        // ALREADY_IN_CACHE with the cached path instead of downloading again.
        assertTrue(service.download(url));
        host.settle();
        assertEquals(CacheItem.CacheItemState.READY, service.getCacheItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(PREFIX + "AudioCache.broadcast.DOWNLOADED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", broadcasts.get(1).getAction());
        assertEquals(service.getCachedPath(url), broadcasts.get(1).getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void downloadActionWithAutoplaySendsTheIntentWhenDone() throws Exception {
        // The service is expected to send this PendingIntent once the file is cached, which shows
        // up as the first broadcast recorded with action autoplay.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        host.settle();
        assertTrue(service.isInCache(url));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void webPageAnswerIsRefused() throws Exception {
        // A more specific context than the root one serveTracks adds, so this path answers as an
        // HTML page with status 200.
        serve("/page.html", "text/html; charset=utf-8", 0);
        String page = url.replace("track1.wav", "page.html");
        service.download(page);
        host.settle();
        assertEquals(CacheItem.CacheItemState.ERROR, states.get(states.size() - 1));
        assertFalse(service.isInCache(page));
        // getCachedPath still yields a path for a refused URL, and no file may be left there.
        assertFalse(new File(service.getCachedPath(page)).exists());
    }

    @Test
    public void cancelledDownloadEndsCancelledWithoutAFile() throws Exception {
        // The 1000 ms pause keeps the download unfinished when cancelDownload is called right
        // after download, before settle runs anything.
        serve("/slow.wav", "audio/wav", 1000);
        String slow = url.replace("track1", "slow");
        service.download(slow);
        service.cancelDownload(slow);
        host.settle();
        assertEquals(CacheItem.CacheItemState.CANCELLED, states.get(states.size() - 1));
        assertFalse(new File(service.getCachedPath(slow)).exists());
    }

    @Test
    public void deleteActionRemovesTheCachedFile() throws Exception {
        List<Intent> deleted = host.listen(PREFIX + "AudioCache.broadcast.DELETED");
        service.download(url);
        host.settle();
        String path = service.getCachedPath(url);
        // DELETE names the URL by FROM_URI, and the DELETED broadcast reports the removed file's
        // path as TO_PATH.
        service.onStartCommand(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", url), 0, 1);
        host.settle();
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));
        assertEquals(path, deleted.get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void switchingFilesSavesTheOldOneAndMergeBringsItsItemsBack() throws Exception {
        service.setActiveFile("a");
        service.download(url);
        host.settle();
        assertTrue(file("a").exists()); // saved when the last download ended

        // Once b is active, the entries of a are out of view, so url reads as not cached.
        service.setActiveFile("b");
        host.settle();
        assertFalse(service.isInCache(url));

        // Merging brings a's entries into the active b and deletes file a, as the last assertion
        // expects.
        service.mergeCacheFile("a");
        host.settle();
        assertTrue(service.isInCache(url));
        assertFalse(file("a").exists());
    }

    @Test
    public void downloadForAFileNoLongerActiveIsRecordedInThatFile() throws Exception {
        List<Intent> downloaded = host.listen(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        service.setActiveFile("a");
        host.settle();
        // download and setActiveFile both run before any settle, so the download is still pending
        // when b becomes active.
        service.download(url);
        service.setActiveFile("b");
        host.settle();
        assertFalse(service.isInCache(url));
        assertEquals(url, downloaded.get(0).getStringExtra(PREFIX + "extra.FROM_URI"));

        // The finished download was recorded under a, not b: merging a is what makes url cached.
        service.mergeCacheFile("a");
        host.settle();
        assertTrue(service.isInCache(url));
    }

    @Test
    public void failedDownloadForAFileNoLongerActiveEndsItsNotification() throws Exception {
        String page = url.replace("track1.wav", "page.html");
        serve("/page.html", "text/html", 0);
        service.setActiveFile("a");
        host.settle();
        service.download(page);
        service.setActiveFile("b");
        host.settle();
        // The foreground notification ends even though the failed download belonged to a file that
        // is no longer active.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The failed item doesn't block a new request: it is queued again right away, before
        // settle.
        assertTrue(service.download(page));
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getCacheItem(page).state);
    }

    @Test
    public void saveCacheOnlyIfChangedThenLoadCacheInANewService() throws Exception {
        // ONLY_IF_CHANGED makes SAVE_CACHE skip the write when nothing changed, which is why the
        // first call leaves no file c.
        Intent save = action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "c").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        host.settle();
        assertFalse(file("c").exists()); // nothing to save

        service.download(url);
        host.settle();
        service.onStartCommand(save, 0, 2);
        host.settle();
        assertTrue(file("c").exists());

        service.onDestroy();
        // Clears the in-memory map registered under c, so the new service has to read it back from
        // the file.
        AudioCacheService.registerCacheMap("c", null); // as in a new process
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.onStartCommand(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "c"), 0, 1);
        host.settle();
        next.setActiveFile("c");
        assertTrue(next.isInCache(url));
    }

    @Test
    public void destroySavesTheActiveFileWhenItChanged() throws Exception {
        service.setActiveFile("a");
        host.settle();
        // Marking an entry READY counts as a change, so onDestroy writes file a.
        service.setState(url, CacheItem.CacheItemState.READY);
        service.onDestroy();
        host.settle();
        assertTrue(file("a").exists());
    }

    @Test
    public void missingCacheFileIsReportedAsAnError() throws Exception {
        List<Intent> errors = host.listen(PREFIX + "AudioCache.broadcast.ERROR");
        // No file named missing exists, so making it active sends exactly one ERROR broadcast.
        service.setActiveFile("missing");
        host.settle();
        assertEquals(1, errors.size());
    }

    @Test
    public void pastTheCapacityTheOldestCachedFileIsDeleted() throws Exception {
        List<Intent> deleted = host.listen(PREFIX + "AudioCache.broadcast.DELETED");
        service.download(url);
        host.settle();
        String path = service.getCachedPath(url);
        // getCapacity() more entries on top of the download put the count one past capacity; the
        // test expects the downloaded URL, the first one tracked, to be evicted, its file deleted
        // and DELETED sent with it as FROM_URI.
        for (int i = 0; i < AudioCacheService.getCapacity(); i++) {
            service.setItem(url + i, i);
        }
        host.settle();
        assertFalse(service.isTracked(url));
        assertFalse(new File(path).exists());
        assertEquals(url, deleted.get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
    }
}
