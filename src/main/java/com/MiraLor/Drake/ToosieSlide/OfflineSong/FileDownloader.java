package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file for {@link AudioCacheService}, one request at a time.
 * <p>
 * The file is written to a temporary file beside {@link AudioCacheService#EXTRA_TO_PATH}
 * and renamed to it when complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR with the URL, the path, the cache file name and the
 * autoplay extras of the request.
 * </p>
 */
public class FileDownloader extends IntentService {
    /** Cancels the download of {@link AudioCacheService#EXTRA_FROM_URI} requested before its timestamp */
    static final String ACTION_CANCEL = "com.MiraLor.Drake.ToosieSlide.OfflineSong.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX =
            "com.MiraLor.Drake.ToosieSlide.OfflineSong.FileDownloader.broadcast.";

    /** Least time between two PROGRESS broadcasts, so the notice is not flooded */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Time of the latest cancel of each URL; requests made until then are cancelled */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent would queue the cancel behind the download it
        // cancels. The download checks for it between reads. The intent still goes to super, so
        // the service stops when its queue is empty; onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (url != null)
                cancelTimes.put(url, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP,
                        System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long requestTime) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        long requestTime = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        if (isCancelled(url, requestTime)) {
            send(intent, "CANCELLED");
            return;
        }
        send(intent, "DOWNLOADING");
        File to = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File temporary = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " for " + url);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused =
                    intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    sendError(intent, "Refused " + mimeType + " from " + url);
                    return;
                }
            }
            long total = connection.getContentLength();
            temporary = File.createTempFile(to.getName(), ".part", to.getParentFile());
            long done = 0;
            long lastProgressTime = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled(url, requestTime) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = broadcast(intent, "PROGRESS");
                        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (isCancelled(url, requestTime)) {
                send(intent, "CANCELLED");
            } else if (temporary.renameTo(to)) {
                temporary = null;
                send(intent, "DOWNLOADED");
            } else {
                sendError(intent, "Unable to write " + to.getPath());
            }
        } catch (IOException e) {
            if (isCancelled(url, requestTime))
                send(intent, "CANCELLED");
            else
                sendError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
            if (temporary != null)
                //noinspection ResultOfMethodCallIgnored
                temporary.delete();
        }
    }

    /** Makes a broadcast of the given kind for a download request. */
    private Intent broadcast(Intent request, String kind) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + kind);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI,
                request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH,
                request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                (Parcelable) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        return broadcast;
    }

    private void send(Intent request, String kind) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, kind));
    }

    private void sendError(Intent request, String message) {
        Intent error = broadcast(request, "ERROR");
        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
