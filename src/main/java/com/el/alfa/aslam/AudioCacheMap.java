/*
 * Holds the items in an access-ordered LinkedHashMap, so each get or put moves a URL to the tail
 * and the head is the least recently used. Readers and setters lock on this map object. Setters
 * make a missing item through item(), and that put can evict the eldest item and delete its file.
 * write and read convert the map to and from a JSON object holding size and an items array, and
 * each closes the stream it is given.
 */
package com.el.alfa.aslam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache by URL, at most size of them: past that the least recently used
 * item is dropped and its local file deleted. A map is written to and read from a file as JSON.
 */
public class AudioCacheMap {

    /**
     * Told whether the local file of a dropped item could be deleted.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String id, String path, boolean deleted);
    }

    /**
     * With size 0, any put leaves one entry, and 1 > 0 evicts it at once, so EMPTY never keeps an
     * item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before the null check, so a concurrent change
     * cannot null them between check and call.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteResultListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteResultListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The third argument true selects access order, so even getItem, isCached and the other
        // lookups of a known URL move it to most recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each insert. Example: with size 3, a fourth URL makes size() 4 > 3,
                // so the eldest is removed and its file dropped; with 3 entries nothing happens.
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                dropFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void dropFile(String fromUri, String path) {
        // An empty path (the CacheItem default before a download) or a file that is already gone
        // means no delete and no listener call.
        if (path.length() > 0 && new File(path).exists()) {
            boolean deleted = new File(path).delete();
            DeleteResultListener listener = deleteListener;
            if (null != listener) {
                listener.onDeleteResult(fromUri, path, deleted);
            }
        }
    }

    /**
     * Creates and inserts a missing item, which may evict the eldest. It is called with the lock
     * held, or in read before the new map is returned.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (null == item) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * An unknown URL gets a new blank item that is not added, so lookups never grow the map or
     * cause an eviction.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (null != item) ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized String getTempPath(String fromUri) {
        return getItem(fromUri).getTempPath();
    }

    /**
     * The folder for downloads: "audio_cache" in the temporary folder, which Android sets to the
     * app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A new file path in the download folder, named after the last segment of the URL.
     */
    public String createPath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), System.currentTimeMillis() + "_" + name).getPath();
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        // The listener is called after the lock is released, so a callback that calls back into
        // the map or blocks does not hold it.
        synchronized (this) {
            item(fromUri).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (null != listener) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setProgress(String fromUri, int percent) {
        item(fromUri).progress = percent;
    }

    public void setProgressStatus(String fromUri, int percent, CacheItem.Status status) {
        // These are two separate lock holds, so a reader in between can see the new progress with
        // the old status.
        setProgress(fromUri, percent);
        setStatus(fromUri, status);
    }

    /**
     * Takes the other map's items; they replace items of the same URL.
     */
    public void importFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and then put under this one, so the two locks
        // are never held at the same time. putAll can evict items past size, deleting their files.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                list.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("cached", item.cached));
            }
            // size is stored so that read rebuilds the same limit.
            out.write(new JSONObject().put("size", size).put("items", list).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            // The stream is closed here even on failure; callers pass it in and do not close it.
            out.close();
        }
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads the whole stream into memory and stops at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // The rebuilt map has no listeners. Items are inserted in array order, so if the file
            // holds more than size items, the earliest are evicted and their files deleted without
            // a report.
            AudioCacheMap map = new AudioCacheMap(json.getInt("size"), null);
            JSONArray list = json.getJSONArray("items");
            for (int i = 0; i < list.length(); i++) {
                JSONObject object = list.getJSONObject(i);
                CacheItem item = map.item(object.getString("key"));
                item.path = object.getString("path");
                // An unknown status name throws IllegalArgumentException. That exception, like a
                // missing key or bad JSON, is rethrown as IOException.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.cached = object.getBoolean("cached");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
