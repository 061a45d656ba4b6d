/*
 * Multiplies dp by the display density and rounds; 8 dp at density 2.75 gives 22 px.
 */
package core.common.util;

import android.content.Context;

/** Converts density-independent pixels to pixels. */
public final class DimensionUtils {
    private DimensionUtils() {}

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
