package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * STUB FOR THE BUILD: the cache helper replaces this file.
 */
public class FileDeleteTask {
    public interface Listener {
        void onDeleted(boolean okay);
    }

    public FileDeleteTask(Listener listener) {
    }

    public void execute(String path) {
    }
}
