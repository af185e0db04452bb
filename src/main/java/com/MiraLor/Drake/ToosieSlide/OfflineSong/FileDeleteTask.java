package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and reports the outcome on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        /**
         * @param okay true if every file is gone
         */
        void onDeleted(boolean okay);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean okay = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            okay &= file.delete() || !file.exists();
        }
        return okay;
    }

    @Override
    protected void onPostExecute(Boolean okay) {
        if (listener != null)
            listener.onDeleted(okay);
    }
}
