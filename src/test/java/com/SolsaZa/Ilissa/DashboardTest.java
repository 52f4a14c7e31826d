/*
 * Checks the Dashboard activity under Robolectric: that the package's launch intent resolves to
 * it, that its list rows start the expected view intents or show a toast, and that
 * ActivityLauncher opens an activity by name. Rows are tapped with performItemClick, and results
 * are read from the started-activity intents recorded by the shadow application or activity.
 */
package com.SolsaZa.Ilissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Dashboard start() {
        // Confirms that the package's launcher intent targets Dashboard before building the
        // activity through setup.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Dashboard.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(Dashboard.class, launch).setup().get();
    }

    private static void tap(Dashboard d, int position) {
        ListView list = d.getListView();
        // Clicks with no child view, using the row's position as both position and id.
        list.performItemClick(null, position, position);
    }

    @Test
    public void listsSixEntriesAndAStoreEntryOpensItsMarketLink() {
        Dashboard d = start();
        ListView list = d.getListView();
        // Six rows, so index 5 is the last.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Playlist 1", list.getAdapter().getItem(0));
        assertEquals("More apps by SolsaZa", list.getAdapter().getItem(5));
        tap(d, 4);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.SolsaZa.Ilissa", started.getDataString());
    }

    @Test
    public void storeLinkFallsBackToTheWebPageAndToastsWhenNothingOpensIt() {
        Dashboard d = start();
        // With activity checking on, starting an intent that no activity resolves fails instead of
        // being recorded, so row 5 starts nothing and a toast is shown instead.
        shadowOf(app).checkActivities(true);
        tap(d, 5);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());

        String web = "http://play.google.com/store/apps/developer?id=SolsaZa";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Once a browser resolves the web URL, tapping row 5 opens that page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        tap(d, 5);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void launchingByNameStartsThatActivityOnTopOfItsTask() {
        Dashboard d = start();
        ActivityLauncher.launchActivityByName(d, "Dashboard", d.getPackageName());
        Intent started = shadowOf(d).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), started.getComponent().getClassName());
        // Masks the flags so other flags on the intent don't matter; only CLEAR_TOP must be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
