package com.dr102;

import android.app.Application;

import com.dr102.network.VolleyManager;

/**
 * Sets up the shared request queue before any screen starts, since a push or the system can open
 * a screen without the splash screen.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity, service or receiver is created.
        VolleyManager.init(this);
    }
}
