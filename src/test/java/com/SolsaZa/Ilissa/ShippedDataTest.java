package com.SolsaZa.Ilissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShippedDataTest {
    @Test
    public void eachScreenShipsMatchingArraysAndItsBundledTracks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        String[] screens = { "Audio117121", "Audio117122", "Audio117127", "Audio117128" };
        for (String screen : screens) {
            String[] files = res.getStringArray(array(res, screen + "_track_files"));
            String folder = screen + "/playlist_572723_605300_" + screen.substring(5);
            assertTrue(screen, files.length > 0);
            assertEquals(screen, files.length, res.getStringArray(array(res, screen + "_track_titles")).length);
            assertEquals(screen, files.length, res.getStringArray(array(res, screen + "_track_descriptions")).length);
            assertEquals(screen, files.length, res.getStringArray(array(res, screen + "_track_types")).length);
            for (String file : files) {
                if (file.contains("://")) {
                    continue;
                }
                try (InputStream in = context.getAssets().open(folder + "/" + file)) {
                    assertTrue(folder + "/" + file, in.read() >= 0);
                }
            }
        }
    }

    private static int array(Resources res, String name) {
        return res.getIdentifier(name, "array", "com.SolsaZa.Ilissa");
    }
}
