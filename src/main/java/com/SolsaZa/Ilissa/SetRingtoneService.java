/*
 * Makes a track the phone's ringtone, notification or alarm sound, working on the IntentService
 * worker thread. onHandleIntent reads the track, its asset folder and the sound type from the
 * intent and calls setSound. setSound copies the audio into the matching public folder of external
 * storage, adds the copy to the media store with flags for that type and sets it as the default.
 * In every case one broadcast goes out, RINGTONE_SET on success or ERROR otherwise, and it carries
 * the sound type.
 */
package com.SolsaZa.Ilissa;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to external storage, adds it to the media store as a
 * ringtone, notification or alarm sound and makes it the default one.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.SolsaZa.Ilissa.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.SolsaZa.Ilissa.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.SolsaZa.Ilissa.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_ERROR;
        try {
            // A missing track, a failed copy or a failed insert leaves the action at
            // BROADCAST_ERROR.
            if (item != null && setSound(item, folder, type))
                action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String source = item.getUri();
        File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : Environment.DIRECTORY_RINGTONES);
        dir.mkdirs();
        // The copy keeps the last path segment of the track URI as its name, so "sounds/bell.mp3"
        // is saved as bell.mp3, and an existing file of that name is overwritten.
        File file = new File(dir, Uri.parse(source).getLastPathSegment());

        InputStream in;
        // Bundled tracks are opened from assets under the playlist folder, so folder "set1" and
        // source "bell.mp3" give "set1/bell.mp3". Other tracks are read from their URL.
        if (item.isAsset())
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + source : source);
        else
            in = new URL(source).openStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        // The MIME type is guessed from the extension of the file name.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Replace the entry an earlier copy of this file left
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri sound = resolver.insert(table, values);
        // A null row URI means the insert failed, which is reported as an error broadcast.
        if (sound == null)
            return false;
        // The new media store row becomes the system default sound for the chosen type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }
}
