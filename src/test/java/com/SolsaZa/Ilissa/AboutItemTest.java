/*
 * Checks under Robolectric that the shared options-item handler leaves an item it does not own
 * unhandled, and opens the about dialog with its version line filled in for the about item.
 */
package com.SolsaZa.Ilissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutItemTest {
    // Shows the about dialog as every screen's onCreateDialog does
    public static class Screen extends Activity {
        @Override
        protected Dialog onCreateDialog(int id) {
            // Any id other than 0 returns null, so the about dialog is the only dialog this screen
            // can create.
            return id == 0 ? AboutDialogFactory.createAboutDialog(this) : null;
        }
    }

    @Test
    public void aboutItemShowsTheAboutDialogWithTheAppVersion() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // A refresh item is not handled: the call returns false, and no dialog has been shown yet.
        assertFalse(ActionBarHelper.handleOptionsItem(screen, new ActionMenuItem(screen, 0, R.id.refresh, 0, 0, "Refresh")));
        assertNull(ShadowDialog.getLatestDialog());

        assertTrue(ActionBarHelper.handleOptionsItem(screen, new ActionMenuItem(screen, 0, R.id.about, 0, 0, "About")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The version line is read from the dialog's app_version view, and the text it shows must
        // match exactly.
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
    }
}
