package com.brivoro.ArashBrokenAngelMP3Offline;

/**
 * Told of every change of an item's state in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheItemState state);
}
