package app.core.helper;

import android.graphics.Color;

public class ColorUtils {
    /**
     * Lowers the colour's brightness by the given fraction, 0.2 giving 80% of it.
     */
    public static int darken(int color, double fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = (float) (hsv[2] * (1.0 - fraction));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
