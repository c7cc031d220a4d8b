package com.brivoro.ArashBrokenAngelMP3Offline;

/**
 * One track of an AudioCacheMap: its key is the URL it is downloaded from.
 */
public class CacheItem {

    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public boolean cached;
    public CacheItemState state = CacheItemState.READY;
    public int progress;
    public int totalBytes;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * Stands for "no item": an empty key that no map holds.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
