package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * What the audio cache keeps for one URL.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The state of the last download request, READY when none is running */
    CacheStatus status = CacheStatus.READY;

    /** Where the downloaded file is (or will be) on disk, or an empty string */
    String filePath = "";

    /** True while the file is kept for offline play */
    boolean available;

    /** The playback position, in bytes */
    int position;

    /**
     * Returns an item that belongs to no URL: nothing downloaded, status READY.
     *
     * @return A new empty item
     */
    public static CacheItem getInvalid() {
        return new CacheItem();
    }
}
