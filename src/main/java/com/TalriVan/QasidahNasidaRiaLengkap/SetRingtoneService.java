/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent checks the track
 * and the sound type, then store copies the bytes into a new media-store entry and returns its
 * URI, which becomes the system default for that type. Any failure along the way, whether an
 * exception or a null URI, leaves the reply at ERROR. The caller therefore always gets exactly one
 * broadcast per request.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm. The track's file, an asset
 * of the list's folder or a remote file, is copied to the shared folder for that sound type and
 * entered in the media store. RINGTONE_SET or ERROR is broadcast when done.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type extra means ringtone; any value other than the three ringtone types skips
        // the work and replies ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String reply = ERROR;
        if (item != null && (type == RingtoneManager.TYPE_RINGTONE || type == RingtoneManager.TYPE_NOTIFICATION
            || type == RingtoneManager.TYPE_ALARM)) {
            try {
                Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                if (uri != null) {
                    // Setting the system default needs permission to write system settings;
                    // without it the exception is caught below and ERROR is sent.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    reply = RINGTONE_SET;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // setPackage keeps the reply inside this app's own receivers.
        sendBroadcast(new Intent(reply).setPackage(getPackageName()));
    }

    /** Copies the track into the media store; null when the store refuses the entry. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // An asset's url is relative to the list's folder: folder "tracks" and url "a.mp3" give
        // "tracks/a.mp3". A remote item keeps its URL, and the extension is taken from it.
        String path = item.isAsset() && !TextUtils.isEmpty(folder) ? folder + "/" + item.url : item.url;
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Characters not allowed in file names become underscores, so the title "A/B: C" with no
        // extension gives "A_B_ C.mp3".
        String name = item.title.replaceAll("[\\\\/:*?\"<>|]", "_") + "." + (extension.isEmpty() ? "mp3" : extension);
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The source is opened before either branch, so both share the one finally that closes it,
        // including when the store refuses the entry.
        InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.url).openStream();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // IS_PENDING 1 hides the entry from other apps until the bytes are written; the
                // later update to 0 publishes it.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    write(in, resolver.openOutputStream(uri));
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }
                return uri;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Before Android Q the file itself is written to the public folder, which is created
            // when missing, and its path goes into DATA.
            file.getParentFile().mkdirs();
            write(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Any row with the same path is removed first, so choosing the same track again does
            // not leave two entries for one file.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            return resolver.insert(table, values);
        } finally {
            in.close();
        }
    }

    /**
     * Closes out whether or not the copy throws; in stays open for store to close.
     */
    private static void write(InputStream in, OutputStream out) throws IOException {
        try {
            AudioCacheService.copy(in, out);
        } finally {
            out.close();
        }
    }
}
