package com.quaneza.app;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size queries used by the layout managers.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * @return true when the screen size class is LARGE or above
     */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the display width in pixels
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
