/*
 * Stand-in for Umeng push's UmengMessageHandler (not served here): what becomes of an incoming
 * notice. By default a notification with its title and text, and nothing for a custom message.
 */
package com.umeng.message;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    public Notification getNotification(Context context, UMessage msg) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, PushAgent.CHANNEL_ID) : new Notification.Builder(context);
        return builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(msg.title).setContentText(msg.text).setAutoCancel(true).build();
    }

    public void dealWithCustomMessage(Context context, UMessage msg) {
    }
}
