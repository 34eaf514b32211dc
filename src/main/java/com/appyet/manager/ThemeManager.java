package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataSetting;
import com.google.android.material.snackbar.Snackbar;

// SKELETON: to be implemented
public class ThemeManager {
    public ThemeManager(ApplicationContext context) { }
    public boolean isDark() { return false; }
    public MetadataSetting getThemeSettings() { return null; }
    public void styleSnackbar(Snackbar snackbar) { }
}
