/*
 * Rejects null or empty input with IllegalArgumentException before Color.parseColor sees it.
 */
package core.common.util;

import android.graphics.Color;

/** Parses "#RRGGBB" / "#AARRGGBB" colour strings. */
public final class ColorParser {
    private ColorParser() {}

    public static int parse(String colour) {
        if (colour == null || colour.isEmpty()) throw new IllegalArgumentException("Bad colour: " + colour);
        return Color.parseColor(colour);
    }
}
