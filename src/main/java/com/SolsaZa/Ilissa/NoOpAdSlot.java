package com.SolsaZa.Ilissa;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

// Ad slot implementation that never shows an ad. Every method reports
// false or zero.
public final class NoOpAdSlot extends AdSlotBase {
    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean canDisplay(Activity activity, @SuppressWarnings("unused") View slot) {
        return false;
    }

    @Override
    public boolean loadInto(Activity activity, ViewGroup slot, AdCallback callback) {
        // Returns false without invoking the callback, so callers must not wait for a callback
        // from this slot.
        return false;
    }

    @Override
    protected int getPriority() {
        return 0;
    }
}
