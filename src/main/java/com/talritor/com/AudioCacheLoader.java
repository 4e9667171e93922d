/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time. It reads the
 * whole file into memory, unmarshalls the bytes into a Parcel and rebuilds the map through
 * AudioCacheMap.CREATOR, then broadcasts the outcome. The bytes are whatever AudioCacheSaver wrote
 * with writeToParcel, so the two formats must change together. onDestroy sets the cancelled flag,
 * which is checked once after the read.
 */
package com.talritor.com;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app-private file FILENAME and replies LOADED with AUDIO_CACHE, or
 * CANCELLED or ERROR, with the same FILENAME. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.talritor.com.extra.FILENAME");
        AudioCacheMap cache;
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // A missing file throws FileNotFoundException here, which the first catch turns into
            // an empty map.
            FileInputStream in = openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    data.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // setDataPosition(0) is needed because unmarshall leaves the read position at the end
            // of the data, where createFromParcel would find nothing.
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data.toByteArray(), 0, data.size());
            parcel.setDataPosition(0);
            cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException e) {
            reply("com.talritor.com.AudioCacheLoader.broadcast.ERROR", filename);
            return;
        }
        // Checked only after the read, so a finished load is discarded and reported as CANCELLED.
        if (cancelled) {
            reply("com.talritor.com.AudioCacheLoader.broadcast.CANCELLED", filename);
            return;
        }
        Intent loaded = new Intent("com.talritor.com.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.talritor.com.extra.FILENAME", filename);
        loaded.putExtra("com.talritor.com.extra.AUDIO_CACHE", cache);
        // The map travels as a Parcelable, so the receiver gets a rebuilt copy with no listener
        // set.
        sendBroadcast(loaded);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void reply(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talritor.com.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
