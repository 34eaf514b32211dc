package com.appyet.activity;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import testutil.AppTest;

public class MainActivityTest extends AppTest {
    @Test
    public void starts() {
        startActivity();
        assertNotNull(activity);
    }
}
