/*
 * Keeps one CacheItem per source key in a HashMap. Getters fall back to CacheItem.empty() for an
 * unknown key without adding it, while every setter creates the entry on first use. setStatus and
 * setStatusAt notify the single listener. writeToParcel and CREATOR use the same layout: the entry
 * count, then for each entry its key, path, state name, keep as 0 or 1, and progress.
 */
package com.talritor.com;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries keyed by source URI. It is parcelled whole to AudioCacheSaver and back from
 * AudioCacheLoader; the listener is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Fields are read in exactly the order writeToParcel writes them, and reordering
            // either side breaks every saved file. The state is stored by name, so a renamed
            // CacheState constant makes valueOf throw IllegalArgumentException on older data.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readString();
                CacheItem item = new CacheItem();
                item.path = in.readString();
                item.state = CacheState.valueOf(in.readString());
                item.keep = in.readInt() != 0;
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * The listener is not parcelled, so a map rebuilt by CREATOR has none until setListener is
     * called.
     */
    private CacheListener listener;

    // Setting anything on a key creates its entry.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getCacheItem(String key) {
        // A lookup does not create the entry. Only hasItem tells a missing key apart from one
        // whose entry matches the empty item.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheState getStatus(String key) {
        return getCacheItem(key).state;
    }

    @Override
    public boolean isCached(String key) {
        return getCacheItem(key).keep;
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public String getFileName(String key) {
        // Keeps only the last path component, for example "a/b/c" gives "c".
        return new File(getFilePath(key)).getName();
    }

    @Override
    public String getCachePath() {
        // The same base directory under external storage that createTempPath uses for new files.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.talritor.com/cache").getPath();
    }

    @Override
    public String getFilePath(String key) {
        return getCacheItem(key).path;
    }

    @Override
    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Sets the entry whose file is at path to the state numbered status, or to errorStatus when
     * no state has that number.
     */
    @Override
    public void setStatusAt(String path, int status, CacheState errorStatus) {
        CacheState[] states = CacheState.values();
        // This is a linear scan, and it stops at the first entry with a matching path. If two
        // entries share a path, which one is set depends on HashMap iteration order. If no entry
        // matches, nothing changes and the listener is not called.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                // status is taken as an ordinal. For example, 1 selects values()[1], the second
                // declared CacheState, while -1 or any number not below the count of constants
                // selects errorStatus.
                setStatus(entry.getKey(), status >= 0 && status < states.length ? states[status] : errorStatus);
                return;
            }
        }
    }

    @Override
    public void setStatus(String key, CacheState status) {
        item(key).state = status;
        // The state is stored before the listener is notified, so a listener that calls getStatus
        // sees the new value.
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * A new path in the cache directory that no file has yet.
     */
    @Override
    public String createTempPath(String directory) {
        File file;
        // The name is the hex of directory.hashCode(), then "_", then a millisecond stamp that
        // goes up by one while the name is taken. For example, hash 0x1f and stamp 1000 give
        // "1f_1000", then "1f_1001". The file is only checked for, not created.
        long stamp = System.currentTimeMillis();
        do {
            file = new File(getCachePath(), Integer.toHexString(directory.hashCode()) + "_" + stamp++);
        } while (file.exists());
        return file.getPath();
    }

    @Override
    public void setPath(String key, String path) {
        item(key).path = path;
    }

    @Override
    public void setKeep(String key, boolean keep) {
        item(key).keep = keep;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first so that CREATOR knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            // Written by name rather than ordinal, matching valueOf in CREATOR.
            out.writeString(item.state.name());
            out.writeInt(item.keep ? 1 : 0);
            out.writeInt(item.progress);
        }
    }
}
