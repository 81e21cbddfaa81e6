/*
 * Handles taps on Umeng push notifications: once the base class has processed the message, it
 * starts the app's configured main activity and closes itself.
 */
package com.gallaria.umeng.push;

import android.content.Intent;

import com.gallaria.cisframework.CISApplication;
import com.umeng.message.UmengNotifyClickActivity;

public class UmengPushEntryActivity extends UmengNotifyClickActivity {

    public static final String TAG = "com.gallaria.umeng.push.UmengPushEntryActivity";

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        startActivity(new Intent(this, CISApplication.mainActivityClass));
        finish();
    }
}
