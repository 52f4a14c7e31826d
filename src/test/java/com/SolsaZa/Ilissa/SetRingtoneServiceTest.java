package com.SolsaZa.Ilissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** The host's media store: keeps what is inserted, answers audio MIME types. */
    public static class MediaStoreStandIn extends ContentProvider {
        static ContentValues inserted;
        static Uri added;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return added = ContentUris.withAppendedId(uri, 7);
        }
    }

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
        MediaStoreStandIn.inserted = null;
    }

    private String setSound(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.SolsaZa.Ilissa.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("Morning Tone", file, "", TrackType.AUDIO));
        intent.putExtra("com.SolsaZa.Ilissa.SetRingtoneService.AUDIO_FOLDER", AudioServiceTest.FOLDER);
        intent.putExtra("com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void bundledTrackBecomesTheDefaultRingtone() throws Exception {
        assertEquals("com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_SET",
                setSound("morning_tone.wav", RingtoneManager.TYPE_RINGTONE));
        String path = MediaStoreStandIn.inserted.getAsString("_data");
        try (AssetFileDescriptor afd = app.getAssets().openFd(AudioServiceTest.FOLDER + "/morning_tone.wav")) {
            assertEquals(afd.getLength(), new File(path).length());
        }
        assertTrue(MediaStoreStandIn.inserted.getAsBoolean("is_ringtone"));
        assertEquals("Morning Tone", MediaStoreStandIn.inserted.getAsString("title"));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(MediaStoreStandIn.added, ringtone);
    }

    @Test
    public void missingTrackBroadcastsError() {
        assertEquals("com.SolsaZa.Ilissa.SetRingtoneService.ERROR",
                setSound("no_such_tone.wav", RingtoneManager.TYPE_ALARM));
        assertNull(MediaStoreStandIn.inserted);
    }
}
