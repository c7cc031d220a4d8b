/*
 * Each start intent downloads one URL to a file on the IntentService worker thread and reports
 * through local broadcasts: DOWNLOADING first, PROGRESS while bytes arrive, then DOWNLOADED,
 * CANCELLED or ERROR. An existing file is reported as downloaded without a connection unless
 * OVERWRITE is set. onDestroy sets a volatile flag that the read loop polls, and a cancelled or
 * failed download deletes the target file. Every reply copies all of the start intent's extras.
 */
package com.brivoro.ArashBrokenAngelMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI over HTTP into TO_PATH. Every reply carries the start intent's extras.
 */
public class FileDownloader extends IntentService {

    static final String BROADCAST_DOWNLOADING = "com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.brivoro.ArashBrokenAngelMP3Offline.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.brivoro.ArashBrokenAngelMP3Offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.brivoro.ArashBrokenAngelMP3Offline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.brivoro.ArashBrokenAngelMP3Offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.brivoro.ArashBrokenAngelMP3Offline.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brivoro.ArashBrokenAngelMP3Offline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.brivoro.ArashBrokenAngelMP3Offline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.brivoro.ArashBrokenAngelMP3Offline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.brivoro.ArashBrokenAngelMP3Offline.extra.ERROR_MESSAGE";

    /**
     * Set when the service is destroyed: the running download stops and its file is deleted.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread while onHandleIntent may still be reading on the worker thread.
        // The loop sees the flag at its next chunk.
        cancelled = true;
        super.onDestroy();
    }

    private void reply(Intent start, Intent reply) {
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the start extras lets a receiver match a reply to its request, for example by
        // FROM_URI or TO_PATH.
        reply.putExtras(start);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        reply(intent, new Intent(BROADCAST_DOWNLOADING));
        // Without OVERWRITE an existing file counts as done and its content is not checked.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            reply(intent, new Intent(BROADCAST_DOWNLOADED));
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                // A status of 400 or above becomes an IOException such as "HTTP 404 Not Found". It
                // reaches the ERROR reply as ERROR_MESSAGE.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Only the media type before any parameters is compared, exactly and with case, so
                // "audio/mpeg; charset=x" is checked as "audio/mpeg". A missing header or list
                // skips the check.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // This is -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long progress = 0;
                long lastReply = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Checked after each read, so a cancel stops before the next chunk is
                        // written. The try-with-resources closes the file before it is deleted
                        // below.
                        if (cancelled) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        progress += n;
                        // At most four progress replies a second.
                        if (System.currentTimeMillis() - lastReply >= 250) {
                            // lastReply starts at 0, so the first chunk always sends PROGRESS. The
                            // last bytes may get none, and DOWNLOADED follows instead.
                            lastReply = System.currentTimeMillis();
                            reply(intent, new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, progress).putExtra(EXTRA_TOTAL_BYTES, total));
                        }
                    }
                }
            } finally {
                // Runs on success, on an HTTP or type error and on cancel alike, before the final
                // reply.
                connection.disconnect();
            }
            if (cancelled) {
                file.delete();
                reply(intent, new Intent(BROADCAST_CANCELLED));
            } else {
                reply(intent, new Intent(BROADCAST_DOWNLOADED));
            }
        } catch (IOException e) {
            // Also reached for a bad URL or a failed connect. With OVERWRITE set, this deletes a
            // file that existed before the download.
            file.delete();
            reply(intent, new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }
}
