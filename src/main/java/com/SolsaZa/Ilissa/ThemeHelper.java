package com.SolsaZa.Ilissa;

import android.content.Context;

/**
 * Finds a named style of the app.
 */
final class ThemeHelper {
    // The resource id of the app's style of that name, 0 when the app has none
    int resolve(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }
}
