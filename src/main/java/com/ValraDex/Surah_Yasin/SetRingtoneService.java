package com.ValraDex.Surah_Yasin;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (AUDIO_ITEM, an
 * asset under AUDIO_FOLDER or a remote file) is copied into the shared Ringtones, Notifications
 * or Alarms folder for its RINGTONE_TYPE, added to the media store as that kind of sound and made
 * the default of that type. Broadcasts RINGTONE_SET when done, or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = "com.ValraDex.Surah_Yasin.SetRingtoneService.ERROR";

        AudioItem item = intent.getParcelableExtra(
                "com.ValraDex.Surah_Yasin.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra(
                "com.ValraDex.Surah_Yasin.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra(
                "com.ValraDex.Surah_Yasin.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        if (item != null) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type,
                        addSound(item, folder, type));
                action = "com.ValraDex.Surah_Yasin.SetRingtoneService.RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Adds the track to the media store as a sound of the given type, copies its bytes into the
     * shared folder for that type under the track's file name, and returns its content URI.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException
    {
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ?
                Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM ?
                Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
                type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);

        // From API 29 the media store places the file itself; before it, the app writes the file
        // and names its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
        } else {
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }

        // The asset path is folder/url, as the audio screen reads it.
        InputStream in = item.isAsset() ?
                getAssets().open(folder != null && folder.length() > 0 ?
                        folder + "/" + item.url : item.url) :
                new URL(item.url).openStream();

        try {
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            if (uri == null) {
                throw new IOException("Not added to the media store: " + name);
            }

            OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                    resolver.openOutputStream(uri) : new FileOutputStream(file);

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
            in.close();
        }
    }
}
