/*
 * Handles SET_DOWNLOADED in the foreground. It finds the map for the AUDIO_CACHE_FILENAME extra,
 * records KEY at PATH as cached and DOWNLOADED, and writes that map back to its file. Any other
 * action, or an IOException from load or save, gives ERROR. Every reply carries all of the start
 * intent's extras.
 */
package com.brivoro.ArashBrokenAngelMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of another cache file than the current one and saves
 * that file. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brivoro.ArashBrokenAngelMP3Offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.brivoro.ArashBrokenAngelMP3Offline.extra.KEY";
    private static final String EXTRA_PATH = "com.brivoro.ArashBrokenAngelMP3Offline.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Uses notification id 2, where AudioCacheSaver uses 1.
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
        String action = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            try {
                // The registered map, else the saved file, else a new map.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        // A corrupt file still throws IOException here and ends in ERROR. Only a
                        // missing file falls back to a new empty map.
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getMaxItems(), null);
                    }
                }
                // Each setter creates the item through item(), so an absent key is added and may
                // evict the oldest entry. setState notifies the map's statusListener, if it has
                // one, only when the state changes.
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setCached(key, true);
                map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                // A registered map is the shared instance, so anyone holding it sees the new
                // values as well as the file.
                map.save(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // replied as ERROR
            }
        }
        // The start intent holds KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
