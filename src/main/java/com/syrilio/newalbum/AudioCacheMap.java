package com.syrilio.newalbum;

import android.content.Context;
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
 * Cache entries keyed by track URI, least recently used first. Past the capacity the eldest entry
 * is dropped and its saved file deleted. The map is shared between the main thread and the
 * workers that load, save and update it, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        /**
         * Reports the deletion of an evicted entry's file; filename is the entry's URI.
         */
        void onDeleteResult(String filename, String path, boolean result);
    }

    /**
     * Holds nothing: with a capacity of 0 every entry put is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    /**
     * Told the URI and status of every entry that changes (status, saved flag, name, progress).
     */
    public AudioCacheApi.Callback statusCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.saved && item.savedFileName.length() > 0) {
                    File file = new File(getDirectory(), item.savedFileName);
                    boolean result = file.delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(), file.getAbsolutePath(), result);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Adds the entries of other whose URIs this map lacks; entries both hold keep this map's.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> added = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                added.put(entry.getKey(), entry.getValue());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : added.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                    changed(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = entry(uri);
        item.progress = progress;
        changed(uri, item);
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        CacheItem item = entry(uri);
        item.progress = progress;
        item.status = status;
        changed(uri, item);
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = entry(uri);
        item.status = status;
        changed(uri, item);
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setSaved(String uri, boolean saved) {
        CacheItem item = entry(uri);
        item.saved = saved;
        changed(uri, item);
    }

    /**
     * True for an entry that has a file name, i.e. whose download was queued at least once.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.savedFileName.length() > 0;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The entry itself, or a new empty one (not added) for an unknown URI.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The full path of a file in the cache directory. key is an entry's URI (its file name is
     * used) or a saved file name itself; "" for an entry without a name or an unknown URI.
     */
    public synchronized String getPath(String key) {
        String name;
        CacheItem item = items.get(key);
        if (item != null) {
            name = item.savedFileName;
        } else {
            name = (key != null && key.indexOf('/') < 0) ? key : "";
        }
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    public synchronized String getName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.savedFileName : "";
    }

    public synchronized void setName(String uri, String name) {
        CacheItem item = entry(uri);
        item.savedFileName = name != null ? name : "";
        changed(uri, item);
    }

    /**
     * A file name for uri from its last path segment, made unique by "-1", "-2"... before the
     * extension when another entry has it or a file of that name is in the cache directory. The
     * entry's own name is reused when its file is gone.
     */
    public synchronized String createName(String uri) {
        String base = Uri.parse(uri).getLastPathSegment();
        base = (base == null || base.length() == 0) ? "audio" : base.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = base.lastIndexOf('.');
        String stem = dot > 0 ? base.substring(0, dot) : base;
        String extension = dot > 0 ? base.substring(dot) : "";
        String name = base;
        for (int i = 1; isNameTaken(uri, name); i++) {
            name = stem + "-" + i + extension;
        }
        return name;
    }

    /**
     * The app's external files directory "audio_cache", or "audio_cache" under its internal files
     * directory while external storage is unavailable. The map is made without a Context (as a
     * field of AudioCacheService), so the running application is used.
     */
    public String getDirectory() {
        Context context = ConnectivityChecker.getApplication();
        File directory = context.getExternalFilesDir("audio_cache");
        if (directory == null) {
            directory = new File(context.getFilesDir(), "audio_cache");
        }
        return directory.getAbsolutePath();
    }

    /**
     * Reads a cache file written by write from the app's files; FileNotFoundException when there
     * is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONArray entries = new JSONObject(bytes.toString("UTF-8")).getJSONArray("entries");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.savedFileName = entry.optString("name", "");
            item.saved = entry.optBoolean("saved", false);
            item.status = CacheItem.Status.valueOf(entry.optString("status", CacheItem.Status.NONE.name()));
            map.items.put(entry.getString("uri"), item);
        }
        return map;
    }

    /**
     * Writes the entries, least recently used first, as JSON into the app's file filename:
     * {"entries":[{"uri":..,"name":..,"saved":..,"status":..},..]}.
     */
    synchronized void write(Context context, String filename) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(new JSONObject().put("uri", entry.getKey()).put("name", item.savedFileName)
                    .put("saved", item.saved).put("status", item.status.name()));
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(new JSONObject().put("entries", entries).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        if (statusCallback != null) {
            statusCallback.onStatusChanged(uri, item.status);
        }
    }

    private boolean isNameTaken(String uri, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().savedFileName)) {
                return true;
            }
        }
        return new File(getDirectory(), name).exists();
    }
}
