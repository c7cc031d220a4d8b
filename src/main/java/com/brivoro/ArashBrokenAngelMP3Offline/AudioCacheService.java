/*
 * Runs an Android service that keeps the active audio cache map in memory and coordinates the
 * worker services FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. It
 * starts each worker with an intent and reacts to their local broadcasts through four inner
 * receivers, then sends its own broadcasts for clients. The receivers and entry points share
 * state: cacheMap with currentFileName, the loading and saving names, the pending key set, and the
 * download counter that holds the foreground notification. Change and save timestamps decide
 * whether a save is due. A static registry maps file names to map objects so other components can
 * reach a map by name.
 */
package com.brivoro.ArashBrokenAngelMP3Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most accessors check cacheMap for null, because onDestroy sets it to null, and they then return
 * empty defaults ("", false or CacheItem.empty()).
 */
public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Source URIs of downloads this service is tracking, filled by download() and by DOWNLOADING
     * broadcasts. Every removal sets the field back to null once the set is empty, so each reader
     * checks for null first, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download handed to FileDownloader and lowered once per finished, cancelled
     * or failed tracked download. When it reaches zero the cache is saved if changed and the
     * foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Set to the current time by the map status listener and by the loader receiver; hasChanged
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Starts at 0, so any change after creation makes the map due for saving. Only a SAVED
     * broadcast for the running save moves it.
     */
    private long lastSaveTime;
    /**
     * When the running save was started. A successful save moves lastSaveTime only to here, so
     * changes made while the saver writes stay due.
     */
    private long saveStartTime;

    /**
     * Name the loader is working on, or "" when idle. loadFile uses it to skip duplicate starts,
     * and loader broadcasts for any other name are ignored.
     */
    private String loadingFileName;
    /**
     * Name the saver is working on, or "" when idle. startSaver skips a second save of the same
     * name, and saver broadcasts are matched against it.
     */
    private String savingFileName;
    /**
     * Name of the file backing cacheMap, set by loadCache. download() stamps it on each request,
     * so a later downloader broadcast can tell whether it belongs to the file that is active now.
     */
    String currentFileName = "";
    /**
     * A load to run after the current save ends: each saver outcome calls loadFile for it when it
     * is non-empty and then clears it.
     */
    private String queuedFileName = "";

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides the branch. Each branch reads the file name from the same extra
            // and acts only when it matches the state the service is tracking.
            String action = intent.getAction();

            // A normal load counts if the file is the one being loaded or still the current one. A
            // merge load is folded into the active map whatever its name.
            if ("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {

                    // mergeCache returns false for the current name or for a name with no
                    // registered map. In that case no timestamp moves and no LOADED broadcast is
                    // sent.
                    boolean deleteAfterMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (deleteAfterMerge) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else if (filename.equals(loadingFileName) || filename.equals(currentFileName)) {
                        // Passing true merges the previously active map into the loaded one. If no
                        // map is registered under the name, loadCache installs an empty one and
                        // calls loadFile. That call returns at once while the name still equals
                        // loadingFileName.
                        loadCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        // Makes hasChanged true, so the next saveIfChanged writes the loaded and
                        // merged contents back under currentFileName.
                        lastChangeTime = System.currentTimeMillis();

                        notifyLoaded(filename);

                        // Cleared after loadCache, so a later request for the same name can start
                        // the loader again.
                        loadingFileName = "";
                    }
                }
            } else if ("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancellation counts only for the file being loaded. A stale cancel for an
                // earlier name that was replaced in loadingFileName is dropped.
                if (filename != null && filename.equals(loadingFileName)) {
                    notifyCancelled(filename);

                    loadingFileName = "";
                }
            } else if ("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // When a merge source is missing, its name is recorded in preferences and no error
                // is broadcast. When a normal load is missing, a generic error is broadcast and
                // the load is marked finished.
                boolean deleteAfterMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (deleteAfterMerge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        notifyError();

                        loadingFileName = "";
                    }
                }
            } else if ("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean deleteAfterMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped without a broadcast. Errors from the tracked
                // normal load clear loadingFileName so it can be retried.
                if (!deleteAfterMerge) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        notifyError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All three saver outcomes clear savingFileName and then run any queued load. Only
            // SAVED advances lastSaveTime, so after CANCELLED or ERROR the map stays due for
            // saving.
            if ("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A broadcast for another name is ignored. This happens when startSaver replaced
                // savingFileName with a newer save before this one finished.
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;

                    notifySaved(filename);

                    savingFileName = "";

                    // loadFile also clears queuedFileName when the names match. The clear on the
                    // next line covers the case where loadFile returned early because that name is
                    // already loading.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Same matching rule as SAVED, but lastSaveTime is left alone, so hasChanged still
                // reports pending changes.
                if (filename != null && filename.equals(savingFileName)) {
                    notifyCancelled(filename);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Sends a generic error with no file name, then frees the saver slot as the other
                // outcomes do.
                if (filename != null && filename.equals(savingFileName)) {
                    notifyError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Results from AudioCacheUpdater, which startUpdater runs for downloads that belong to
            // a cache file other than the current one. SAVED rebroadcasts as DOWNLOADED, and
            // autoplay is fired here too.
            if ("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The PendingIntent rides along because startUpdater copies every extra of the
                    // downloader broadcast into the updater intent.
                    if (autoplay) {
                        PendingIntent pIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pIntent != null) {
                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, nothing to start
                            }
                        }
                    }

                    // The counter is lowered once per tracked download across both receivers. If
                    // cacheMap contained the URI, the DOWNLOADED handler already removed it and
                    // lowered the counter, so here isPending is false and only the broadcast goes
                    // out. Otherwise the key is still pending and is lowered here.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        notifyDownloaded(key, path);

                        // The clamp keeps the counter at zero or above. On reaching zero the map
                        // is saved if changed and stopForeground(true) removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            } else if ("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update changes no map state. It only releases the tracked key and
                // its share of the counter.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled exactly like CANCELLED: no error is broadcast for a failed update, only
                // the pending bookkeeping is undone.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader progress and results. The five actions are tested with separate ifs,
     * but each intent carries one action, so at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This is the currentFileName value stamped by download() when the request was made,
            // not the current value.
            String audioCacheKey = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // When the active file was switched after the download began, the broadcast is still
            // handled if cacheMap already contains the URI.
            boolean isCurrentKey = audioCacheKey != null && audioCacheKey.equals(currentFileName);

            if ("com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // A DOWNLOADING broadcast adds the key to the pending set. A repeat add does
                    // nothing because it is a set, and the counter is not raised here.
                    if (isCurrentKey || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(NOTIFY_EXTRA_TO_PATH);

                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);

                        addPending(fromUri);

                        notifyDownloading(fromUri, toPath);
                    }
                }
            }

            // DOWNLOADED marks the item cached, fires autoplay, releases the tracked key, and for
            // another file's download passes the result on to the updater.
            if ("com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentKey || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(NOTIFY_EXTRA_TO_PATH);

                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pIntent != null) {
                                try {
                                    pIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone, nothing to start
                                }
                            }
                        }

                        // Computed before the removal below, because isPending reads the set that
                        // is about to lose the key.
                        boolean decrement = isCurrentKey || isPending(fromUri);

                        // The key is removed whenever the set exists, even when decrement is
                        // false.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        notifyDownloaded(fromUri, toPath);

                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // This runs whether or not cacheMap knows the URI, so a download for another
                    // cache file is recorded there. startUpdater does nothing unless key name, URI
                    // and path are all non-empty.
                    if (!isCurrentKey) {
                        String toPath = intent.getStringExtra(NOTIFY_EXTRA_TO_PATH);
                        startUpdater(audioCacheKey, fromUri, toPath, intent);
                    }
                }
            }

            // Shows byte progress in the foreground notification, using the last path segment as
            // its text.
            if ("com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentKey || cacheMap.contains(fromUri)) {

                        long progressBytes = intent.getLongExtra(NOTIFY_EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(NOTIFY_EXTRA_TOTAL_BYTES, 0);

                        String toPath = intent.getStringExtra(NOTIFY_EXTRA_TO_PATH);
                        // Example: "/a/b/song.mp3" becomes "song.mp3"; "c:\\x\\song.mp3" has no
                        // '/', so the backslash search gives "song.mp3". A path with neither
                        // separator is shown whole, and a null path gives "".
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;

                            int index = fileName.lastIndexOf('/');
                            if (index < 0) {
                                index = fileName.lastIndexOf('\\');
                            }

                            if (index >= 0) {
                                fileName = fileName.substring(index + 1);
                            }
                        }

                        // The shared builder keeps this text and progress, so the next build shows
                        // them unless they are set again.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the same id as startForeground, so this replaces the content of the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Cancellation sets the item state and, for a tracked download, releases the key and
            // its share of the counter.
            if ("com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentKey || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);

                        // A cancel for the current file lowers the counter even if the key was
                        // never pending. The clamp keeps the value at zero or above.
                        if (isCurrentKey || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // An error sets ERROR on the item and broadcasts the downloader's message when
            // present, or a generic error otherwise. Then it releases the key as CANCELLED does.
            if ("com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentKey || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.ERROR);

                        String errorMessage = intent.getStringExtra(NOTIFY_EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            notifyError(errorMessage);
                        } else {
                            notifyError();
                        }

                        if (isCurrentKey || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent by mapStatusListener for every item state change, with the state's enum name under
     * EXTRA_STATUS and the key under EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.brivoro.ArashBrokenAngelMP3Offline.extra.STATUS";
    public static final String EXTRA_FILE = "com.brivoro.ArashBrokenAngelMP3Offline.extra.FILE";

    /**
     * Does nothing when cacheMap is null, which is the case after onDestroy.
     */
    @Override
    public void setState(String fileName, CacheItem.CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(fileName, state);
        }
    }

    /**
     * Attached to every map the service creates or adopts. The map calls it after deleting a file
     * itself, and it turns the outcome into DELETED or an error broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {

        @Override
        public final void onFileDeleted(String fileName, String path, boolean success) {

            // The failure message is built from a string resource that takes the path as its
            // format argument.
            if (success) {
                notifyDeleted(fileName, path);
            } else {
                notifyErrorMessage(
                        fileName,
                        getString(R.string.unable_to_delete_file, path)
                );
            }

        }

    };

    /**
     * Initialised in declaration order, so deleteListener above is already set. mapStatusListener
     * is declared below and is still null here, which is why onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxItems(), deleteListener);

    /**
     * Hooked into the active map by onCreate, loadCache and mergeCache. It needs
     * localBroadcastManager, which onCreate sets.
     */
    private StatusListener mapStatusListener = new StatusListener()
    {

        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheItemState state) {

            // Every item state change counts as a change, so the next saveIfChanged writes the
            // map.
            lastChangeTime = System.currentTimeMillis();


            Intent intent = new Intent();

            intent.setAction(BROADCAST_STATUS_CHANGE);

            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, fileName);

            // The local broadcast goes out first, then the direct listener is called, if one is
            // set.
            localBroadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(fileName, state);
            }

        }
    };

    /**
     * Capacity given to every map this service creates.
     */
    static int getMaxItems() {
        return 1024;
    }

    /**
     * Static, so it outlives service instances within the process. It is created on the first
     * setCacheMap call as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Status notification interface.
     */
    private StatusListener statusListener;

    /**
     * Each call adds one to the counter and re-posts the foreground notification under the same
     * id.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Action for the AudioCacheUpdater intent built in startUpdater.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Carries the cache file name. download() fills it with currentFileName, and startUpdater
     * fills it with the file the updater should write.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brivoro.ArashBrokenAngelMP3Offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.brivoro.ArashBrokenAngelMP3Offline.extra.KEY";
    private static final String EXTRA_PATH = "com.brivoro.ArashBrokenAngelMP3Offline.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "com.brivoro.ArashBrokenAngelMP3Offline.extra.MERGE_AND_DELETE";

    /**
     * Hands a finished download to AudioCacheUpdater so it can be recorded in the named cache
     * file.
     */
    private void startUpdater(String filename, String key, String path, Intent intent) {
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent i = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);

            // The downloader's extras are copied first and the three puts below come after, so
            // their values replace any copied ones with the same keys.
            if (intent != null) {
                Bundle extras = intent.getExtras();

                i.putExtras(extras);
            }

            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
            i.putExtra(EXTRA_KEY, key);
            i.putExtra(EXTRA_PATH, path);

            // Started as a foreground service, so the updater can run while the app is in the
            // background on newer platform versions.
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Empty names are ignored. A null map removes the entry instead of storing null.
     */
    public static void setCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        // ConcurrentHashMap rejects null values, which is one reason null is handled as a removal.
        if (map != null) {
            cacheMaps.put(fileName, map);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, for a registry not yet created, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }

        }

        return map;
    }

    /**
     * Name of the private preferences file used by markNotFound.
     */
    private static final String AUDIO_CACHE_SERVICE_KEY = "AudioCacheService";

    /**
     * Each not-found file is stored as a boolean under this prefix followed by its name.
     */
    private static final String AUDIO_CACHE_NOTFOUND_PREFIX = "notfound_"; //fileName

    /**
     * Static, so the loader receiver passes the service as context. An empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(AUDIO_CACHE_SERVICE_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putBoolean(AUDIO_CACHE_NOTFOUND_PREFIX + filename, true);

                // apply() writes asynchronously, so the flag is in memory at once and on disk
                // later.
                editor.apply();
            }
        }
    }

    /**
     * Registers the map under the name and starts AudioCacheSaver, passing only the name in the
     * intent.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (map == null) {
            return;
        }

        // A second save of the same name is dropped while one runs. A different name takes over
        // savingFileName, and the earlier save's broadcasts are then ignored.
        if (fileName.equals(savingFileName)) {
            return;
        }

        Intent i = new Intent(this, AudioCacheSaver.class);

        AudioCacheService.setCacheMap(fileName, map);

        i.putExtra(EXTRA_FILENAME, fileName);

        // Taken before the saver starts reading the map. Changes made after this moment stay newer
        // than lastSaveTime after SAVED, so they are saved again.
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Adopts the map registered for a loaded file, folds the active map into it, and then removes
     * that file from disk and from the registry. currentFileName stays the same.
     */
    private boolean mergeCache(String fileName) {
        // Merging the current file into itself is refused.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) {
            return false;
        }

        AudioCacheMap map = getCacheMap(fileName);
        if (map != null) {
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;

            // The direction is current into loaded: the adopted map gains the active map's items.
            // If both are the same object, the merge is skipped.
            if (map != cacheMap && cacheMap != null) map.mergeFrom(cacheMap);

            cacheMap = map;

            // The adopted map now backs the current name, so saves under currentFileName write the
            // merged contents.
            setCacheMap(currentFileName, cacheMap);

            // getFileStreamPath resolves the name inside the app's private files directory. The
            // deletion runs asynchronously and its result is ignored.
            File localFile = getFileStreamPath(fileName);
            String path = localFile.getAbsolutePath();
            if (localFile.exists()) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean deleted) {
                        // the merged file is no longer needed, the result is ignored
                    }
                });

                deleter.execute(path);
            }

            // The name is also marked in preferences, as the FILE_NOT_FOUND branch does for merge
            // loads.
            markNotFound(this, fileName);

            // The entry is dropped, so a later getCacheMap for this name returns null.
            if (cacheMaps != null) {
                cacheMaps.remove(fileName);
            }

            return true;
        }

        return false;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate and used by every notify method and receiver registration.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Delegates to the active map and does nothing without one. setProgress below works the same
     * way.
     */
    public final void setTotalBytes(String fileName, int totalBytes) {
        if (cacheMap != null) {
            cacheMap.setTotalBytes(fileName, totalBytes);
        }
    }

    public final void setProgress(String fileName, int progress, CacheItem.CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, progress, state);
        }
    }

    /**
     * Returns true if the key is already pending, if the file is found in the cache, or if a
     * download was started. Returns false with no map, an empty key, or no network. Results arrive
     * later as broadcasts.
     */
    public final boolean download(String fileName, boolean force, boolean autoplay, PendingIntent pIntent) {
        // An already pending key returns true without a second download or another raise of the
        // counter.
        if (isPending(fileName)) {
            return true;
        }

        if (cacheMap == null || fileName == null || fileName.length() <= 0) {
            return false;
        }

        String path = null;
        // With force true, the cache is not consulted: a cached item is downloaded again, and
        // EXTRA_OVERWRITE below carries the same flag.
        boolean inCache = !force && cacheMap.isCached(fileName);
        if (inCache) {
            path = cacheMap.getPath(fileName);
            // An item flagged as cached whose file is missing on disk falls through to a fresh
            // download.
            inCache = new File(path).exists();
        }

        // A cache hit sets READY and broadcasts ALREADY_IN_CACHE, but does not touch pending or
        // the counter.
        if (inCache) {
            cacheMap.setState(fileName, CacheItem.CacheItemState.READY);

            notifyAlreadyInCache(fileName, path);
        } else {
            // Without a network the method returns false before any state changes.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setState(fileName, CacheItem.CacheItemState.QUEUED);

                File dir = new File(cacheMap.getDirectory());
                // The mkdirs result is ignored; an existing directory is fine.
                dir.mkdirs();

                String tempPath = cacheMap.createPath(fileName);
                // The path is stored before the intent is built, so the TO_PATH extra reads back
                // what the map holds.
                cacheMap.setPath(fileName, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, fileName);
                intent.putExtra(NOTIFY_EXTRA_TO_PATH, cacheMap.getPath(fileName));
                intent.putExtra("com.brivoro.ArashBrokenAngelMP3Offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // This stamp is what FileDownloaderReceiver compares with currentFileName. It also
                // decides whether the DOWNLOADED result is passed to the updater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra("com.brivoro.ArashBrokenAngelMP3Offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pIntent);
                }
                // force becomes the overwrite flag for the downloader.
                intent.putExtra(EXTRA_OVERWRITE, force);
                // The downloader is told not to accept text/html responses for this request.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.brivoro.ArashBrokenAngelMP3Offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Started with startService, while the updaters and savers use
                // startForegroundService.
                startService(intent);

                // Raised only here, so a call that returns false or finds the file in the cache
                // leaves the counter and the notification alone.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                // Broadcasts from LocalBroadcastManager are dispatched later on the main thread,
                // so the key is added before any downloader result can be handled.
                addPending(fileName);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns "" without a map.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    public final void setCached(String fileName, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fileName, cached);
        }
    }

    /**
     * Shorthand with no force, no autoplay and no PendingIntent.
     */
    public final boolean download(String fileName) {
        return download(fileName, false, false, null);
    }

    /**
     * Returns false without a map or when the key is not cached. Otherwise it returns true before
     * the asynchronous delete finishes, and the result comes later as a DELETED or ERROR
     * broadcast.
     */
    public final boolean delete(final String fileName) {
        // Both a missing map and an empty key return false without any broadcast.
        if (cacheMap == null || fileName == null || fileName.length() <= 0) {
            return false;
        }

        // Items not flagged as cached are not deleted, even if a file exists at their path.
        if (!cacheMap.isCached(fileName)) {
            return false;
        }

        String path = cacheMap.getPath(fileName);

        // An empty path changes nothing, yet the method still returns true.
        if (path != null && path.length() > 0) {
            boolean fileExists = new File(path).exists();

            if (fileExists) {

                // The callback reads the cacheMap field when it runs, which may be a different map
                // by then if a load or merge happened.
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            // After a deletion the item goes back to READY and uncached, the same
                            // end state as the missing-file branch.
                            cacheMap.setCached(fileName, false);
                            cacheMap.setState(fileName, CacheItem.CacheItemState.READY);

                            notifyDeleted(fileName, path);
                        } else {
                            notifyErrorMessage(
                                    fileName,
                                    getString(R.string.unable_to_delete_file, path)
                            );
                        }
                    }
                });

                deleter.execute(path);
            } else {
                cacheMap.setCached(fileName, false);
                cacheMap.setState(fileName, CacheItem.CacheItemState.READY);
            }
        }

        return true;
    }

    /**
     * Without a map, callers get CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileName);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Without a map this returns false, and isCached below behaves the same way.
     */
    public final boolean contains(String fileName) {
        if (cacheMap != null) {
            return cacheMap.contains(fileName);
        } else {
            return false;
        }
    }

    /**
     * Reads only the map's flag; unlike download(), it does not check that the file is on disk.
     */
    public final boolean isCached(String fileName) {
        if (cacheMap != null) {
            return cacheMap.isCached(fileName);
        } else {
            return false;
        }
    }

    public final String getPath(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getPath(fileName);
        } else {
            return "";
        }
    }

    public final String getFileName(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fileName);
        } else {
            return "";
        }
    }

    /**
     * Strict comparison, in milliseconds. Example: a change at 5000 after a save started at 5000
     * does not count, while a change at 5001 does.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Lazily builds one builder and reuses it for every notification. Content text and progress
     * set on it persist into later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_CACHE)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set on first use, since removals set it back to null when empty.
     */
    private void addPending(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * Makes the named file's map active. A registered map is adopted, and with subscribe true the
     * previous map is merged into it. An unknown name gets a new empty map, registered under the
     * name, and starts the loader.
     */
    final void loadCache(String fileName, boolean subscribe) {
        AudioCacheMap map = getCacheMap(fileName);
        // Null here means the loader has not registered a map for this name.
        if (map == null) {
            cacheMap = new AudioCacheMap(getMaxItems(), deleteListener);
            cacheMap.statusListener = mapStatusListener;
            setCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;

            // Merging is skipped when the registered map is already the active one.
            if (subscribe && cacheMap != null && map != cacheMap) map.mergeFrom(cacheMap);
            cacheMap = map;
        }

        // Set last in both branches, after cacheMap has been replaced.
        currentFileName = fileName;
    }

    /**
     * Saves the active map under the given name, which can differ from currentFileName.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Channel id used both by the builder and by the channel that onCreate creates.
     */
    static final String NOTIFICATION_CHANNEL_CACHE = "audio_cache";

    /**
     * Prepares the notification channel, the active map and the four receivers. The receivers must
     * be registered before any worker broadcast can be handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The low-importance, silent, badge-free
        // channel hides download progress on the lockscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_CACHE,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map. This replaces it only when it is null or the
        // shared EMPTY_MAP.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getMaxItems(), deleteListener);
        }

        // Attached here because the field initializer runs before mapStatusListener is assigned.
        cacheMap.statusListener = mapStatusListener;

        // The null checks keep a receiver from being registered twice if onCreate runs again on
        // the same instance.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

            // Resetting at registration time means no saver broadcast can match a save from before
            // this registration.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Detaches from the workers, starts a final save if needed, and releases the map.
     */
    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no broadcast reaches a half-destroyed service.
        // As a result, the outcome of the save started below is not observed here.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of currentFileName if it changed. With an empty current name, startSaver
        // returns without saving.
        saveIfChanged();

        // The map may remain in the static registry, so its listeners are cleared to stop
        // callbacks into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Actions accepted by onStartCommand.
     */
    private static final String ACTION_START = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.action.DELETE";

    /**
     * Several of these keys share values with the public NOTIFY_EXTRA keys below, so extras
     * written under either name read back alike.
     */
    private static final String EXTRA_FILENAME = "com.brivoro.ArashBrokenAngelMP3Offline.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.brivoro.ArashBrokenAngelMP3Offline.extra.FROM_URI";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.brivoro.ArashBrokenAngelMP3Offline.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_OVERWRITE = "com.brivoro.ArashBrokenAngelMP3Offline.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.brivoro.ArashBrokenAngelMP3Offline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.brivoro.ArashBrokenAngelMP3Offline.extra.AUTOPLAY_INTENT";

    /**
     * Runs one action per start intent. Unknown actions fall through and just return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do, the service only has to be running
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to currentFileName. If both are empty,
            // startSaver returns at once.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }

            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when hasChanged is true; without
            // it, the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }

            // loadFile only starts the loader. The map is swapped later, when LOADED arrives.
            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled here
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The URI extra is used as the cache key. The boolean result of download is ignored
            // here, since outcomes are broadcast.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(fromUri, overwrite, autoplay, pIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(fromUri);
        }

        // The system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /*
         * Broadcast variables
         */

    public static final String NOTIFY_BROADCAST_LOADED = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.broadcast.LOADED";
    /**
     * These broadcasts report to clients and are sent only through localBroadcastManager.
     */
    public static final String NOTIFY_BROADCAST_SAVED = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.broadcast.SAVED";
    public static final String NOTIFY_BROADCAST_CANCELLED = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.broadcast.CANCELLED";
    public static final String NOTIFY_BROADCAST_DELETED = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.broadcast.DELETED";
    public static final String NOTIFY_BROADCAST_ERROR = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.broadcast.ERROR";
    public static final String NOTIFY_BROADCAST_ALREADY_IN_CACHE = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String NOTIFY_BROADCAST_DOWNLOADING = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.broadcast.DOWNLOADING";
    public static final String NOTIFY_BROADCAST_DOWNLOADED = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCache.broadcast.DOWNLOADED";

    /**
     * Same strings as EXTRA_FILENAME and EXTRA_FROM_URI above. NOTIFY_EXTRA_TO_PATH is also the
     * key this service writes and reads for paths in downloader intents.
     */
    public static final String NOTIFY_EXTRA_FILENAME = "com.brivoro.ArashBrokenAngelMP3Offline.extra.FILENAME";
    public static final String NOTIFY_EXTRA_FROM_URI = "com.brivoro.ArashBrokenAngelMP3Offline.extra.FROM_URI";
    public static final String NOTIFY_EXTRA_TO_PATH = "com.brivoro.ArashBrokenAngelMP3Offline.extra.TO_PATH";
    public static final String NOTIFY_EXTRA_PROGRESS_BYTES = "com.brivoro.ArashBrokenAngelMP3Offline.extra.PROGRESS_BYTES";
    public static final String NOTIFY_EXTRA_TOTAL_BYTES = "com.brivoro.ArashBrokenAngelMP3Offline.extra.TOTAL_BYTES";
    public static final String NOTIFY_EXTRA_ERROR_MESSAGE = "com.brivoro.ArashBrokenAngelMP3Offline.extra.ERROR_MESSAGE";

    /**
     * Sent after a load or merge has replaced the active map, carrying the file name.
     */
    final void notifyLoaded(String fileName) {
        Intent intent = new Intent();

        intent.setAction(NOTIFY_BROADCAST_LOADED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(NOTIFY_EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifySaved(String fileName) {
        Intent intent = new Intent();

        intent.setAction(NOTIFY_BROADCAST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(NOTIFY_EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String fileName) {
        Intent intent = new Intent();

        intent.setAction(NOTIFY_BROADCAST_CANCELLED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(NOTIFY_EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(NOTIFY_BROADCAST_DELETED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(NOTIFY_EXTRA_FROM_URI, fromUri);
        intent.putExtra(NOTIFY_EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries "" under EXTRA_FILE and no message extra.
     */
    final void notifyError() {
        Intent intent = new Intent();

        intent.setAction(NOTIFY_BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message under EXTRA_FILE, while notifyErrorMessage below uses
     * NOTIFY_EXTRA_ERROR_MESSAGE plus the key. The same ERROR action therefore carries text under
     * different keys.
     */
    void notifyError(String message) {
        Intent intent = new Intent();

        intent.setAction(NOTIFY_BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILE, message);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for deletion failures, carrying both the key and the formatted text.
     */
    final void notifyErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction(NOTIFY_BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(NOTIFY_EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(NOTIFY_BROADCAST_ALREADY_IN_CACHE);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(NOTIFY_EXTRA_FROM_URI, fromUri);
        intent.putExtra(NOTIFY_EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Rebroadcasts a DOWNLOADING report from the downloader for clients.
     */
    void notifyDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(NOTIFY_BROADCAST_DOWNLOADING);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(NOTIFY_EXTRA_FROM_URI, fromUri);
        intent.putExtra(NOTIFY_EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }


    final void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(NOTIFY_BROADCAST_DOWNLOADED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(NOTIFY_EXTRA_FROM_URI, fromUri);
        intent.putExtra(NOTIFY_EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or while no downloads are tracked.
     */
    final boolean isPending(String fileName) {
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    /**
     * Starts AudioCacheLoader for the name. Empty names and the name already loading are ignored.
     */
    final void loadFile(String filename) {
        if(filename == null || filename.length() <= 0) {
            return;
        }

        // Comparing with loadingFileName stops a second loader for the same name. A different name
        // replaces it, and the earlier load's broadcasts then match only through currentFileName.
        if(filename.equals(loadingFileName)) {
            return;
        }

        Intent i = new Intent(this, AudioCacheLoader.class);

        i.putExtra(EXTRA_FILENAME, filename);

        // Set before the service starts, so any repeat call for this name returns early.
        loadingFileName = filename;

        startService(i);

        // A load that starts directly clears the queued entry, so the saver receivers do not start
        // it a second time.
        if(filename.equals(queuedFileName)) queuedFileName = "";
    }

    /**
     * Called when the download counter reaches zero and from onDestroy. It saves the active map
     * under currentFileName only when hasChanged is true.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

}
