package com.brivoro.ArashBrokenAngelMP3Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1617161332_b0e4866b7f_PlaylistManager extends IntentService {

    /**
     * Name of the private SharedPreferences file that holds the persisted status, so readStatus
     * can report it from any component, even when this service is not running.
     */
    private static final String PREFS_NAME = "com.brivoro.ArashBrokenAngelMP3Offline.Audioplayer_1617161332_b0e4866b7f.PlaylistManager";
    /**
     * Key for the status, stored as the enum constant's name. readStatus passes it to valueOf, so
     * a stored string that matches no PlaylistStatus constant throws IllegalArgumentException.
     */
    private static final String STATUS = "STATUS";
    // Actions this IntentService can perform
    private static final String ACTION_LOAD = "com.brivoro.ArashBrokenAngelMP3Offline.Audioplayer_1617161332_b0e4866b7f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brivoro.ArashBrokenAngelMP3Offline.Audioplayer_1617161332_b0e4866b7f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brivoro.ArashBrokenAngelMP3Offline.Audioplayer_1617161332_b0e4866b7f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brivoro.ArashBrokenAngelMP3Offline.Audioplayer_1617161332_b0e4866b7f.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = "com.brivoro.ArashBrokenAngelMP3Offline.Audioplayer_1617161332_b0e4866b7f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String ACTION_PLAYLIST_NOT_LOADED = "com.brivoro.ArashBrokenAngelMP3Offline.Audioplayer_1617161332_b0e4866b7f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.brivoro.ArashBrokenAngelMP3Offline.Audioplayer_1617161332_b0e4866b7f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.brivoro.ArashBrokenAngelMP3Offline.Audioplayer_1617161332_b0e4866b7f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = "com.brivoro.ArashBrokenAngelMP3Offline.Audioplayer_1617161332_b0e4866b7f.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.brivoro.ArashBrokenAngelMP3Offline.";
    /**
     * Returns the prefix of this service's actions and broadcasts.
     * @return the prefix
     */
    public static String getExtraPrefix() {
        return "com.brivoro.ArashBrokenAngelMP3Offline.Audioplayer_1617161332_b0e4866b7f.PlaylistManager.";
    }
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MS = 86400000L;

    // Current playlist, shared statically rather than passed in intents
    private static Playlist playlist;

    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
     * is only ever set to true, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Storage storage;
    private volatile Playlist.Expander expander;

    public Audioplayer_1617161332_b0e4866b7f_PlaylistManager() {
        super("Audioplayer_1617161332_b0e4866b7f_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service LOAD the PLAYLIST from the given file.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit component makes this intent reach only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617161332_b0e4866b7f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 means any age is accepted, so loads started from here never end as
        // STALE. Without this extra, onHandleIntent would use the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Reads the current status.
     * @return the current status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences persistedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (persistedPrefs != null && persistedPrefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(persistedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns the current playlist i.e. the one we have most recently loaded or expanded.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * Sets the current playlist.
     * @param playlist Playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1617161332_b0e4866b7f_PlaylistManager.playlist = playlist;
    }

    /**
     * Is this service busy expanding a playlist?
     * @return true if playlist is being expanded, else false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is this service busy loading or expanding a playlist?
     * @return true if playlist is being loaded or expanded, else false
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Is this service busy saving or expanding a playlist?
     * @return true if playlist is being saved or expanded, else false
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, because every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If possible, stop any retriever in progress. (If saving then that must be left to complete if possible.)
        if (status != PlaylistStatus.SAVING && storage != null
                && (storage.state == Playlist.Storage.State.STARTING || storage.state == Playlist.Storage.State.IN_PROGRESS)) {
            storage.state = Playlist.Storage.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Expander.State.STARTING || expander.state == Playlist.Expander.State.IN_PROGRESS)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind queued tasks. The cancel intent is still passed
        // to super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.Storage.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping an IntentService quits its worker looper, so intents still queued behind
            // the current task are dropped.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, a saved playlist older than one day is treated as stale.
                final long maxMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
                // Presumably we need valid file name before continuing!
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loadedPlaylist = loadPlaylist(fileName, maxMillis);
                    // Don't continue if we've been asked to cancel - or if trying to cancel!
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (loadedPlaylist != null) {
                            //EXTRAS - Information must include the name of the file loaded
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so
                            // receivers calling getCurrentPlaylist see the new one.
                            playlist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoaded = new Intent();
                            notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING if storage failed or was cancelled
                            // without throwing.
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(notLoaded);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a concurrent setCurrentPlaylist cannot change
                // the playlist partway through this task.
                final Playlist currentPlaylist = playlist;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    String id = currentPlaylist.id;
                    // A missing resource-id extra defaults to 0, which is not a valid resource id.
                    // getStringArray then throws Resources.NotFoundException, which is not caught
                    // here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only with a non-empty file name and the flag set. A null file
                    // name still passes this test and is rejected in savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand playlist from the resource arrays
                            expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the current playlist so the expanded
                            // playlist keeps it.
                            expander.description = currentPlaylist.description;
                            expander.sortOrder = currentPlaylist.sortOrder;
                            expander.directory = currentPlaylist.directory;
                            expander.created = currentPlaylist.created;
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // The cancel check comes before the result check, so a cancelled expansion is
                    // reported as cancelled even if build returned a playlist.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(expandedPlaylist);
                        //EXTRAS - Information must include the id of the Playlist loaded
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                        // The save runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING after listeners were told of the
                        // expansion.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist. If none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Attempts to load the playlist.
     * @param fullName Name of playlist file to be loaded
     * @param maxMillis Maximum age of the saved playlist, or 0 for any age
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String fullName, long maxMillis) {
        Playlist result = null;
        storage = new Playlist.Storage();
        try {
            // The time is taken before loading, so the load's own duration does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            storage.load(this, fullName);
            if (storage.isCancelled() || storage.state == Playlist.Storage.State.FAILED) {
                // Cancelled or failed: no playlist to return
            } else {
                // Playlist loaded OK, but ignore if too old
                long age = now - storage.timestamp;
                // A negative age (timestamp in the future) also counts as stale. Example: with
                // maxMillis 86400000 (one day), a playlist saved 25 hours ago has age
                // 90000000, which exceeds the limit, so the result is STALE and null is
                // returned. With maxMillis 0, any age is accepted.
                if (maxMillis > 0 && (age < 0 || age > maxMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = new Playlist(storage, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only for a fresh playlist, not for a stale or
                    // failed one.
                    AudioService.playlistLoaded(result);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Attempts to save the playlist.
     * @param fullName Name of playlist file to be saved
     */
    private void savePlaylist(Playlist playlist, String fullName) {
        if (playlist == null || fullName == null || "".equals(fullName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fullName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The storage field now refers to this save. onDestroy skips cancelling it while
            // status is SAVING.
            storage = new Playlist.Storage(playlist);
            try {
                storage.save(this, fullName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fullName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fullName, null);
            }
        }
    }

    /**
     * Sets and persists the current status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before persisting, so broadcasts sent after this call carry the same
        // status that was stored.
        this.status = status;
        putStatus(STATUS, this.status);
    }

    /**
     * Broadcasts an intent to tell anyone who is listening that the PLAYLIST has been SAVED.
     */
    private void broadcastSaved(String fullName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fullName);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Persists the parameter setting for this service.
     * @param tag the tag and key.
     * @param value the value.
     */
    private void putStatus(final String tag, final PlaylistStatus value) {
        SharedPreferences persistedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (persistedPrefs != null) {
            SharedPreferences.Editor persistedEditor = persistedPrefs.edit();
            if (persistedEditor != null) {
                persistedEditor.putString(tag, value.name());
                // commit writes synchronously on this worker thread, so readStatus in other
                // components sees the new status once it returns.
                persistedEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     * @param fullName filename (if applicable)
     * @param playlistId id of the playlist (if assigned)
     */
    private void broadcastError(String fullName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancellation from a failure, and loading errors
        // from saving or expanding errors.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fullName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fullName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
}
