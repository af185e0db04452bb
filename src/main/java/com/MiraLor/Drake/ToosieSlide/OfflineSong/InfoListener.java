package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * Receives the tags read from a cached track, or null when it has none.
 */
interface InfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
