package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * STUB FOR THE BUILD: the cache helper replaces this file.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean okay);
    }

    static final AudioCacheMap NULL = new AudioCacheMap(0, null);

    StatusListener statusListener;
    FileDeleteListener fileDeleteListener;

    public AudioCacheMap(int size, FileDeleteListener listener) {
        fileDeleteListener = listener;
    }

    void mergeMapData(AudioCacheMap other) { }
    boolean isAvailable(String key) { return false; }
    boolean isCached(String key) { return false; }
    String getFilePath(String key) { return ""; }
    String getOutputName(String key) { return ""; }
    String getCacheDirectory() { return ""; }
    CacheItem getItem(String key) { return CacheItem.getInvalid(); }
    CacheItem.CacheStatus getItemStatus(String key) { return CacheItem.CacheStatus.READY; }
    void setAvailable(String key, boolean value) { }
    void setItemStatus(String key, CacheItem.CacheStatus status) { }
    void setItemPosition(String key, int bytes) { }
    void setItemPositionAndStatus(String key, int bytes, CacheItem.CacheStatus status) { }
    String createFilePath(String key) { return ""; }
    void setFilePath(String key, String path) { }
}
