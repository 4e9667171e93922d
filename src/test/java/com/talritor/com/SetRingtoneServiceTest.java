/*
 * Runs the ringtone service directly under Robolectric and checks the result two ways: by the last
 * broadcast and by what the system now holds. setSound builds the intent with an asset item from
 * FOLDER, runs onHandleIntent on a created service and returns the action of the newest broadcast,
 * so no receiver is needed. The success test then follows the default notification URI into the
 * media store and compares its bytes with the asset. The failure test asks for a file it expects
 * to be absent and checks that no default alarm gets set.
 */
package com.talritor.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Passed to the service as the source folder and also read directly in the byte comparison, so
     * both sides of that comparison refer to the same asset.
     */
    private static final String FOLDER = "Audio77320/playlist_510289_544672_77320";

    private final Application app = RuntimeEnvironment.getApplication();

    private String setSound(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.talritor.com.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem(file, "Tone", "", TrackType.ASSET))
                .putExtra("com.talritor.com.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.talritor.com.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent on the test thread finishes the work, and records its broadcasts,
        // before this returns, so nothing has to be idled.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest action counts; if the service sent no broadcast, get(-1) throws and the
        // test fails.
        return sent.get(sent.size() - 1).getAction();
    }

    /**
     * Reads to end of stream in 8 KB steps and closes it, so the asset and content-resolver
     * streams can be compared whole.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toByteArray();
    }

    @Test
    public void notificationSoundFromAnAssetBecomesTheDefault() throws Exception {
        assertEquals("com.talritor.com.SetRingtoneService.RINGTONE_SET",
                setSound("tone.wav", RingtoneManager.TYPE_NOTIFICATION));

        // The service must have stored a media-store URI as the default, because querying it has
        // to give back the row it inserted.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        Cursor entry = app.getContentResolver().query(sound, null, null, null, null);
        assertTrue(entry.moveToFirst());
        // The row must carry the notification flag and sit under the notifications directory, not
        // just exist.
        assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        assertTrue(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                .startsWith(Environment.DIRECTORY_NOTIFICATIONS));
        entry.close();
        // Full byte equality shows the copy was neither cut short nor altered.
        assertArrayEquals(readAll(app.getAssets().open(FOLDER + "/tone.wav")),
                readAll(app.getContentResolver().openInputStream(sound)));
    }

    @Test
    public void failingCopyBroadcastsError() {
        assertEquals("com.talritor.com.SetRingtoneService.ERROR",
                setSound("missing.wav", RingtoneManager.TYPE_ALARM));
        // A failed copy must leave the alarm default as it was, which under Robolectric starts
        // unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
