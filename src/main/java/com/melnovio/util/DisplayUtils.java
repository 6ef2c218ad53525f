/*
 * Scales dp by screen density and rounds: 3 dp at density 1.5 gives 5.
 */
package com.melnovio.util;

import android.content.Context;

public class DisplayUtils {

    /** Density-independent pixels to pixels, rounded. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
