/*
 * Runs TestSupport.backend() ahead of MyApplication's onCreate, turning any exception from it into
 * an IllegalStateException, since onCreate cannot throw checked exceptions.
 */
package com.huimee.dabaoapp.app;

import app.TestSupport;

/**
 * Robolectric starts this in place of MyApplication in tests: the app, with the backend stand-in
 * running before it.
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        try {
            TestSupport.backend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
