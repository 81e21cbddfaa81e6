/*
 * Stand-in for Umeng push's UmengNotifyClickActivity (not served here): the activity a vendor
 * channel opens for a tapped notice, with the notice's JSON in PushAgent.EXTRA_BODY. It hands
 * its start intent to onMessage, which passes the notice to the click handler.
 */
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class UmengNotifyClickActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onMessage(getIntent());
    }

    public void onMessage(Intent intent) {
        String body = intent == null ? null : intent.getStringExtra(PushAgent.EXTRA_BODY);
        if (body == null) return;
        try {
            PushAgent.getInstance(this).clicked(new UMessage(new JSONObject(body)));
        } catch (JSONException e) {
            UMConfigure.log("not a notice: " + e);
        }
    }
}
