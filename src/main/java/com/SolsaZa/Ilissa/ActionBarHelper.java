package com.SolsaZa.Ilissa;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * What every screen does around its action bar: the app title, the theme, the bar's setup and the
 * options items every screen shares (the about dialog).
 */
final class ActionBarHelper {
    // The app's label, as the launcher shows it
    static String getAppTitle(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    // The app's theme (the manifest's)
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    static void setup(ActionBar actionBar, boolean homeAsUp, int style) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    // The one theme of this build (Theme.Sherlock) already styles the bar: nothing to change on it
    static void applyTheme(Context context, ActionBar actionBar, int themeId) {
    }

    static void updateTheme(ActionBar actionBar, int themeId) {
    }

    // The about item shows the screen's about dialog (dialog 0 in every screen's onCreateDialog)
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}
