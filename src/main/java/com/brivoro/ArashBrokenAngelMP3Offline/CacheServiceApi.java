package com.brivoro.ArashBrokenAngelMP3Offline;

/**
 * What a cache service offers its clients besides the binder.
 */
public interface CacheServiceApi {
    void setState(String fileName, CacheItem.CacheItemState state);
}
