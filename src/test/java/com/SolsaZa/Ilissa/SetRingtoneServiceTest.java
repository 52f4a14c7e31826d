package com.SolsaZa.Ilissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;
import java.util.List;

import com.SolsaZa.Ilissa.ScreenTestSupport.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ScreenTestSupport.mountMediaStore();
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
