/*
 * CISCustomSDK implements every method here with an empty body, so SDKs that extend it override
 * only what they use.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * The application and main activity callbacks beyond the lifecycle.
 */
public interface ICISCustomSDK2 extends ICIScustomSDK {
    void onTerminate(Application application);

    void onConfigurationChanged(Application application, Configuration newConfig);

    void onActivityNewIntent(Activity activity, Intent intent);

    /**
     * grantResults lines up with permissions by index, as in Activity.onRequestPermissionsResult.
     */
    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onActivityConfigurationChanged(Activity activity, Configuration newConfig);

    void onActivityRestart(Activity activity);

    void onWindowFocusChanged(Activity activity, boolean hasFocus);

    /**
     * Returns nothing, so an SDK cannot report back whether it handled the press.
     */
    void onBackPressed(Activity activity);
}
