/*
 * Stand-in for the com.eli.midialog dialog library: its unit helper.
 */
package com.eli.midialog;

import android.content.Context;

public class Utils {

    /** Converts dp to pixels for this context's display, rounded to the nearest pixel. */
    public static int dip2Px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
