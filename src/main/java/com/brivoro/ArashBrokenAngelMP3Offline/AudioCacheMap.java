/*
 * Keeps one download record per URL (path, cached flag, state, progress, size) in insertion order
 * and persists them as a JSON array in an app-private file. Every setter goes through item(),
 * which creates a missing entry and first evicts the oldest ones once maxItems is reached. Each
 * eviction deletes the item's file on an AsyncTask and reports to deleteListener. Readers go
 * through getItem(), which returns a new empty CacheItem for an absent key, so it reads as not
 * cached with an empty path. The accessors lock the map, and setState tells statusListener only of
 * real changes.
 */
package com.brivoro.ArashBrokenAngelMP3Offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by URL, oldest first. It holds at most maxItems items: adding
 * one more drops the oldest and deletes its file.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fileName, String path, boolean success);
    }

    /**
     * A shared instance with a limit of 0 and no delete listener.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxItems;
    /**
     * Insertion order makes iteration start at the oldest entry. Setting fields of an existing key
     * never moves it, because item() only puts new keys.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * The item for key, added (and the oldest dropped past maxItems) when the map lacks it.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            Iterator<CacheItem> oldest = items.values().iterator();
            // Evicts from the front until there is room. With maxItems 3 and three items, the
            // first is dropped and the new key becomes the third. Removing through the iterator
            // avoids a ConcurrentModificationException.
            while (items.size() >= maxItems && oldest.hasNext()) {
                drop(oldest.next());
                oldest.remove();
            }
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void drop(final CacheItem item) {
        // Only an item whose non-empty path names an existing file is deleted. deleteListener is
        // read when the background delete reports back, not when the drop happens, and it receives
        // the item's key as fileName.
        if (item.path.length() > 0 && new File(item.path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(item.key, item.path, success);
                    }
                }
            }).execute(item.path);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key yields a new empty item without adding it, so isCached gives false and
        // getPath gives "".
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The file name part of the item's path.
     */
    public synchronized String getFileName(String key) {
        // For an absent key the path is "", and its name is also "".
        return new File(getPath(key)).getName();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * A path in getDirectory() named after the URL's last segment, with the key's hash in front
     * when another item already has that path or the URL names no file.
     */
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Characters other than letters, digits, underscore, dot and hyphen become underscores, so
        // "song (1).mp3" becomes "song__1_.mp3". A URL with no path segment gives the empty name.
        name = name == null ? "" : name.replaceAll("[^\\w.-]", "_");
        String path = new File(getDirectory(), name).getPath();
        boolean taken = name.isEmpty();
        // Only another key with the same path marks it taken. The key's own item does not, so
        // asking again for the same key returns the same plain path.
        for (CacheItem item : items.values()) {
            taken |= !item.key.equals(key) && item.path.equals(path);
        }
        // The hex hash in front keeps two URLs that end in the same segment apart. An empty name
        // gives just the hash and an underscore.
        return taken ? new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath() : path;
    }

    public synchronized void setState(String key, CacheItem.CacheItemState state) {
        CacheItem item = item(key);
        // Setting the same state twice notifies once. The item is still created through item()
        // even when the state matches the default READY.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setProgress(String key, int progress, CacheItem.CacheItemState state) {
        // Progress is stored even when the state is unchanged. Only a state change reaches the
        // listener.
        item(key).progress = progress;
        setState(key, state);
    }

    public synchronized void setTotalBytes(String key, int totalBytes) {
        item(key).totalBytes = totalBytes;
    }

    /**
     * Adds the other map's items that this map lacks, oldest first.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Snapshots the other map under its lock, then locks this map once per item, so the two
        // maps' locks are never held together. Keys already present keep their own values. A
        // merged item can still evict this map's oldest entries through item().
        for (CacheItem item : other.copyItems()) {
            synchronized (this) {
                if (!items.containsKey(item.key)) {
                    CacheItem copy = item(item.key);
                    copy.path = item.path;
                    copy.cached = item.cached;
                    copy.state = item.state;
                    copy.progress = item.progress;
                    copy.totalBytes = item.totalBytes;
                }
            }
        }
    }

    private synchronized CacheItem[] copyItems() {
        return items.values().toArray(new CacheItem[0]);
    }

    /**
     * Reads a map saved by save(); a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // Items are added through item() with the service's limit. A file longer than the limit
        // keeps only its last entries, and the files of the dropped ones are deleted as with any
        // eviction. A repeated key overwrites the earlier entry's fields in its first position.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxItems(), null);
        try {
            JSONArray array = new JSONArray(readFile(context, fileName));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.path = json.getString("path");
                item.cached = json.getBoolean("cached");
                // valueOf throws IllegalArgumentException for an unknown name. It is wrapped with
                // JSON errors into IOException, while FileNotFoundException from readFile passes
                // through as it is.
                item.state = CacheItem.CacheItemState.valueOf(json.getString("state"));
                item.progress = json.getInt("progress");
                item.totalBytes = json.getInt("totalBytes");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    synchronized void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("key", item.key).put("path", item.path).put("cached", item.cached)
                        .put("state", item.state.name()).put("progress", item.progress).put("totalBytes", item.totalBytes));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        writeFile(context, fileName, array.toString());
    }

    /**
     * Reads the app's private file fileName; a missing file throws FileNotFoundException.
     */
    static String readFile(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The bytes are decoded as UTF-8 only after all of them are collected, so a character
            // split across two buffers stays intact.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    static void writeFile(Context context, String fileName, String text) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
