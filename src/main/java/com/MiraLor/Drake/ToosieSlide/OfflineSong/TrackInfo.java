/*
 * Holds four tag strings of an audio file as final fields fixed at construction. Any of them may
 * be null, because the constructor checks nothing.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * The tags of an audio file.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
