package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * The outcome of preparing a track for playback.
 */
final class LoadResult {
    final boolean success;
    final String message;

    LoadResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
