/*
 * Holds an activity and an intent and starts that intent from the activity when run, so the start
 * can be passed around as a Runnable.
 */
package com.SolsaZa.Ilissa;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity with its intent when run.
 */
final class StartActivityAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    StartActivityAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
