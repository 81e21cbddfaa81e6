/*
 * Stand-in for Umeng push's UmengNotificationClickHandler (not served here): the app's hooks for
 * a tapped notice. The tap itself opens the app, so the defaults do nothing more.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    public void launchApp(Context context, UMessage msg) {
    }

    public void openActivity(Context context, UMessage msg) {
    }

    public void dismissNotification(Context context, UMessage msg) {
    }
}
