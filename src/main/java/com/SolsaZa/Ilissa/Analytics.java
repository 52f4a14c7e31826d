package com.SolsaZa.Ilissa;

/**
 * Usage analytics: this build collects none.
 */
final class Analytics {
    static boolean isEnabled() {
        return false;
    }
}
