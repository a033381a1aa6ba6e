/*
 * Reads screen facts from the context's resources: the configured size class and the display's
 * shorter side in pixels.
 */
package com.norverex.kesayangankusamudracinta;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes rise small, normal, large, xlarge, so large and xlarge pass; an undefined
        // size (0) fails.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width of the screen held upright: the smaller side of the display, in pixels.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
