package com.SolsaZa.Ilissa;

import android.graphics.Color;

/** Parses a colour string such as "#bebebe". */
final class ColorParser {
    private ColorParser() {
    }

    static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
