/*
 * Keeps the cache entries of one cache file in a concurrent map, keyed by download key. It tracks
 * each entry's state, availability, progress and file name within one shared cache directory.
 * State and availability changes notify the status listener. mergeFrom folds in another map's
 * entries and deletes files the winner no longer names, reporting each deletion to the delete
 * listener. save and load write and read the entries as one UTF-8 JSON object.
 */
package com.mivorio.dev794332.app985124;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by download key (usually the URL). Files live in one
 * cache directory, so an entry keeps only its file's name. Concurrent, because the saver, loader
 * and the screens' sync tasks reach it off the main thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    DeleteListener deleteListener;
    /**
     * Set from outside this class; notifyStatus reads it once into a local before use.
     */
    CacheLoader.StatusListener statusListener;
    /**
     * ConcurrentHashMap rejects null keys, which is why the lookups below check the key first.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        // A null key answers false instead of reaching the map, which would throw on null.
        return null != key && items.containsKey(key);
    }

    /**
     * CacheItem.empty() for an unknown key.
     */
    public CacheItem getItem(String key) {
        CacheItem item = null != key ? items.get(key) : null;
        // Never returns null, so callers can read state, available and fileName without a check.
        return null != item ? item : CacheItem.empty();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            CacheItem added = new CacheItem();
            // putIfAbsent returns the value another thread inserted first, so every racing caller
            // ends up with the same CacheItem.
            item = items.putIfAbsent(key, added);
            if (null == item) {
                // Null from putIfAbsent means this call's new item went in.
                item = added;
            }
        }
        return item;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * State and availability changes go to the status listener; setting what is already set does
     * not.
     */
    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // Enum identity comparison, so re-setting the same state sends nothing.
        if (item.state != state) {
            item.state = state;
            notifyStatus(key, item);
        }
    }

    public void setAvailable(String key, boolean available) {
        CacheItem item = obtain(key);
        if (item.available != available) {
            item.available = available;
            notifyStatus(key, item);
        }
    }

    private void notifyStatus(String key, CacheItem item) {
        CacheLoader.StatusListener listener = statusListener;
        if (null != listener) {
            // Only the state is reported, even when only availability changed.
            listener.onStatusChanged(key, item.state);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).available;
    }

    public void setProgress(String key, int progress) {
        // Creates the entry if missing; progress changes notify no one.
        obtain(key).progress = progress;
    }

    /**
     * The app's cache folder on the shared storage, which CachePolicy checks.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev794332.app985124/cache/audio").getPath();
    }

    public String getFilePath(String fileName) {
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * Empty when the key has no file.
     */
    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        // Example: fileName "song.mp3" gives getDirectory() + "/song.mp3"; an empty fileName gives
        // "" rather than the directory itself.
        return fileName.isEmpty() ? "" : getFilePath(fileName);
    }

    public void setPath(String key, String path) {
        // Only the last path part is kept, so "/x/y/song.mp3" is stored as "song.mp3" and later
        // resolves inside getDirectory.
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory named after the key's file name, numbered (name-1.mp3, ...)
     * past names that a file or another entry already holds.
     */
    public String generatePath(String key) {
        // URLUtil.guessFileName derives a file name from the key treated as a URL.
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        // dot > 0 treats a leading dot as part of the base, so ".mp3" has no extension and becomes
        // ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Example: if "song.mp3" exists, the loop tries "song-1.mp3", then "song-2.mp3", until a
        // name is neither on disk nor held by another key.
        for (int i = 1; file.exists() || isNameTaken(key, file.getName()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isNameTaken(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own entry is skipped, so a key may reuse the file name it already has.
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the other map's entries. Where both hold a key, the other's entry wins unless only
     * this one has its file; a file the winning entry no longer names is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem incoming = entry.getValue();
            CacheItem existing = items.get(key);
            // An available local entry is kept against an unavailable incoming one, and nothing is
            // deleted.
            if (null != existing && existing.available && !incoming.available) {
                continue;
            }
            // Otherwise the incoming item replaces, or adds, the entry itself, not a copy.
            items.put(key, incoming);
            // Example: existing available "a.mp3" and incoming "a-1.mp3" deletes a.mp3; an equal
            // name deletes nothing.
            if (null != existing && existing.available && !existing.fileName.isEmpty() && !existing.fileName.equals(incoming.fileName)) {
                deleteFile(key, getFilePath(existing.fileName));
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        // Missing files are skipped without any callback to the delete listener.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    // The listener is read when the task reports back, not when it was started.
                    DeleteListener listener = deleteListener;
                    if (null != listener) {
                        listener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Writes the entries as one JSON object keyed by download key.
     */
    public void save(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                // Stored by enum name; load reads it back with valueOf.
                value.put("state", item.state.name());
                value.put("available", item.available);
                value.put("file", item.fileName);
                value.put("progress", item.progress);
                json.put(entry.getKey(), value);
            }
        } catch (JSONException e) {
            // Wrapped so callers handle only IOException.
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            // Closed in finally even when the write throws.
            out.close();
        }
    }

    /**
     * Adds the entries save wrote; a missing file throws FileNotFoundException.
     */
    public void load(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // caught below.
                item.state = CacheItem.CacheState.valueOf(value.getString("state"));
                item.available = value.getBoolean("available");
                item.fileName = value.getString("file");
                item.progress = value.getInt("progress");
                // Overwrites any entry already under the key. Entries put before a later bad entry
                // stay in the map when the IOException is thrown.
                items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
