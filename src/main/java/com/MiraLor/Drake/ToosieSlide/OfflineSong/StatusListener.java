package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * Told when the status of a cached URL changes.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheStatus status);
}
