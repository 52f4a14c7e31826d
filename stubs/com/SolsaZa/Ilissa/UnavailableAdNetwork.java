// Stand-in for the ad networks FallbackManager names but this build lacks (their SDKs can't be had):
// a slot that never shows an ad, like NoneFallbackNetwork.
package com.SolsaZa.Ilissa;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

class UnavailableAdNetwork extends AdSlotBase {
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
