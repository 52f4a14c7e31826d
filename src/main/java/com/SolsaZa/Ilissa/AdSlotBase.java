package com.SolsaZa.Ilissa;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network's slot. FallbackManager follows the activity lifecycle through it and, when a slot
 * fails, hands the ad view to the next one.
 */
public abstract class AdSlotBase {
    FallbackHandler fallbackHandler;
    boolean isFallback;

    void onCreate(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }

    // Loads an ad into the container; false when this slot shows none
    public abstract boolean loadInto(Activity activity, ViewGroup container, AdCallback callback);

    protected abstract boolean isReady();

    protected abstract boolean canDisplay(Activity activity, View view);

    // The minimum height (dp) the slot's ad needs
    protected abstract int getPriority();
}
