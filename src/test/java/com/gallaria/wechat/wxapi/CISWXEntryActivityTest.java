/*
 * Robolectric test of the WeChat entry activity. It builds a share answer the way the WeChat
 * OpenSDK channel sends it, launches the entry with that intent, and reads the outcome from the
 * log under the CIS- tag. A second launch with an unrelated intent checks that the activity still
 * finishes, logs that the intent is not from WeChat, and handles no response.
 */
package com.gallaria.wechat.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gallaria.cisframework.AppTest;
import com.gallaria.cisframework.CISTestRunner;
import com.gallaria.jiangnan.mi.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@CISTestRunner.AppConfig("{\"config\":{},\"sdk\":[{\"package\":\"com.gallaria.wechat.wxapi.CISWXEntryActivity\",\"instancing\":false,\"data\":{\"AppID\":\"wx7\"}}]}")
public class CISWXEntryActivityTest extends AppTest {
    private static String log() {
        // Joins every log line under this tag so that contains can match across lines; the text
        // also serves as the assertion message.
        return ShadowLog.getLogsForTag("CIS-" + CISWXEntryActivity.TAG).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void weChatAnswerGoesToTheSdkAndTheEntryFinishes() {
        // the WeChat app's answer to a share: the SDK's channel builds it, the app adds its token
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // Response values that the handled log line must echo.
        resp.errCode = -2;
        resp.errStr = "cancelled";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=wx7";
        args.bundle = bundle;
        // send only starts the activity, so the test reads that intent back and adds the token the
        // WeChat app would add.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);

        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertTrue(entry.isFinishing());
        // The log line echoes the response's type, error code and error text.
        assertTrue(log(), log().contains("onResp type:2 errCode:-2 errStr:cancelled"));

        Activity other = Robolectric.buildActivity(WXEntryActivity.class, new Intent("other")).setup().get();
        assertTrue(other.isFinishing());
        assertTrue(log().contains("not a WeChat intent"));
        // split gives one more piece than there are matches, so this counts onResp lines: the
        // second launch added none.
        assertEquals(1, log().split("onResp").length - 1);
    }
}
