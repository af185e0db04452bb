package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An audio cache: a {@link CacheItem} per URL, kept in the order the files
 * were downloaded. At most {@code size} downloaded files are kept; past that
 * the oldest one is evicted and its file deleted.
 * <p>
 * The services change a map on their worker threads while the players read it
 * on the main thread, so every access is synchronized.
 * </p>
 */
public class AudioCacheMap {
    /** Told when the map deletes the file of an evicted entry. */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean okay);
    }

    /** Stands for "no cache" where a reference must not be null. */
    static final AudioCacheMap NULL = new AudioCacheMap(0, null);

    /** Told of every change of an item's status */
    StatusListener statusListener;

    /** Told when the file of an evicted entry has been deleted */
    FileDeleteListener fileDeleteListener;

    /** The most downloaded files kept */
    private final int size;

    /** Items by URL; downloaded items move to the end, so the first is the oldest */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, FileDeleteListener listener) {
        this.size = size;
        fileDeleteListener = listener;
    }

    /**
     * Adds the items of another map. For a URL both hold, the other map's item
     * wins unless only this map has the file.
     *
     * @param other The map to take the items from
     */
    synchronized void mergeMapData(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.available || entry.getValue().available) {
                    items.remove(entry.getKey());
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        evictOverflow();
    }

    synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available;
    }

    /** True when the item is kept and has a file path; the file itself is not checked. */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available && item.filePath.length() > 0;
    }

    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /**
     * Makes a file name from a URL: its last path segment, with the URL's hash
     * in front so that equal names from different places do not collide.
     *
     * @param key The URL
     * @return The file name, or an empty string for an empty URL
     */
    String getOutputName(String key) {
        if (key == null || key.length() == 0)
            return "";
        String name = key;
        int end = name.length();
        if (name.indexOf('?') >= 0)
            end = name.indexOf('?');
        if (name.indexOf('#') >= 0 && name.indexOf('#') < end)
            end = name.indexOf('#');
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        return Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Returns the directory the audio files are downloaded to: the app's own
     * directory on the external storage.
     *
     * @return The directory path
     */
    String getCacheDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio");
        return dir.getPath();
    }

    /** Returns the item of a URL, or {@link CacheItem#getInvalid()} when there is none. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.getInvalid();
    }

    synchronized CacheItem.CacheStatus getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.READY;
    }

    /**
     * Marks the file of a URL as kept or not. A newly kept file becomes the
     * newest, and the oldest one is evicted when there are too many.
     */
    synchronized void setAvailable(String key, boolean value) {
        CacheItem item = item(key);
        if (value && !item.available) {
            items.remove(key);
            items.put(key, item);
        }
        item.available = value;
        if (value)
            evictOverflow();
    }

    /** Sets the status of a URL and tells {@link #statusListener} if it changed. */
    synchronized void setItemStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setItemPosition(String key, int bytes) {
        item(key).position = bytes;
    }

    synchronized void setItemPositionAndStatus(String key, int bytes, CacheItem.CacheStatus status) {
        setItemPosition(key, bytes);
        setItemStatus(key, status);
    }

    /** Returns where the file of a URL goes: the cache directory plus {@link #getOutputName}. */
    String createFilePath(String key) {
        return new File(getCacheDirectory(), getOutputName(key)).getPath();
    }

    synchronized void setFilePath(String key, String path) {
        item(key).filePath = path != null ? path : "";
    }

    /** Returns the item of a URL, adding one if there is none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Evicts the oldest downloaded items until no more than size are left. */
    private void evictOverflow() {
        int downloaded = 0;
        for (CacheItem item : items.values()) {
            if (item.available && item.filePath.length() > 0)
                downloaded++;
        }
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (downloaded > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.available && item.filePath.length() > 0) {
                iterator.remove();
                downloaded--;
                final String key = entry.getKey();
                final String path = item.filePath;
                new FileDeleteTask(okay -> {
                    // Read when the file is gone: the service may have detached meanwhile.
                    FileDeleteListener listener = fileDeleteListener;
                    if (listener != null)
                        listener.onFileDeleted(key, path, okay);
                }).execute(path);
            }
        }
    }

    /**
     * Reads a map saved by {@link #write} from the app's files.
     *
     * @param context The app
     * @param filename The cache file name
     * @return The map, with no listeners
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if it cannot be read or is not a cache file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.filePath = object.getString("path");
                item.available = object.getBoolean("available");
                item.position = object.getInt("position");
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
        return map;
    }

    /**
     * Writes the map to the app's files as a JSON array of its items, oldest
     * first.
     *
     * @param context The app
     * @param filename The cache file name
     * @throws IOException if it cannot be written
     */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("status", item.status.name())
                        .put("path", item.filePath)
                        .put("available", item.available)
                        .put("position", item.position));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
