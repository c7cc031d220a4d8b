/*
 * Tests the playlist manager IntentService: loading, saving and expanding playlists through
 * intents, the broadcasts it sends, and the status kept for other components. setUp starts each
 * test with an empty current playlist "id1"/"Songs" and records the manager's broadcasts. run
 * hands an intent to AppHost.handle, and sent turns the recorded broadcasts into "NAME STATUS"
 * strings and clears them, so each call sees only its own broadcasts. Several tests also check
 * that the loaded or expanded playlist is the same object the audio service holds.
 */
package com.brivoro.ArashBrokenAngelMP3Offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's action and broadcast names, used as the names stand.
     */
    private static final String A = "com.brivoro.ArashBrokenAngelMP3Offline.Audioplayer_1617161332_b0e4866b7f.PlaylistManager.";
    /**
     * Prefix of every extra key, including FILENAME and STATUS.
     */
    private static final String X = "com.brivoro.ArashBrokenAngelMP3Offline.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        broadcasts = AppHost.record(A + "broadcast.PLAYLIST_LOADED", A + "broadcast.PLAYLIST_NOT_LOADED",
                A + "broadcast.PLAYLIST_SAVED", A + "broadcast.PLAYLIST_EXPANDED", A + "broadcast.ERROR");
        String[] none = new String[0];
        // Four empty arrays expand to a playlist with no tracks, but with id "id1" and name
        // "Songs", which later assertions check survive.
        Audioplayer_1617161332_b0e4866b7f_PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander("id1", "Songs").expand(none, none, none, none).build());
    }

    private Intent intent(String action, String fileName) {
        return new Intent(app, Audioplayer_1617161332_b0e4866b7f_PlaylistManager.class)
                .setAction(A + "action." + action).putExtra(X + "FILENAME", fileName);
    }

    private Intent expand(String fileName) {
        // Points the expansion at the app's playlist resource arrays, whose three entries the
        // expand test reads back.
        return intent("EXPAND", fileName).putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** The broadcasts that handling the intent sends, as "NAME STATUS". */
    private List<String> run(Intent intent) throws Exception {
        AppHost.handle(intent);
        return sent();
    }

    private List<String> sent() {
        // Idling the main looper delivers pending local broadcasts before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(X + "STATUS");
            // Skips the prefix and the ten characters of "broadcast.", so A +
            // "broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED".
            sent.add(intent.getAction().substring(A.length() + 10) + (status != null ? " " + status : ""));
        }
        // Clearing makes the next call return only broadcasts sent after this one.
        broadcasts.clear();
        return sent;
    }

    private static Playlist current() {
        return Audioplayer_1617161332_b0e4866b7f_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrentAndTellsThePlayer() throws Exception {
        // Saves the playlist from setUp, then clears the current one so only a successful load can
        // bring it back.
        run(intent("SAVE", "load.json"));
        Audioplayer_1617161332_b0e4866b7f_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(List.of("PLAYLIST_LOADED"), run(Audioplayer_1617161332_b0e4866b7f_PlaylistManager.createLoadIntent(app, "load.json")));
        assertEquals("id1", current().id);
        assertEquals("Songs", current().name);
        assertSame(current(), AudioService.playlist);
        // A successful load records FRESH, readable through the static readStatus.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1617161332_b0e4866b7f_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadRefusesAStaleOrFutureOrMissingPlaylistAndAnEmptyName() throws Exception {
        run(intent("SAVE", "aged.json"));
        // Rewrites the saved timestamp to two days ago, then to a day ahead; the manager refuses
        // both as STALE.
        for (long offset : new long[] {-2 * DAY, DAY}) {
            JSONObject json = new JSONObject(AudioCacheMap.readFile(app, "aged.json"));
            AudioCacheMap.writeFile(app, "aged.json", json.put("timestamp", System.currentTimeMillis() + offset).toString());
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(intent("LOAD", "aged.json")));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent("LOAD", "absent.json")));
        // An empty file name is an error rather than NOT_FOUND, and none of the failures replaces
        // the current playlist.
        assertEquals(List.of("ERROR ERROR_LOADING"), run(intent("LOAD", "")));
        assertEquals("id1", current().id);
    }

    @Test
    public void expandFillsTheCurrentPlaylistFromTheArraysTellsThePlayerAndSaves() throws Exception {
        // With SAVE_AFTER_EXPANDING the save follows the expansion, in that order.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("expanded.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)));

        assertEquals(3, current().tracks.size());
        assertEquals("Track 2", current().tracks.get(1).title);
        assertEquals("id1", current().id);
        assertSame(current(), AudioService.playlist);
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(app, "expanded.json");
        // Reloading the saved file through Playlist.Storage shows the third track's file name was
        // written.
        assertEquals("track3.mp3", new Playlist(storage, app).tracks.get(2).fileName);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithoutOne() throws Exception {
        assertEquals(List.of("PLAYLIST_SAVED"), run(intent("SAVE", "saved.json")));
        assertTrue(app.getFileStreamPath("saved.json").exists());
        // A missing file name fails the save even while a current playlist exists.
        assertEquals(List.of("ERROR ERROR_SAVING"), run(intent("SAVE", null)));

        Audioplayer_1617161332_b0e4866b7f_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to save.
        assertEquals(List.of("ERROR ERROR_SAVING"), run(intent("SAVE", "none.json")));
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansion() throws Exception {
        Audioplayer_1617161332_b0e4866b7f_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1617161332_b0e4866b7f_PlaylistManager.class).create().get();
        // CANCEL arrives through onStartCommand, then the queued work is run by calling
        // onHandleIntent directly.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);

        // Even an absent file reports a cancelled load rather than NOT_FOUND.
        manager.onHandleIntent(intent("LOAD", "absent.json"));
        assertEquals(List.of("ERROR CANCELLED_LOADING"), sent());
        manager.onHandleIntent(expand(null));
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), sent());
        // The cancelled expansion stays as the stored status after the calls return.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1617161332_b0e4866b7f_PlaylistManager.readStatus(app));
    }

    @Test
    public void statusIsReadableFromAnyComponent() throws Exception {
        Audioplayer_1617161332_b0e4866b7f_PlaylistManager.setCurrentPlaylist(null);
        // Expanding with no current playlist fails.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expand(null)));

        // A second reference to the application, standing for another component that reads the
        // stored status through the static helpers.
        Application reader = RuntimeEnvironment.getApplication();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1617161332_b0e4866b7f_PlaylistManager.readStatus(reader));
        assertFalse(Audioplayer_1617161332_b0e4866b7f_PlaylistManager.isExpanding(reader));
        assertFalse(Audioplayer_1617161332_b0e4866b7f_PlaylistManager.isLoadingOrExpanding(reader));
        assertFalse(Audioplayer_1617161332_b0e4866b7f_PlaylistManager.isSavingOrExpanding(reader));
    }
}
