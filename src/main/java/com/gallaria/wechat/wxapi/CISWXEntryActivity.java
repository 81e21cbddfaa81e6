package com.gallaria.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gallaria.cisframework.CISApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The WeChat entry (the app's wxapi.WXEntryActivity extends it): the WeChat app starts it with its
 * answer; it hands the intent to the WeChat SDK, logs what comes of it and finishes. The app id is
 * the config's "AppID" under this class's name.
 */
public class CISWXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String TAG = "[CISWXEntryActivity]";
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, CISApplication.GetConfigData(CISWXEntryActivity.class.getName(), "AppID"), false);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (!api.handleIntent(intent, this)) {
            CISApplication.Log(TAG, "not a WeChat intent: " + intent);
        }
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        CISApplication.Log(TAG, "onReq type:" + req.getType());
    }

    @Override
    public void onResp(BaseResp resp) {
        CISApplication.Log(TAG, "onResp type:" + resp.getType() + " errCode:" + resp.errCode + " errStr:" + resp.errStr);
    }
}
