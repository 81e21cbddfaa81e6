/*
 * Forwards the four Application callbacks to the CISApplication singleton, passing this as the
 * application.
 */
package com.gallaria.cisframework;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * The app's Application: starts the bridge and hands it the application callbacks.
 */
public class CISGameApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after the base context is attached and before onCreate, so work done here already
        // has a context.
        CISApplication.getInstance().attachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CISApplication.getInstance().onCreate(this);
    }

    @Override
    public void onTerminate() {
        // Here the bridge runs before super, the reverse of the other three callbacks.
        CISApplication.getInstance().onTerminate(this);
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CISApplication.getInstance().onConfigurationChanged(this, newConfig);
    }
}
