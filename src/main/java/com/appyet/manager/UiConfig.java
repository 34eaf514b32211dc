package com.appyet.manager;

import com.appyet.context.ApplicationContext;

// SKELETON: to be implemented
public class UiConfig {
    public UiConfig(ApplicationContext context) { }
    public int getSearchMode() { return 1; }
}
