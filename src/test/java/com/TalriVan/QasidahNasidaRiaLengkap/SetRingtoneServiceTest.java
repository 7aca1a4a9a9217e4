/*
 * Tests SetRingtoneService by calling onHandleIntent directly on a created service and checking
 * three things afterwards: the action of the last broadcast it sent, what the
 * ShadowContentResolver recorded, and the RingtoneManager defaults. The first test sets one asset
 * track as ringtone, notification and alarm in turn. The second test sends three bad requests and
 * checks that each is answered with ERROR and that none writes a row.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/** Setting a track as a sound copies it into the media store and makes it the default for its type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra keys and reply actions are both this prefix plus a suffix, so request() and
     * lastReply() match the service only while the prefix matches its names.
     */
    private static final String PREFIX = "com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.";

    @Test
    public void assetTrackBecomesRingtoneNotificationSoundAndAlarm() throws Exception {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        ShadowContentResolver resolver = shadowOf(service.getContentResolver());
        byte[] tone;
        // These are the bytes the media store copy must equal, byte for byte.
        try (InputStream in = service.getAssets().open("Audio332469/01.wav")) {
            tone = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};

        for (int i = 0; i < types.length; i++) {
            // Each pass is expected to insert the next row, so the passes expect row 1, then 2,
            // then 3 for ringtone, notification and alarm.
            Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // Registering the stream before the call makes the bytes the service writes to the new
            // row land in copy.
            resolver.registerOutputStream(expected, copy);

            // The request names folder Audio332469 and file 01.wav, the same asset read above.
            service.onHandleIntent(request(new AudioItem("01.wav", "Tone 1", "", AudioItem.Source.ASSET), types[i]));

            assertEquals(PREFIX + "RINGTONE_SET", lastReply(service));
            assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(service, types[i]));
            assertArrayEquals(tone, copy.toByteArray());
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            // The display name is the title plus the file's extension: "Tone 1" and ".wav".
            assertEquals("Tone 1.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            for (int j = 0; j < flags.length; j++) {
                // Exactly one flag is true in each pass, the one at the loop's index; for example,
                // with i = 1 only IS_NOTIFICATION is true.
                assertEquals(flags[j], i == j, values.getAsBoolean(flags[j]));
            }
        }
    }

    @Test
    public void answersErrorForWhatItCannotSet() {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        // The asset does not exist, so the copy has nothing to read.
        service.onHandleIntent(request(new AudioItem("missing.wav", "Gone", "", AudioItem.Source.ASSET),
            RingtoneManager.TYPE_RINGTONE));
        assertEquals("an unreadable file", PREFIX + "ERROR", lastReply(service));

        service.onHandleIntent(request(null, RingtoneManager.TYPE_ALARM));
        assertEquals("no item", PREFIX + "ERROR", lastReply(service));

        // RingtoneManager's single types are 1, 2 and 4, and 7 is all of them, so 3 names no sound
        // type.
        service.onHandleIntent(request(new AudioItem("01.wav", "Tone 1", "", AudioItem.Source.ASSET), 3));
        assertEquals("no such sound type", PREFIX + "ERROR", lastReply(service));
        // None of the three bad requests reached an insert, even the missing file, whose name and
        // type were valid.
        assertTrue(shadowOf(service.getContentResolver()).getInsertStatements().isEmpty());
    }

    private static Intent request(AudioItem item, int type) {
        // The folder and type extras are always set, and the item extra is set even when it is
        // null.
        return new Intent().putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "AUDIO_FOLDER", "Audio332469")
            .putExtra(PREFIX + "RINGTONE_TYPE", type);
    }

    private static String lastReply(SetRingtoneService service) {
        // The most recent broadcast is the reply, and get() throws if the service sent nothing.
        List<Intent> sent = shadowOf(service).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }
}
