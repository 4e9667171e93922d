/*
 * Saves a cache map on the IntentService worker thread. The map arrives as a parcelled extra, is
 * flattened again through writeToParcel, and its marshalled bytes replace the private file. The
 * outcome is broadcast with the same filename. The cancelled flag set in onDestroy is checked
 * once, before anything is written.
 */
package com.talritor.com;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the parcelled AUDIO_CACHE map to the app-private file FILENAME and replies SAVED,
 * CANCELLED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.talritor.com.extra.FILENAME");
        // The extra is rebuilt through AudioCacheMap.CREATOR, so the map has no listener.
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.talritor.com.extra.AUDIO_CACHE");
        // Because this check comes before the file is opened, a cancelled save leaves the earlier
        // file untouched.
        if (cancelled) {
            reply("com.talritor.com.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces the file's earlier content rather than appending to it.
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
            // SAVED is sent only after the write and close both succeeded.
            reply("com.talritor.com.AudioCacheSaver.broadcast.SAVED", filename);
        } catch (IOException e) {
            reply("com.talritor.com.AudioCacheSaver.broadcast.ERROR", filename);
        } finally {
            // Recycled on every path, including after ERROR.
            parcel.recycle();
        }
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
