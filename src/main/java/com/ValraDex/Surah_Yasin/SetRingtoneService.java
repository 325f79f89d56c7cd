package com.ValraDex.Surah_Yasin;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (AUDIO_ITEM, an
 * asset under AUDIO_FOLDER or a remote file) is copied to the shared folder for its RINGTONE_TYPE,
 * added to the media store as that kind of sound and made the default of that type. Broadcasts
 * RINGTONE_SET when done, or ERROR.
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
                        addToMediaStore(copyToSharedFolder(item, folder, type), item, type));
                action = "com.ValraDex.Surah_Yasin.SetRingtoneService.RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the track into Ringtones, Notifications or Alarms under the same file name.
     */
    private File copyToSharedFolder(AudioItem item, String folder, int type) throws IOException
    {
        File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                Environment.DIRECTORY_RINGTONES);
        dir.mkdirs();

        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

        // The asset path is folder/url, as the audio screen reads it.
        InputStream in = item.isAsset() ?
                getAssets().open(folder != null && folder.length() > 0 ?
                        folder + "/" + item.url : item.url) :
                new URL(item.url).openStream();

        try {
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        return file;
    }

    /**
     * Adds the file to the media store as a sound of the given type, replacing an earlier entry
     * for the same file, and returns its content URI.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException
    {
        String path = file.getAbsolutePath();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
                type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);

        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        Uri uri = resolver.insert(contentUri, values);

        if (uri == null) {
            throw new IOException("Not added to the media store: " + path);
        }

        return uri;
    }
}
