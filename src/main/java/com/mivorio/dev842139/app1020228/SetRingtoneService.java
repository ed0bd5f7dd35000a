package com.mivorio.dev842139.app1020228;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset, or a file) to the shared Ringtones, Notifications or Alarms folder and
 * makes it the default sound of that type; replies RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev842139.app1020228.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item throws a NullPointerException below, which is caught, so the reply is
        // ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the sound is set as the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the media store returns a URI, so exactly one reply is sent on every
        // path.
        String reply = PREFIX + "ERROR";
        try {
            InputStream in;
            String name;
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder when it has one.
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                name = new File(item.uri).getName();
            } else {
                Uri source = Uri.parse(item.uri);
                // An opaque URI has no path, and then its text is taken as the file path as it is.
                File file = new File(source.getPath() != null ? source.getPath() : item.uri);
                in = new FileInputStream(file);
                name = file.getName();
            }
            try {
                // Without a title, the media store entry is titled with the file name.
                Uri uri = copy(in, name, item.title != null ? item.title : name, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    reply = PREFIX + "RINGTONE_SET";
                }
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(reply);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the sound to the shared folder of its type and adds it to the media store, flagged as
     * that type; returns its media-store URI, or null when the store refused it.
     */
    private Uri copy(InputStream in, String name, String title, int type) throws IOException {
        // Any type other than notification or alarm goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        // For the three known types exactly one flag is true. For any other type value all three
        // are false, and the file still goes to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // From Android 10 the file is written through the media store entry. Before that it is
        // written to the folder directly and registered by its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store places the file in the folder and names it (a repeated name is
            // numbered).
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = resolver.insert(table, values);
            // When the store refuses the entry, nothing is written and null makes the reply ERROR.
            if (uri != null) {
                write(in, resolver.openOutputStream(uri));
            }
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // A folder that cannot be made shows up as an IOException from the FileOutputStream, and
        // the reply is ERROR.
        dir.mkdirs();
        File target = new File(dir, name);
        // A file of the same name in the folder is overwritten.
        write(in, new FileOutputStream(target));
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        // The entry of an earlier copy of the same file would block the new one.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
        return resolver.insert(table, values);
    }

    /**
     * Closes the output but not the input; the caller closes the input.
     */
    private static void write(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot >= 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase())
                : null;
        // A name without an extension, or with one MimeTypeMap does not know, is sent as
        // audio/mpeg. "Tone.OGG" is looked up as "ogg".
        return type != null ? type : "audio/mpeg";
    }
}
