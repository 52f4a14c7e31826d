package com.SolsaZa.Ilissa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The hooks every screen calls from its lifecycle, and the launch of an activity.
 * The ad slots (FallbackManager) follow the activity; no ad network of this build shows an ad,
 * so the start, stop, restart and back hooks, and the preparation of a launch, have nothing to do.
 */
final class ActivityLifecycleHelper {
    static void prepare() {
    }

    static void run(Activity activity, StartActivityAction action) {
        action.run();
    }

    static void onCreate(Activity activity, LinearLayout contentLayout) {
        FallbackManager.dispatchCreate(activity);
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
        FallbackManager.dispatchResume(activity);
    }

    static void onPause(Activity activity) {
        FallbackManager.dispatchPause(activity);
    }

    static void onStop(Activity activity) {
    }

    static void onRestart() {
    }

    static void onDestroy(Activity activity) {
        FallbackManager.releaseAll();
    }

    static void onBackPressed(Activity activity) {
    }
}
