// Stand-in for an ad network that FallbackManager names but this build lacks: a slot that never shows
// an ad, like NoneFallbackNetwork.
package com.SolsaZa.Ilissa;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class FourthAdNetwork extends AdSlotBase {
    @Override
    public final boolean loadInto(Activity activity, ViewGroup container, AdCallback callback) {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final boolean canDisplay(Activity activity, View view) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }
}
