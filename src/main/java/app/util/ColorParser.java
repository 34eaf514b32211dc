package app.util;

import android.graphics.Color;

public class ColorParser {
    /**
     * Parses "#RRGGBB", "#AARRGGBB" or a colour name; throws IllegalArgumentException otherwise.
     */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
