/*
 * Keeps CacheItem records in an access-ordered LinkedHashMap bounded by size and guarded by the
 * map's own monitor. Setters go through item(), which creates a missing record and then runs
 * evictBeyondSize; eviction deletes the records' files under getCachePath() and tells the eviction
 * listener. State changes reach the status listener after the lock is released. load and save turn
 * the map into JSON in the app's files dir and back, keeping the access order.
 */
package com.mivorio.dev380672.app439200;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by key (the audio file's URL). Beyond its size, the least recently used
 * unpinned item is evicted and its file deleted.
 */
class AudioCacheMap {

    interface EvictionListener {
        void onEvicted(String filename, String fullPath, boolean success);
    }

    /**
     * With size 0, evictBeyondSize removes any unpinned record as soon as item() adds it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and read once into a local before use, so they can be swapped
     * from another thread without locking.
     */
    volatile StatusListener statusListener;
    volatile EvictionListener evictionListener;

    private final int size;
    /** In access order, least recently used first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int size, EvictionListener evictionListener) {
        this.size = size;
        this.evictionListener = evictionListener;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The record is fetched or created before locking, and the listener is called after the lock
     * is released, so it never runs while holding this map's monitor.
     */
    void setItemState(String key, CacheItem.CacheItemState state) {
        CacheItem item = item(key);
        synchronized (this) {
            item.state = state;
        }
        stateChanged(key, state);
    }

    void setItemProgressState(String key, int progress, CacheItem.CacheItemState state) {
        CacheItem item = item(key);
        synchronized (this) {
            item.progress = progress;
            item.state = state;
        }
        stateChanged(key, state);
    }

    private void stateChanged(String key, CacheItem.CacheItemState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onItemStateChanged(key, state);
        }
    }

    void setItemPinned(String key, boolean pinned) {
        CacheItem item = item(key);
        synchronized (this) {
            item.pinned = pinned;
        }
    }

    void setItemProgress(String key, int progress) {
        CacheItem item = item(key);
        synchronized (this) {
            item.progress = progress;
        }
    }

    void setItemFileName(String key, String fileName) {
        CacheItem item = item(key);
        synchronized (this) {
            item.fileName = fileName;
        }
    }

    /** True when the item has a file that finished downloading; the file itself may be gone. */
    synchronized boolean isItemCached(String key) {
        // items.get counts as an access, so checking an item makes it the most recently used and
        // the last unpinned one to be evicted.
        CacheItem item = items.get(key);
        return item != null && item.fileName != null
                && (item.state == CacheItem.CacheItemState.DOWNLOADED || item.state == CacheItem.CacheItemState.READY);
    }

    synchronized String getItemFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    String getItemPath(String key) {
        String fileName = getItemFileName(key);
        return fileName.isEmpty() ? "" : new File(getCachePath(), fileName).getPath();
    }

    /** A file name that stays the same for a URL, with the URL's extension. */
    String generateFileName(String key) {
        // The name is a name-based UUID of the key's UTF-8 bytes, so a given URL maps to the same
        // name every time; when getFileExtensionFromUrl finds no extension it returns an empty
        // string and the bare UUID is used.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return extension.isEmpty() ? name : name + "." + extension;
    }

    /** The app's own folder on external storage, which it may write without a permission. */
    String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/audio").getPath();
    }

    /** Takes in the other map's items; where both hold a key, the other map's item wins. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The copy is taken under the other map's lock and applied under this one, so the two
            // monitors are never held together; it holds the same CacheItem objects, which both
            // maps then share.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
        evictBeyondSize();
    }

    private CacheItem item(String key) {
        CacheItem item;
        // Lookup and insert share one lock so two callers cannot create two records for one key;
        // eviction runs outside it because it deletes files.
        synchronized (this) {
            item = items.get(key);
            if (item != null) {
                return item;
            }
            item = new CacheItem();
            items.put(key, item);
        }
        evictBeyondSize();
        return item;
    }

    /**
     * Removes one record per pass, taking the lock again each time. Example with size 2 and
     * records A (pinned), B, C in that order: B is the first unpinned one, so it goes and the map
     * holds 2. If every record is pinned, the map stays over size.
     */
    private void evictBeyondSize() {
        while (true) {
            CacheItem evicted = null;
            synchronized (this) {
                if (items.size() <= size) {
                    return;
                }
                for (Iterator<CacheItem> it = items.values().iterator(); it.hasNext(); ) {
                    CacheItem item = it.next();
                    if (!item.pinned) {
                        it.remove();
                        evicted = item;
                        break;
                    }
                }
            }
            if (evicted == null) {
                return;
            }
            // Records without a file name are dropped without touching disk or the listener.
            if (evicted.fileName != null) {
                String fullPath = new File(getCachePath(), evicted.fileName).getPath();
                boolean success = new File(fullPath).delete();
                EvictionListener listener = evictionListener;
                if (listener != null) {
                    listener.onEvicted(evicted.fileName, fullPath, success);
                }
            }
        }
    }

    /** Reads a map saved with {@link #save} from the app's files dir. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        String text = AppFiles.read(context, filename);
        try {
            JSONObject json = new JSONObject(text);
            // The map is filled directly, skipping item(), so nothing is evicted even when the
            // file holds more records than size.
            AudioCacheMap map = new AudioCacheMap(json.getInt("size"), null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException on an unknown state name, which the
                // catch below wraps as IOException just like bad JSON.
                item.state = CacheItem.CacheItemState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                item.pinned = entry.getBoolean("pinned");
                // save writes fileName with putOpt, which leaves the key out when it is null, so
                // the null default here restores it.
                item.fileName = entry.optString("fileName", null);
                // Putting entries in file order, which save writes least recently used first,
                // rebuilds the same access order.
                map.items.put(entry.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache " + filename, e);
        }
    }

    /** Writes the map as JSON, least recently used item first, to the app's files dir. */
    void save(Context context, String filename) throws IOException {
        String json;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                            .put("progress", item.progress).put("pinned", item.pinned)
                            .putOpt("fileName", item.fileName));
                }
            }
            json = new JSONObject().put("size", size).put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException("Cannot write audio cache " + filename, e);
        }
        AppFiles.write(context, filename, json);
    }
}
