package com.velberel.mgf;

import android.app.Application;

/**
 * Registers the early landscape guard before any activity is created.
 */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        EarlyLandscapeGuard.install(this);
    }
}
