/*
 * AudioCacheService is driven in two ways: start intents named ACTION plus an action word, which
 * Host hands to the one service instance it keeps, and direct calls on an instance bound through
 * ServiceBinder. Every broadcast the tests read is recorded in got in arrival order, and all()
 * filters it by action while keeping that order. AudioServer supplies the URLs: a whole song, a
 * 404, an HTML page, and a slow file that stops halfway until release(). The checks cover the
 * files on disk, the item status and path lookups, foreground notifications, and the named cache
 * files read back with AudioCacheMap.
 */
package com.el.alfa.aslam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions, broadcasts and extras are all built as one of these prefixes plus a word, for
     * example ACTION + "DOWNLOAD" or EXTRA + "TO_PATH".
     */
    private static final String ACTION = "com.el.alfa.aslam.AudioCache.action.";
    private static final String BROADCAST = "com.el.alfa.aslam.AudioCache.broadcast.";
    private static final String EXTRA = "com.el.alfa.aslam.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * got is created for each test with the seven broadcast actions the tests read. The index
     * checks below depend on its intents list keeping arrival order.
     */
    private final Received got = new Received(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
            BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "LOADED");
    @Rule
    public final AudioServer server = new AudioServer();

    /** A client bound through ServiceBinder, as the players bind it. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // A one-element array lets the anonymous connection store the binder's service, because a
        // local captured by the inner class must stay effectively final.
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper. Without idling it here, bound[0]
        // would still be null when it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    private Intent intent(String action, String fromUri) {
        // A null data URI and an explicit component make this intent go to AudioCacheService,
        // carrying only the action and the FROM_URI extra.
        return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", fromUri);
    }

    private List<Intent> all(String action) {
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent intent : got.intents) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        // The list keeps arrival order, so get(0) is the first broadcast with that action and
        // get(1) the second.
        return intents;
    }

    @Test
    public void downloadIntentCachesTheFileOnceAndAutoplays() throws Exception {
        String url = server.url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = intent("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        // The same download is requested twice before any work runs. The assertion that exactly
        // one DOWNLOADED arrives shows that the second request does not start a second transfer.
        app.startService(download);
        app.startService(download);
        // runUntil only waits for the first DOWNLOADED broadcast. The following Host.run waits
        // until the service has handled both starts and the looper is idle, so the foreground
        // checks below see the final state.
        Host.runUntil(() -> got.first(BROADCAST + "DOWNLOADED") != null);
        Host.run();

        AudioCacheService service = Host.service(AudioCacheService.class);
        String path = got.first(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(1, all(BROADCAST + "DOWNLOADED").size());
        // Comparing all 100000 bytes with AudioServer.SONG proves that both halves of the body
        // reached the cached file.
        assertArrayEquals(AudioServer.SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getItemPath(url));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        // The in-progress file is always the final path with ".part" appended.
        assertEquals(path + ".part", service.getItemTempPath(url));
        assertTrue(service.isCached(url));
        // The autoplay PendingIntent fired as a broadcast, and it is the first broadcast the
        // application shadow recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // The download ran in the foreground under the audio_download_notification id and then
        // left the foreground again.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already cached: answered at once, and no "Downloading" notification is left behind
        app.startService(intent("DOWNLOAD", url));
        // The third request has no AUTOPLAY extras. It is expected to be answered with
        // ALREADY_IN_CACHE and the same path, and to leave the service out of the foreground.
        Host.run();
        assertEquals(path, got.first(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsBroadcastTheUrlAndWhy() {
        AudioCacheService service = bind();
        String missing = server.url("/missing.mp3");
        String page = server.url("/page.html");
        // downloadFile returns true for both URLs when the work is accepted; the failures only
        // show up later as ERROR broadcasts.
        assertTrue(service.downloadFile(missing));
        assertTrue(service.downloadFile(page));
        // The checks below take the two errors in request order: the 404 first, then the HTML
        // page.
        Host.runUntil(() -> all(BROADCAST + "ERROR").size() == 2);

        Intent notFound = all(BROADCAST + "ERROR").get(0);
        Intent refused = all(BROADCAST + "ERROR").get(1);
        assertEquals(missing, notFound.getStringExtra(EXTRA + "FILE"));
        assertTrue(notFound.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(page, refused.getStringExtra(EXTRA + "FILE"));
        // The page is served with status 200, so this error comes from its text/html content type,
        // which the message has to name.
        assertTrue(refused.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // After a failure the item stays tracked with status ERROR, and neither the final file nor
        // the .part file is left on disk.
        for (String url : new String[] {missing, page}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
            assertFalse(new File(service.getItemTempPath(url)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() {
        AudioCacheService service = bind();
        String url = server.url("/slow.mp3");
        // slow.mp3 sends half its bytes and then blocks until server.release(), which holds the
        // download in DOWNLOADING long enough to cancel it.
        service.downloadFile(url);
        Host.runUntil(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(url);
        // A condition that is always true makes runUntil deliver any pending start intents and
        // idle the looper once, then return, so the cancel is processed before the server lets the
        // rest of the body through.
        Host.runUntil(() -> true);
        // Releasing the blocked handler lets the transfer go on, and the download then has to
        // notice the cancel and end as CANCELLED.
        server.release();
        Host.runUntil(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        Host.run();
        // A cancelled download leaves no final file, and isCached reports false for its URL.
        assertFalse(new File(service.getItemPath(url)).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteIntentRemovesTheLocalCopy() {
        String url = server.url("/song.mp3");
        app.startService(intent("DOWNLOAD", url));
        Host.runUntil(() -> got.first(BROADCAST + "DOWNLOADED") != null);
        // The same Host instance that handled the DOWNLOAD intent is asked for the path, so the
        // DELETE below acts on a tracked item.
        String path = Host.service(AudioCacheService.class).getItemPath(url);

        app.startService(intent("DELETE", url));
        Host.runUntil(() -> got.first(BROADCAST + "DELETED") != null);
        // The DELETED broadcast names the URL in FROM_URI, and both the file and the cache entry
        // are gone.
        assertEquals(url, got.first(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(Host.service(AudioCacheService.class).isCached(url));
    }

    @Test
    public void settersTrackNewItemsAndBroadcastStatusChanges() {
        AudioCacheService service = bind();
        // All three setters are called for "u", which no download ever created, so a setter has to
        // create the item when it is missing. Three calls but two STATUS_CHANGE broadcasts are
        // expected: the assertion counts only the status and progress-status setters.
        service.setItemStatus("u", CacheItem.Status.QUEUED);
        service.setItemPinned("u", true);
        service.setItemProgressStatus("u", 50, CacheItem.Status.DOWNLOADING);
        // Idling the main looper delivers the queued broadcasts before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isTracked("u"));
        // "u" is reported as cached after being pinned, even though no file was ever downloaded
        // for it.
        assertTrue(service.isCached("u"));
        assertEquals(50, service.getItem("u").progress);
        assertFalse(service.isTracked("other"));
        assertEquals(2, all(BROADCAST + "STATUS_CHANGE").size());
        // The last broadcast received is the change from the progress setter, carrying "u" and the
        // status name as a string.
        Intent last = got.intents.get(got.intents.size() - 1);
        assertEquals("u", last.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", last.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveAndLoadIntentsWriteAndReadTheNamedCacheFile() throws Exception {
        // The service comes from Host rather than bind(), so the SAVE_CACHE and LOAD_CACHE intents
        // below reach this same instance.
        AudioCacheService service = Host.service(AudioCacheService.class);
        service.openCache("six");
        Host.run();
        service.setItemPinned("u", true);
        // SAVE_CACHE carries no FILENAME extra. The SAVED broadcast naming "six" shows that the
        // service writes to the cache file it has open.
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
        Host.runUntil(() -> got.first(BROADCAST + "SAVED") != null);
        assertEquals("six", got.first(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.read(app.openFileInput("six"));
        assertTrue(saved.isCached("u"));

        // The file is changed on disk behind the service's back, so it now holds "u" and "w".
        // LOAD_CACHE then has to make both visible through the service.
        saved.setCached("w", true);
        saved.write(app.openFileOutput("six", Context.MODE_PRIVATE));
        app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "six"));
        Host.runUntil(() -> got.first(BROADCAST + "LOADED") != null);
        assertTrue(service.isCached("w"));
        assertTrue(service.isCached("u"));
    }

    @Test
    public void openCacheSavesTheOldCacheAndSwitches() throws Exception {
        AudioCacheService service = bind();
        service.openCache("seven-a");
        Host.run();
        service.setItemPinned("u", true);
        // Switching to seven-b has to save seven-a's pinned "u" to its own file before the service
        // stops tracking it.
        service.openCache("seven-b");
        Host.runUntil(() -> got.first(BROADCAST + "SAVED") != null);
        assertFalse(service.isTracked("u"));
        assertTrue(AudioCacheMap.read(app.openFileInput("seven-a")).isCached("u"));
        // No Host run is made between this call and the assertion, so reopening seven-a is
        // expected to restore "u" by the time openCache returns.
        service.openCache("seven-a");
        assertTrue(service.isCached("u"));
    }

    @Test
    public void mergeAndDeleteCacheTakesTheItemsAndDeletesTheFile() throws Exception {
        AudioCacheService service = bind();
        service.openCache("eight");
        Host.run();
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCached("m", true);
        old.write(app.openFileOutput("eight-old", Context.MODE_PRIVATE));

        // The test waits for both the LOADED broadcast and the removal of eight-old, because
        // merging the items and deleting the file may finish at different times.
        service.mergeAndDeleteCache("eight-old");
        File file = app.getFileStreamPath("eight-old");
        Host.runUntil(() -> got.first(BROADCAST + "LOADED") != null && !file.exists());
        assertEquals("eight-old", got.first(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("m"));
    }

    @Test
    public void downloadForACacheNoLongerCurrentUpdatesThatCachesFile() throws Exception {
        AudioCacheService service = bind();
        service.openCache("nine-a");
        Host.run();
        String url = server.url("/slow.mp3");
        // The download starts while nine-a is open and stays blocked on slow.mp3. The switch to
        // nine-b happens before release, so the transfer completes for a cache that is no longer
        // current.
        service.downloadFile(url);
        Host.runUntil(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADING);
        String path = service.getItemPath(url);
        service.openCache("nine-b");
        server.release();
        Host.runUntil(() -> got.first(BROADCAST + "DOWNLOADED") != null);

        // The finished item is not tracked in nine-b. It is recorded in nine-a's file with status
        // DOWNLOADED and the path it had when the download started, and that file exists.
        assertFalse(service.isTracked(url));
        AudioCacheMap other = AudioCacheMap.read(app.openFileInput("nine-a"));
        assertTrue(other.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(url));
        assertEquals(path, other.getPath(url));
        assertTrue(new File(path).exists());
    }

    @Test
    public void mapDrivenDeletesBroadcastDeletedOrError() throws Exception {
        File file = File.createTempFile("ten", ".mp3");
        File dir = Files.createTempDirectory("ten").toFile();
        assertTrue(new File(dir, "inside").createNewFile());
        AudioCacheMap map = new AudioCacheMap(1, null);
        map.setPath("u1", file.getPath());
        // The map is registered under "ten" before binding, so openCache("ten") works on this same
        // map object, and the later setPath on it is seen by the service.
        AudioCacheService.registerCache("ten", map);
        AudioCacheService service = bind();
        service.openCache("ten");

        // u1 has a path to a real file; u2 is given a directory that still holds a file; u3 has no
        // path. The test expects u1's file to be deleted with a DELETED broadcast, and an ERROR
        // naming u2.
        service.setItemStatus("u2", CacheItem.Status.READY);
        map.setPath("u2", dir.getPath());
        service.setItemStatus("u3", CacheItem.Status.READY);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertEquals("u1", got.first(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        Intent error = got.first(BROADCAST + "ERROR");
        assertNotNull(error);
        assertEquals("u2", error.getStringExtra(EXTRA + "FILE"));
    }
}
