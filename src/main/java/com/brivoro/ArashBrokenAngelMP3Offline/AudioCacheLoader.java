/*
 * Reads the cache map file named by the FILENAME extra on the worker thread with
 * AudioCacheMap.load and passes it to AudioCacheService.setCacheMap. It then sends one local
 * broadcast whose action gives the outcome. The reply echoes FILENAME and the MERGE_AND_DELETE
 * flag, which defaults to false and is only passed through here.
 */
package com.brivoro.ArashBrokenAngelMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in the app's private file FILENAME and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheLoader.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.brivoro.ArashBrokenAngelMP3Offline.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.brivoro.ArashBrokenAngelMP3Offline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // LOADED is kept only when nothing throws. FileNotFoundException is caught before
        // IOException because it is a subclass, so a missing file gives FILE_NOT_FOUND and any
        // other read or parse failure gives ERROR. On either exception setCacheMap is not called.
        String action = BROADCAST_LOADED;
        try {
            AudioCacheService.setCacheMap(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
