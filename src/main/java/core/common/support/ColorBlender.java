/*
 * Scales each RGB channel toward zero by a factor while leaving alpha untouched.
 */
package core.common.support;

/** Derives darker (pressed) shades of a colour. */
public final class ColorBlender {
    private ColorBlender() {}

    public static int adjust(int colour, double factor) {
        int r = scale(colour >> 16, factor), g = scale(colour >> 8, factor), b = scale(colour, factor);
        return (colour & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private static int scale(int channel, double factor) {
        // Masking with 0xFF isolates one channel; factor 0.25 turns 200 into round(150.0) = 150,
        // and results are clamped to 0..255.
        return (int) Math.max(0, Math.min(255, Math.round((channel & 0xFF) * (1 - factor))));
    }
}
