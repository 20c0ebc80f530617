package com.bravotra.android.core.utils;

import android.content.Context;

public class LayoutUtils {

    /**
     * dp to whole pixels at the screen's density, rounded.
     */
    public static int convertDpToPixel(int dp, Context ctx) {
        // For example, 50 dp at density 2.75 is 137.5, rounded to 138 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
