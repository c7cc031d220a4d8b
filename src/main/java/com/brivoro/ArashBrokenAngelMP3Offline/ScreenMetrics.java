package com.brivoro.ArashBrokenAngelMP3Offline;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenMetrics {

    /**
     * The width in pixels that a grid's configured column count is meant for: the screen's width
     * in portrait, its shorter side.
     */
    static int getPreferredGridWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * True when the screen is now wider than the preferred grid width, so a grid widens its
     * column count to its own width.
     */
    static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getPreferredGridWidth(context);
    }
}
