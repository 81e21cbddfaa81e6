/*
 * Registers the device for Xiaomi push through the Agoo registrar, using the Xiaomi app id and key
 * read from the app config under the Umeng push section, then logs that registration ran.
 */
package com.gallaria.umeng.push.register;

import com.gallaria.cisframework.CISApplication;

import org.android.agoo.xiaomi.MiPushRegistar;

public class MiPushRegister {
    public static void register() {
        String appId = CISApplication.GetConfigData("com.gallaria.umeng.push.CISUMengPush", "XIAOMI_APPID");
        String appKey = CISApplication.GetConfigData("com.gallaria.umeng.push.CISUMengPush", "XIAOMI_APPKEY");
        MiPushRegistar.register(CISApplication.getApplication(), appId, appKey);
        CISApplication.LogD("[CISUMengPush]", "Xiaomi Reigstered");
    }
}
