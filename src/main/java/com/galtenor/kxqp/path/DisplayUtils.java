package com.galtenor.kxqp.path;

import android.content.Context;

public class DisplayUtils {

    /**
     * Converts dp to whole pixels at the screen's density, rounded: 72dp at density 3 is 216px.
     */
    public static int dpToPx(Context context, float dp) {
        // The +0.5 rounds positive values; a negative value is cut toward zero, so -1dp at density
        // 3 gives -2.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
