package com.appyet.manager;

import com.appyet.context.ApplicationContext;

/**
 * Screen choices the configuration makes.
 */
public class UiConfig {
    private final ApplicationContext context;

    public UiConfig(ApplicationContext context) {
        this.context = context;
    }

    /** 1 puts search in the menu, 2 shows the search text in the app bar. */
    public int getSearchMode() {
        return context.metadata.MetadataSetting.SearchMode;
    }
}
