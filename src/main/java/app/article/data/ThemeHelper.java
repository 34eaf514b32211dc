package app.article.data;

import android.app.Activity;

import com.FAHAD780.anime.news.R;
import com.appyet.context.ApplicationContext;

/**
 * Gives an activity's window the background of the app's dark or light theme.
 */
public class ThemeHelper {
    public static void applyTheme(Activity activity) {
        boolean dark = ((ApplicationContext) activity.getApplicationContext()).themeManager.isDark();
        activity.getWindow().setBackgroundDrawableResource(dark ? R.color.main_background_dark : R.color.main_background_light);
    }
}
