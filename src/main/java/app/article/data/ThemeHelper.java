package app.article.data;

import android.app.Activity;

// SKELETON: to be implemented
public class ThemeHelper {
    public static void applyTheme(Activity activity) { }
}
