/*
 * Declares the cache operations a bound player may call, all keyed by a track's URL; Audioplayer
 * reaches an implementation through the service binder.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.PendingIntent;

/**
 * What a bound player may ask of the audio cache.
 */
public interface AudioCacheControl {
    boolean isAvailable(String key);

    boolean isPlayable(String key);

    String getFilePath(String key);

    String getOutputName(String key);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean deleteItem(String key);

    boolean download(String key);

    boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemPinned(String key, boolean value);

    void setItemPosition(String key, int bytes);

    void setItemPositionAndStatus(String key, int bytes, CacheItem.CacheStatus status);

    /**
     * Audioplayer passes its simple class name plus ".cache" on each connection, so each player
     * class keeps its own cache file.
     */
    void switchCacheFile(String logicalPath);

    void cancelDownload(String key);
}
