package com.cyralor.arbainnawawiarabdanterjemah;

import android.net.Uri;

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
 * The audio cache's items by URL, least recently used first. Past its capacity the least recently
 * used item that is not pinned is dropped, and its file deleted. The files lie in the folder "audio"
 * under java.io.tmpdir, which Android points at the app's cache folder.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onCacheDeleted(final String key, final String path, final boolean deleted);
    } // interface CacheDeleteCallback

    /** An empty map that means "no cache". */
    public static final AudioCacheMap NULL_CACHE = new AudioCacheMap(0, null);

    AudioCacheListener statusListener;
    CacheDeleteCallback deleteCallback;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(final int capacity, final CacheDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** Adds the other map's items that this one lacks. */
    public void merge(final AudioCacheMap other) {
        if (other == null || other == this)
            return;
        final Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    final CacheItem item = entry.getValue();
                    final CacheItem copy = item(entry.getKey());
                    copy.filename = item.filename;
                    copy.size = item.size;
                    copy.status = item.status;
                    copy.pinned = item.pinned;
                } // if
            } // for
        }
    } // void merge(final AudioCacheMap other)

    public synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.filename.length() > 0;
    }

    public synchronized boolean containsItem(final String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemFilename(final String key) {
        return getItem(key).filename;
    }

    public String getItemPath(final String key) {
        final String filename = getItemFilename(key);
        return filename.length() > 0 ? new File(getCacheDirectory(), filename).getPath() : "";
    }

    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A file name from the URL's last segment that no file in the cache folder, nor another item, uses yet. */
    public synchronized String createItemFilename(final String url) {
        String name = url != null ? Uri.parse(url).getLastPathSegment() : null;
        if (name == null || name.length() == 0)
            name = "audio";
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        String filename = name;
        for (int i = 1; isTaken(url, filename); i++)
            filename = base + "-" + i + extension;
        return filename;
    } // String createItemFilename(final String url)

    private boolean isTaken(final String key, final String filename) {
        if (new File(getCacheDirectory(), filename).exists())
            return true;
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (!entry.getKey().equals(key) && filename.equals(entry.getValue().filename))
                return true;
        return false;
    } // boolean isTaken(final String key, final String filename)

    public synchronized void setItemFilename(final String key, final String filename) {
        item(key).filename = filename != null ? filename : "";
    }

    public synchronized void setItemPinned(final String key, final boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setItemSize(final String key, final int size) {
        item(key).size = size;
    }

    public void setItemStatus(final String key, final CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    } // void setItemStatus(final String key, final CacheItem.CacheStatus status)

    public void setItemStatusAndSize(final String key, final int size, final CacheItem.CacheStatus status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    /** The item of the key, added if the map lacks it. */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim(key);
        } // if
        return item;
    } // CacheItem item(final String key)

    /** Drops the least recently used items that are not pinned, but the one of keep, while past capacity. */
    private void trim(final String keep) {
        while (items.size() > capacity) {
            String eldest = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (!entry.getValue().pinned && !entry.getKey().equals(keep)) {
                    eldest = entry.getKey();
                    break;
                } // if
            } // for
            if (eldest == null)
                return;
            final CacheItem item = items.remove(eldest);
            final File file = new File(getCacheDirectory(), item.filename);
            if (item.filename.length() > 0 && file.exists()) {
                final boolean deleted = file.delete();
                if (deleteCallback != null)
                    deleteCallback.onCacheDeleted(eldest, file.getPath(), deleted);
            } // if
        } // while
    } // void trim(final String keep)

    /** Writes the items, least recently used first, as a JSON array. */
    public synchronized void write(final OutputStream out) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject()
                          .put("key", entry.getKey())
                          .put("filename", item.filename)
                          .put("size", item.size)
                          .put("status", item.status.name())
                          .put("pinned", item.pinned));
            } // for
        } catch (JSONException e) {
            throw new IOException(e);
        } // catch
        out.write(array.toString().getBytes("UTF-8"));
        out.flush();
    } // void write(final OutputStream out)

    /** Reads a map that write() wrote. */
    public static AudioCacheMap read(final InputStream in, final int capacity) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, count);
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                final JSONObject object = array.getJSONObject(i);
                final CacheItem item = map.item(object.getString("key"));
                item.filename = object.getString("filename");
                item.size = object.getInt("size");
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.pinned = object.getBoolean("pinned");
            } // for
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } // catch
        return map;
    } // static AudioCacheMap read(final InputStream in, final int capacity)
} // class AudioCacheMap
