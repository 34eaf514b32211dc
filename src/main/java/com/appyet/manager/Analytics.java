package com.appyet.manager;

import app.core.common.Constants.PageType;

// SKELETON: to be implemented
public class Analytics {
    public void trackScreen(String screen) { }
    public void setCurrentPage(PageType page) { }
}
