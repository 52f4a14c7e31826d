package com.SolsaZa.Ilissa;

import android.view.View;

final class AdViews {
    // The ad view when it is at least minHeight dp tall, else null
    static View findView(View adView, int minHeight) {
        float density = adView.getResources().getDisplayMetrics().density;
        return adView.getHeight() >= minHeight * density ? adView : null;
    }
}
