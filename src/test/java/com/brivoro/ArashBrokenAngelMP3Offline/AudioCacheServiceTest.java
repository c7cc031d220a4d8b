/*
 * Exercises the audio cache service under Robolectric: its item map, deleting, capacity eviction,
 * downloads, load, save and merge of cache files, and the progress notification. Each test starts
 * the service with the START action and binds it as a client would, then drives it through direct
 * calls or further start commands. A local HTTP server stands in for the network, answering by
 * path with audio, an HTML page or a 404. Assertions read the broadcasts collected by
 * AppHost.record, usually after AppHost.drain, and the files the service writes in its cache
 * directory.
 */
package com.brivoro.ArashBrokenAngelMP3Offline;

import static com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's action strings; START, LOAD_CACHE and SAVE_CACHE are appended to it.
     */
    private static final String P = "com.brivoro.ArashBrokenAngelMP3Offline.";
    /**
     * Body of every HTTP reply and of every file the tests write, 50000 bytes long, so downloaded
     * files can be compared byte for byte.
     */
    private static final byte[] SONG = new byte[50000];
    /**
     * The .invalid top-level domain never resolves, so this URL serves only as a map key or as an
     * already cached entry and is never fetched.
     */
    private static final String URL = "http://example.invalid/song.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Every later assertion on broadcasts reads this list; a broadcast with an action left out
        // here is not seen by any test.
        broadcasts = AppHost.record(BROADCAST_STATUS_CHANGE, NOTIFY_BROADCAST_LOADED, NOTIFY_BROADCAST_SAVED,
                NOTIFY_BROADCAST_DELETED, NOTIFY_BROADCAST_ERROR, NOTIFY_BROADCAST_ALREADY_IN_CACHE,
                NOTIFY_BROADCAST_DOWNLOADING, NOTIFY_BROADCAST_DOWNLOADED, AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
        // song.mp3 is audio, page.mp3 an HTML page, missing.mp3 a 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port; url() reads the real one back, so parallel runs
        // do not clash.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 still sends a body of SONG.length bytes, so the service must reject it on
            // the status code alone, not on an empty reply.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds a URL on the local server; the path decides the reply, so "page.mp3" yields HTML and
     * "missing.mp3" a 404.
     */
    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Started with START and bound, as a client in the app does. */
    @SuppressWarnings("unchecked")
    private AudioCacheService start() {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.START");
        // Creates the service and delivers START with flags 0 and start id 1 before binding,
        // matching the order a client uses.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
        // onBind is expected to return a ServiceBinder whose getService gives back the same
        // instance, which the tests then call directly.
        return ((ServiceBinder<AudioCacheService>) service.onBind(intent)).getService();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Keeps the latest match, so with two DELETED broadcasts the second wins; returns null
            // when no broadcast has that action.
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    private File file(AudioCacheService service, String name) throws Exception {
        File file = new File(service.getCacheDirectory(), name);
        // Creates parent folders so nested names such as "full/x" work and leave a non-empty
        // folder behind.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(SONG);
        }
        return file;
    }

    @Test
    public void startSetsUpTheChannelAndBindHandsOverTheService() {
        AudioCacheService service = start();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        assertNotNull(service.localBroadcastManager);
    }

    @Test
    public void itemsAreReadAndUpdatedWithStatusBroadcasts() {
        AudioCacheService service = start();
        // The setters target an entry that does not exist yet; the assertions below show each one
        // creates or updates it.
        service.setProgress(URL, 50, CacheItem.CacheItemState.DOWNLOADING);
        service.setTotalBytes(URL, 100);
        service.setCached(URL, true);
        service.cacheMap.setPath(URL, service.getCacheDirectory() + "/song.mp3");
        service.setState(URL, CacheItem.CacheItemState.DOWNLOADING);
        // Idling the main looper delivers the local broadcasts; the test then expects exactly one,
        // so only setState sends a status change here.
        shadowOf(Looper.getMainLooper()).idle();

        CacheItem item = service.getItem(URL);
        assertEquals(50, item.progress);
        assertEquals(100, item.totalBytes);
        assertTrue(service.contains(URL) && service.isCached(URL));
        // The file name is the last segment of the stored path, here "song.mp3".
        assertEquals("song.mp3", service.getFileName(URL));
        assertEquals(service.getCacheDirectory() + "/song.mp3", service.getPath(URL));
        assertEquals(1, broadcasts.size());
        assertEquals("DOWNLOADING", broadcasts.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(URL, broadcasts.get(0).getStringExtra(EXTRA_FILE));
    }

    @Test
    public void deleteRemovesTheFileOrClearsAFlagWhoseFileIsGone() throws Exception {
        AudioCacheService service = start();
        File song = file(service, "song.mp3");
        service.cacheMap.setPath(URL, song.getPath());
        service.setCached(URL, true);
        // "gone" points at a path that was never written, to check deletion when the file has
        // already vanished.
        service.cacheMap.setPath("gone", song.getPath() + ".gone");
        service.setCached("gone", true);

        assertTrue(service.delete(URL));
        // Still true: the flag is cleared although there is no file to remove, yet the DELETED
        // count below shows no broadcast for it.
        assertTrue(service.delete("gone"));
        // An unknown key reports false.
        assertFalse(service.delete("never cached"));
        AppHost.drain();

        assertFalse(song.exists());
        assertFalse(service.isCached(URL) || service.isCached("gone"));
        assertEquals(URL, last(NOTIFY_BROADCAST_DELETED).getStringExtra(NOTIFY_EXTRA_FROM_URI));
        assertEquals(1, actions().stream().filter(NOTIFY_BROADCAST_DELETED::equals).count());
    }

    @Test
    public void addingPastCapacityDropsTheOldestAndReportsEachDelete() throws Exception {
        AudioCacheService service = start();
        File song = file(service, "song.mp3");
        // "full" holds the file x, so deleting this folder fails and the service reports an error
        // instead of a deletion.
        File folder = file(service, "full/x").getParentFile();
        service.cacheMap.setPath("first", song.getPath());
        service.cacheMap.setPath("second", folder.getPath());
        // With first and second already present, adding getMaxItems more entries overflows by two,
        // so the two oldest are dropped while item0 stays.
        for (int i = 0; i < AudioCacheService.getMaxItems(); i++) {
            service.setTotalBytes("item" + i, 0);
        }
        AppHost.drain();

        assertFalse(service.contains("first") || service.contains("second"));
        assertTrue(service.contains("item0"));
        assertFalse(song.exists());
        assertEquals("first", last(NOTIFY_BROADCAST_DELETED).getStringExtra(NOTIFY_EXTRA_FROM_URI));
        // A folder with a file in it cannot be deleted.
        assertEquals("Unable to delete " + folder.getPath(), last(NOTIFY_BROADCAST_ERROR).getStringExtra(NOTIFY_EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void mergeAddsTheOtherMapsMissingItemsAndKeepsItsOwn() {
        // The null second argument is accepted by both maps; neither is saved to disk here.
        AudioCacheMap old = new AudioCacheMap(10, null);
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        old.setCached("a", true);
        old.setPath("a", "/a");
        old.setPath("b", "/old-b");
        loaded.setPath("b", "/b");

        // loaded keeps its own "/b" for b and gains a, with its flag and path, from old.
        loaded.mergeFrom(old);

        assertTrue(loaded.isCached("a"));
        assertEquals("/a", loaded.getPath("a"));
        assertEquals("/b", loaded.getPath("b"));
    }

    @Test
    public void downloadFetchesTheTrackUnderTheForegroundNotificationAndAutoplaysAndAgainWhenForced() throws Exception {
        AudioCacheService service = start();
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The arguments ask for autoplay with the play intent; the call returns true once the
        // download is queued and the foreground notification is already up before draining.
        assertTrue(service.download(url("song.mp3"), false, true, play));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        AppHost.drain();

        assertTrue(actions().containsAll(List.of(NOTIFY_BROADCAST_DOWNLOADING, NOTIFY_BROADCAST_DOWNLOADED)));
        assertTrue(service.isCached(url("song.mp3")));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(url("song.mp3"))).toPath()));
        // Once the only download ends, foreground is stopped and the play PendingIntent is sent,
        // which starts the "play" activity.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        // An empty URL is refused.
        assertFalse(service.download(""));

        // Shrinking the cached file to one byte shows whether the forced download really fetches
        // again, since only a new fetch restores the 50000 bytes.
        Files.write(new File(service.getPath(url("song.mp3"))).toPath(), new byte[] {1});
        assertTrue(service.download(url("song.mp3"), true, false, null));
        AppHost.drain();
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(url("song.mp3"))).toPath()));
    }

    @Test
    public void aCachedDownloadLeavesTheCounterSoTheLastRealOneEndsTheNotificationAndSaves() throws Exception {
        AudioCacheService service = start();
        // Makes counter.map the current cache file without loading from it, so the save at the end
        // goes to that name.
        service.loadCache("counter.map", false);
        File song = file(service, "cached.mp3");
        service.cacheMap.setPath(URL, song.getPath());
        service.setCached(URL, true);

        // The URL is already cached, so no fetch starts and no foreground notification appears;
        // the test name says this leaves the running counter untouched.
        assertTrue(service.download(URL));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // This real download is the only one counted, so its completion alone stops foreground and
        // saves the map.
        assertTrue(service.download(url("song.mp3")));
        AppHost.drain();

        assertTrue(actions().contains(NOTIFY_BROADCAST_ALREADY_IN_CACHE));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("counter.map", last(NOTIFY_BROADCAST_SAVED).getStringExtra(NOTIFY_EXTRA_FILENAME));
    }

    @Test
    public void anHtmlReplyOrAnHttpErrorEndsAsAnErrorWithNoFile() throws Exception {
        AudioCacheService service = start();
        // page.mp3 comes back with status 200 but an HTML content type; both it and the 404 must
        // end as errors.
        service.download(url("page.mp3"));
        service.download(url("missing.mp3"));
        AppHost.drain();

        assertEquals(2, actions().stream().filter(NOTIFY_BROADCAST_ERROR::equals).count());
        assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(url("page.mp3")).state);
        // Neither failed fetch may leave a file at the path the service assigned.
        assertFalse(new File(service.getPath(url("page.mp3"))).exists());
        assertFalse(new File(service.getPath(url("missing.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void progressShowsTheTargetsFileName() {
        AudioCacheService service = start();
        service.setCached(URL, false);
        // Sent as FileDownloader would, with the default category, 5 of 10 bytes done and a target
        // path whose last segment becomes the notification text.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(FileDownloader.BROADCAST_PROGRESS)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(NOTIFY_EXTRA_FROM_URI, URL)
                .putExtra(NOTIFY_EXTRA_TO_PATH, "/music/cache/song.mp3")
                .putExtra(NOTIFY_EXTRA_PROGRESS_BYTES, 5L).putExtra(NOTIFY_EXTRA_TOTAL_BYTES, 10L));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals("song.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The total of 10 bytes becomes the progress maximum.
        assertEquals(10, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void loadMakesTheSavedMapCurrentAndReloadsIt() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setCached(URL, true);
        // Saved under two names so the second file can later be loaded while load.map is current.
        saved.save(app, "load.map");
        saved.save(app, "next.map");
        AudioCacheService service = start();

        service.loadCache("load.map", true);
        AppHost.drain();
        assertTrue(service.isCached(URL));
        // A LOAD_CACHE with no file name still sends LOADED, the second of the three counted
        // below.
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 2);
        AppHost.drain();
        // A file that is not current becomes current once loaded.
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(NOTIFY_EXTRA_FILENAME, "next.map"), 0, 3);
        AppHost.drain();

        // One LOADED each from loadCache and the two LOAD_CACHE commands.
        assertEquals(3, actions().stream().filter(NOTIFY_BROADCAST_LOADED::equals).count());
        assertEquals("next.map", service.currentFileName);
    }

    @Test
    public void aMissingCacheFileIsNotFoundAndAnError() throws Exception {
        AudioCacheService service = start();
        service.loadCache("missing.map", true);
        AppHost.drain();

        // Exact order: the loader's not-found broadcast comes first, then the service's error.
        assertEquals(List.of(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND, NOTIFY_BROADCAST_ERROR), actions());
    }

    @Test
    public void saveWritesTheItemsThatALoadGivesBack() throws Exception {
        AudioCacheService service = start();
        service.setProgress(URL, 5, CacheItem.CacheItemState.DOWNLOADING);
        service.setTotalBytes(URL, 9);
        service.setCached(URL, true);
        service.cacheMap.setPath(URL, "/p");

        // The file name comes in as an extra; the reload below checks path, flag, state, progress
        // and total all survive.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(NOTIFY_EXTRA_FILENAME, "save.map"), 0, 2);
        AppHost.drain();

        assertEquals("save.map", last(NOTIFY_BROADCAST_SAVED).getStringExtra(NOTIFY_EXTRA_FILENAME));
        CacheItem item = AudioCacheMap.load(app, "save.map").getItem(URL);
        assertEquals("/p", item.path);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, item.state);
        assertEquals(5, item.progress);
        assertEquals(9, item.totalBytes);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = start();
        // Makes other.map current before the download starts.
        service.loadCache("other.map", false);
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.download(url("song.mp3"), false, true, play);
        // Switching files before draining leaves the download pending; its result must still be
        // written to other.map, not to current.map.
        service.loadCache("current.map", false);
        AppHost.drain();

        assertTrue(AudioCacheMap.load(app, "other.map").isCached(url("song.mp3")));
        // The active map now comes from current.map and holds no entry for the song.
        assertFalse(service.contains(url("song.mp3")));
        assertEquals(url("song.mp3"), last(NOTIFY_BROADCAST_DOWNLOADED).getStringExtra(NOTIFY_EXTRA_FROM_URI));
        // Autoplay still fires though the cache file was switched.
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void mergeFoldsAnOlderFileIntoTheActiveMapAndDeletesIt() throws Exception {
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setCached("old", true);
        older.save(app, "older.map");
        AudioCacheService service = start();
        service.setCached("new", true);

        // The same merge-and-delete request for a file that exists and for one that does not.
        for (String name : new String[] {"older.map", "absent.map"}) {
            AppHost.handle(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheLoader.EXTRA_FILENAME, name)
                    .putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true));
        }
        AppHost.drain();

        assertTrue(service.isCached("old") && service.isCached("new"));
        assertEquals("older.map", last(NOTIFY_BROADCAST_LOADED).getStringExtra(NOTIFY_EXTRA_FILENAME));
        assertFalse(app.getFileStreamPath("older.map").exists());
        // After the run, the service's preferences hold a notfound_ flag for both names, the
        // merged one as well as the absent one.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_older.map", false));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_absent.map", false));
    }
}
