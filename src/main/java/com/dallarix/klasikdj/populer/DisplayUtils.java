package com.dallarix.klasikdj.populer;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for ColumnGridLayoutManager.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /** True for a screen-size class of large or bigger. */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
