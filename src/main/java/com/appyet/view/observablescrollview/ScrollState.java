package com.appyet.view.observablescrollview;

/**
 * Which way the finger moved the content during the last touch: UP scrolls towards the end.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
