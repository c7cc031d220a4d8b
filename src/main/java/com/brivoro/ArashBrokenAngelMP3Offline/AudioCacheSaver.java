package com.brivoro.ArashBrokenAngelMP3Offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.brivoro.ArashBrokenAngelMP3Offline.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.brivoro.ArashBrokenAngelMP3Offline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they run, on AudioCacheService's
     * NOTIFICATION_CHANNEL_CACHE channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_CACHE)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(1, foregroundNotification(this));
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.save(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // replied as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName));
    }
}
