/*
 * Robolectric tests that drive AudioCacheService through onStartCommand intents and bound calls
 * against a local HTTP server. They check its behaviour through recorded local broadcasts, files
 * on disk and the cache registry. Each test gets a fresh server serving a fixed body at
 * /songs/tune.mp3 and a freshly created service. Most checks follow command, which calls
 * runStartedServices after onStartCommand; the assertions that follow rely on that call to finish
 * the work the command set going. Cache files live in app-private storage under the names the
 * tests pass as FILENAME.
 */
package com.mivorio.dev137436.app336144;

import static com.mivorio.dev137436.app336144.TestSupport.PREFIX;
import static com.mivorio.dev137436.app336144.TestSupport.app;
import static com.mivorio.dev137436.app336144.TestSupport.runStartedServices;
import static com.mivorio.dev137436.app336144.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The served bytes, which the downloaded file must match byte for byte.
     */
    private final byte[] body = "tune bytes".getBytes();
    private HttpServer server;
    private String url;
    private AudioCacheService service;
    private TestSupport.Broadcasts broadcasts;

    @Before
    public void start() throws Exception {
        server = TestSupport.serve("/songs/tune.mp3", "audio/mpeg", body);
        url = TestSupport.url(server, "/songs/tune.mp3");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Records these actions; later assertions compare names() against their last parts, such
        // as DOWNLOADED or SAVED.
        broadcasts = new TestSupport.Broadcasts("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.DELETED");
    }

    @After
    public void stop() {
        // A zero delay closes the server at once, so the next test can start its own.
        server.stop(0);
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name);
    }

    private void command(Intent intent) throws Exception {
        // Every call passes flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    private void download(String fromUri) throws Exception {
        command(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", fromUri));
    }

    /**
     * The STATUS extras of STATUS_CHANGE broadcasts, in arrival order.
     */
    private List<String> statuses() {
        final List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.intents) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
        }
        return statuses;
    }

    /**
     * Both must hold: the service has left the foreground and its download notification is no
     * longer posted.
     */
    private boolean notificationGone() {
        final NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(service).isForegroundStopped() && shadowOf(manager).getNotification(R.id.audio_download_notification) == null;
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        download(url);

        // Exactly three status changes, with nothing before QUEUED and nothing after DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(broadcasts.names().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED")));
        // The last broadcast carries TO_PATH, the file the body was written to.
        final String path = broadcasts.last().getStringExtra(PREFIX + "extra.TO_PATH");
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isInCache(url));
        assertEquals(path, service.getItemPath(url));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(notificationGone());
    }

    @Test
    public void twoUrlsThatEndAlikeAreQueuedIntoTwoFiles() throws Exception {
        final byte[] otherBody = "other tune".getBytes();
        final HttpServer other = TestSupport.serve("/other/tune.mp3", "audio/mpeg", otherBody);
        try {
            final String otherUrl = TestSupport.url(other, "/other/tune.mp3");
            // The first request is only started, not run, so both URLs are queued before either
            // downloads. Both end in tune.mp3, and the test needs only distinct paths;
            // AudioCacheMap.createPath, for one, turns a taken tune.mp3 into 1-tune.mp3.
            service.onStartCommand(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url), 0, 1);
            download(otherUrl);

            assertNotEquals(service.getItemPath(url), service.getItemPath(otherUrl));
            assertArrayEquals(body, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
            assertArrayEquals(otherBody, Files.readAllBytes(new File(service.getItemPath(otherUrl)).toPath()));
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void aCachedFileIsNotDownloadedAgain() throws Exception {
        download(url);
        download(url);
        // A repeat request for a cached URL ends in ALREADY_IN_CACHE and leaves the item READY.
        assertEquals("ALREADY_IN_CACHE", broadcasts.names().get(broadcasts.names().size() - 1));
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(url).state);
        assertTrue(notificationGone());
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() throws Exception {
        download(url);
        command(action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "saved.cache"));
        // The SAVED broadcast carries the FILENAME extra the save was started with.
        assertEquals("saved.cache", broadcasts.last().getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals("SAVED", broadcasts.names().get(broadcasts.names().size() - 1));

        // The map is unregistered, so the restarted service has to read saved.cache from the file
        // rather than reuse the map in memory.
        AudioCacheService.removeCache("saved.cache");
        final AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentFile("saved.cache", false);
        runStartedServices();

        assertEquals("LOADED", broadcasts.names().get(broadcasts.names().size() - 1));
        assertTrue(restarted.isInCache(url));
        assertEquals(service.getItemPath(url), restarted.getItemPath(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        download(url);
        final File file = new File(service.getItemPath(url));
        command(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", url));
        // DELETED is awaited rather than checked at once, because it may arrive after command
        // returns.
        waitFor(() -> broadcasts.names().contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(url).state);
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        download(url);
        final File file = new File(service.getItemPath(url));
        // deleteItem must return true for a cached item; destroying the service straight after
        // must not stop DELETED from arriving.
        assertTrue(service.deleteItem(url));
        service.onDestroy();
        waitFor(() -> broadcasts.names().contains("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        service.setCurrentFile("first.cache", false);
        runStartedServices();
        final PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // The download is started while first.cache is current but runs only after the switch to
        // second.cache. It must then be recorded in first.cache's registered map and saved to that
        // file, not in the current cache. It must also send the autoplay PendingIntent, the first
        // broadcast seen.
        service.onStartCommand(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        service.setCurrentFile("second.cache", false);
        runStartedServices();

        assertTrue(broadcasts.names().contains("DOWNLOADED"));
        assertTrue(AudioCacheService.getCache("first.cache").isCached(url));
        assertTrue(app().getFileStreamPath("first.cache").exists());
        assertFalse(service.isInCache(url));
        assertEquals("autoplay", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(notificationGone());
    }

    @Test
    public void aBoundClientWorksTheCache() throws Exception {
        @SuppressWarnings("unchecked")
        final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app(), AudioCacheService.class))).getService();
        assertSame(service, bound);

        assertTrue(bound.download(url, false, false, null));
        runStartedServices();
        assertTrue(bound.isAvailable(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, bound.getItem(url).state);
        bound.setItemStatus(url, CacheItem.CacheItemState.ERROR);
        // The status broadcast is only checked after the looper is idled.
        TestSupport.idle();
        assertEquals("ERROR", statuses().get(statuses().size() - 1));
        bound.setItemProgress(url, 40);
        assertEquals(40, bound.getItem(url).progress);
        // Once its flag is cleared, deleteItem must refuse the item and leave its file on disk.
        bound.setItemFlag(url, false);
        assertFalse(bound.deleteItem(url));
        assertTrue(new File(bound.getItemPath(url)).exists());
    }

    @Test
    public void aFailedDownloadIsAnErrorAndNothingIsQueuedOffline() throws Exception {
        final String missing = TestSupport.url(server, "/songs/missing.mp3");
        // The server has nothing at this path, and the download must end in an ERROR status and an
        // ERROR broadcast.
        download(missing);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses());
        assertEquals("ERROR", broadcasts.names().get(broadcasts.names().size() - 1));
        assertFalse(service.isInCache(missing));
        assertTrue(notificationGone());

        // With no active network, NetworkUtils.isConnected returns false, so the enqueue must fail
        // without starting any service or notification.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.enqueueDownload(url));
        assertFalse(service.isAvailable(url));
        assertTrue(notificationGone());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void aMissingCacheFileIsAnErrorAndAnUnchangedCacheIsNotSaved() throws Exception {
        service.setCurrentFile("missing.cache", false);
        runStartedServices();
        // Loading a missing cache file must yield exactly one broadcast, ERROR.
        assertEquals(Arrays.asList("ERROR"), broadcasts.names());

        // With ONLY_IF_CHANGED on a cache that nothing changed, no file may be written and no
        // broadcast sent.
        command(action("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        assertFalse(app().getFileStreamPath("missing.cache").exists());
        assertEquals(Arrays.asList("ERROR"), broadcasts.names());
    }

    @Test
    public void aCacheFileThatIsNotCurrentCanBeLoadedAgain() throws Exception {
        new AudioCacheMap(null).save(app(), "other.cache");
        command(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "other.cache"));
        service.onStartCommand(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "other.cache"), 0, 1);
        // A second LOAD_CACHE for a file that is not current must start exactly one service again.
        assertEquals(1, runStartedServices().size());
    }

    @Test
    public void aMergeAndDeleteLoadJoinsTheCurrentCache() throws Exception {
        final AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("http://other/a.mp3", "/a.mp3");
        other.setCached("http://other/a.mp3", true);
        other.save(app(), "other.cache");
        download(url);

        // The loader is started directly with MERGE_AND_DELETE, so its result must be joined into
        // the current cache and its source removed.
        app().startService(new Intent(app(), AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "other.cache")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        runStartedServices();

        assertEquals("LOADED", broadcasts.names().get(broadcasts.names().size() - 1));
        assertTrue(service.isInCache("http://other/a.mp3"));
        assertTrue(service.isInCache(url));
        // Removing other.cache is awaited, after which its registration must be gone too.
        waitFor(() -> !app().getFileStreamPath("other.cache").exists());
        assertNull(AudioCacheService.getCache("other.cache"));
    }
}
