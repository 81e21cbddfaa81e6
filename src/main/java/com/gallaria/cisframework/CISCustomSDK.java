/*
 * Lets a plug-in SDK extend one class and override only the callbacks it uses, instead of
 * implementing all of ICISCustomSDK2 and ICIScustomSDK itself.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Base of the plug-in SDKs: every callback does nothing until overridden.
 */
public abstract class CISCustomSDK implements ICISCustomSDK2 {
    public void attachBaseContext(Application application, Context base) { }

    @Override
    public void onCreate(Application application) { }

    @Override
    public void onTerminate(Application application) { }

    @Override
    public void onConfigurationChanged(Application application, Configuration newConfig) { }

    @Override
    public void onActivityCreated(Activity activity) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent) { }

    /**
     * These activity callbacks carry the activity, unlike ICIScustomSDK1's onActivityResult, which
     * has none.
     */
    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) { }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { }

    @Override
    public void onActivityConfigurationChanged(Activity activity, Configuration newConfig) { }

    @Override
    public void onActivityRestart(Activity activity) { }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) { }

    @Override
    public void onBackPressed(Activity activity) { }
}
