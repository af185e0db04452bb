package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * STUB FOR THE BUILD: the playlist helper replaces this file.
 */
public class Playlist {
    public String id;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String path;
    public String website;
    public String category;
    public String genre;
    public String comment;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    static class PlaylistFile {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestamp;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
        }

        void open(Context context, String filename) throws IOException {
        }

        Playlist readPlaylist(Context context) {
            return null;
        }

        void write(Context context, String filename) throws IOException {
        }

        boolean isPending() { return state == State.PENDING; }

        boolean isRunning() { return state == State.RUNNING; }

        boolean isCancelled() { return state == State.CANCELLED; }

        boolean hasFailed() { return state == State.FAILED; }
    }

    static class PlaylistExpander {
        String id;
        String title;
        String author;
        String description;
        String artwork;
        String path;
        String website;
        String category;
        String genre;
        String comment;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        Playlist build() {
            return null;
        }

        void cancel() {
        }

        boolean isPending() { return false; }

        boolean isRunning() { return false; }

        boolean isCancelled() { return false; }
    }
}
