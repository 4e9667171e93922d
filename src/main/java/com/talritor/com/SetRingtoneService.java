package com.talritor.com;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio (a bundled
 * asset, or a remote file fetched from its URL) into the shared folder for that kind of sound,
 * enters the copy in the media store as that kind and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.talritor.com.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.talritor.com.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra the sound is set as the ringtone.
        int type = intent.getIntExtra("com.talritor.com.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless both the write and the default change succeed, and exactly one
        // broadcast is sent either way.
        String result = "com.talritor.com.SetRingtoneService.ERROR";

        try {
            Uri uri = writeSound(item, folder, type);

            // Runs only after the copy has finished, so the default never points at a partly
            // written entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "com.talritor.com.SetRingtoneService.RINGTONE_SET";
        } catch (IOException e) {
            // reported as ERROR below
        } catch (RuntimeException e) {
            // a refused media store entry or system setting: reported as ERROR below
        }

        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast is limited to this app's package.
        resultIntent.setPackage(getPackageName());
        sendBroadcast(resultIntent);
    }

    /**
     * Enters the item's file name in the media store as a sound of the type, in the shared folder
     * for that kind of sound, and writes the audio into it. Returns the entry's content URI.
     */
    private Uri writeSound(AudioItem item, String folder, int type) throws IOException {
        String source = item.getUri();
        InputStream in;

        // The folder is joined to the asset path only when it is non-empty, so a null or empty
        // folder opens the URI as given.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + source : source);
        } else {
            in = new URL(source).openStream();
        }

        try {
            // Ringtones is the folder for any type other than notification or alarm.
            String directory = Environment.DIRECTORY_RINGTONES;

            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }

            // Takes the text after the last slash: "sounds/bell.mp3" gives "bell.mp3". With no
            // slash, lastIndexOf returns -1 and the whole string is used.
            String fileName = source.substring(source.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // An empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE,
                    item.getTitle().length() > 0 ? item.getTitle() : fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = getContentResolver().openOutputStream(uri);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }

            return uri;
        } finally {
            // The input is closed even when the insert, open or copy throws, and the output is
            // closed before it.
            in.close();
        }
    }
}
