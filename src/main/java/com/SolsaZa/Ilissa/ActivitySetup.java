package com.SolsaZa.Ilissa;

import android.app.Activity;

/**
 * Per-screen setup after the content is set: this build has one theme, the manifest's,
 * which the activity already wears, so there is nothing more to apply.
 */
final class ActivitySetup {
    /**
     * Takes no action, so any activity can call it with no side effects.
     */
    static void apply(Activity activity) {
    }
}
