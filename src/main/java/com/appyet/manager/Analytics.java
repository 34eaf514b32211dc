package com.appyet.manager;

import app.core.common.Constants.PageType;
import app.util.ErrorLogger;

/**
 * STAND-IN for the analytics and page-tracking service, which can't be had here: it sends
 * nothing, it only logs the screens and pages shown.
 */
public class Analytics {
    public void trackScreen(String screen) {
        ErrorLogger.debug("screen " + screen);
    }

    public void setCurrentPage(PageType page) {
        ErrorLogger.debug("page " + page);
    }
}
