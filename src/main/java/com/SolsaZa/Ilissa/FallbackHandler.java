package com.SolsaZa.Ilissa;

import android.app.Activity;
import android.view.View;

/**
 * Picks the next ad network when a slot fails.
 */
interface FallbackHandler {
    /**
     * Resetting the index makes the next fallback lookup begin at the start.
     */
    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity activity, View adView);
}
