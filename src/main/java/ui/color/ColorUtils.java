/*
 * Decides whether a color reads as light: it takes a weighted root-mean-square of the RGB
 * channels, with weights summing to 1, and compares it with 130. White gives 255, which is light;
 * pure red gives about 125.2, which is not.
 */
package ui.color;

import android.graphics.Color;

public class ColorUtils {
    // Weighted perceived brightness of the color.
    public static boolean isLightColor(int color) {
        return Math.sqrt(Color.red(color) * Color.red(color) * 0.241 + Color.green(color) * Color.green(color) * 0.691
                + Color.blue(color) * Color.blue(color) * 0.068) > 130.0;
    }
}
