/*
 * Relays the main activity's system callbacks to CISApplication, and also sends permission results
 * and configuration changes to the engine through CISApplication.nativeImpl. Each override lets
 * Activity handle the callback first with super, except back, which never calls super.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.HashMap;

/**
 * The engine's activity. It hands its callbacks to the plug-in SDKs through CISApplication.
 */
public class CISActivity extends Activity {
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes a later getIntent() return this one, not the intent
        // the activity was launched with.
        setIntent(intent);
        CISApplication.onMainActivityNewIntent(this, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CISApplication.onMainActivityRequestPermissionsResult(this, requestCode, permissions, grantResults);
        // The engine hears of the result only after the SDKs have been given it.
        CISApplication.nativeImpl.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CISApplication.onMainActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CISApplication.onMainActivityConfigurationChanged(this, newConfig);
        // Four values go to the engine; for example, a phone turned to landscape gives orientation
        // 2 (Configuration.ORIENTATION_LANDSCAPE), its width and height in dp and its density in
        // dpi.
        HashMap<String, Integer> config = new HashMap<>();
        config.put("orientation", newConfig.orientation);
        config.put("screenWidthDp", newConfig.screenWidthDp);
        config.put("screenHeightDp", newConfig.screenHeightDp);
        config.put("densityDpi", newConfig.densityDpi);
        CISApplication.nativeImpl.Send_ActivityOnConfigurationChange(CISApplication.JSONEncode(config));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CISApplication.onMainActivityRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CISApplication.onMainActivityDestroy(this);
    }

    /**
     * Back goes to the SDKs only: what it does to the game is the engine's choice.
     */
    @Override
    public void onBackPressed() {
        CISApplication.onMainActivityBackPressed(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        CISApplication.onMainActivityWindowFocusChanged(this, hasFocus);
    }
}
