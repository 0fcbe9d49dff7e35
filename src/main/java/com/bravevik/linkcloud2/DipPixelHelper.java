/*
 * Scales a dp count by the screen density and rounds, so 10 dp at density 1.5 gives 15 pixels.
 */
package com.bravevik.linkcloud2;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to pixels.
 */
public class DipPixelHelper {

    public static int getPixel(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
