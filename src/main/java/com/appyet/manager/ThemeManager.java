package com.appyet.manager;

import androidx.core.content.ContextCompat;

import com.FAHAD780.anime.news.R;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataSetting;
import com.google.android.material.snackbar.Snackbar;

/**
 * The theme the configuration chooses: dark or light, and its colours.
 */
public class ThemeManager {
    private final ApplicationContext context;

    public ThemeManager(ApplicationContext context) {
        this.context = context;
    }

    public boolean isDark() {
        return context.metadata.MetadataSetting.IsDarkTheme;
    }

    public MetadataSetting getThemeSettings() {
        return context.metadata.MetadataSetting;
    }

    /**
     * A snackbar in the theme's opposite shade: light text on dark for the light theme, dark text
     * on light for the dark theme; the action in the accent colour.
     */
    public void styleSnackbar(Snackbar snackbar) {
        int light = ContextCompat.getColor(context, R.color.main_background_light);
        int dark = ContextCompat.getColor(context, R.color.main_text_light);
        snackbar.setBackgroundTint(isDark() ? light : dark);
        snackbar.setTextColor(isDark() ? dark : light);
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.accent));
    }
}
