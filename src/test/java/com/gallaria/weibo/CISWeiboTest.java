package com.gallaria.weibo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.gallaria.cisframework.AppTest;
import com.gallaria.cisframework.CISTestRunner;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@CISTestRunner.AppConfig("{\"config\":{},\"sdk\":[{\"package\":\"com.gallaria.weibo.CISWeibo\",\"instancing\":true,\"data\":{\"Appkey\":\"wb7\"}}]}")
public class CISWeiboTest extends AppTest {
    private static final String P = CISWeibo.PROTOCOL;

    private JsonObject shareError(int socialType, int shareType) {
        long id = engine.send(P, "ShareContent", "socialType", socialType, "shareType", shareType, "content", Map.of("text", "hi"));
        JsonObject msg = engine.last("ShareContentResult");
        assertEquals(id, msg.get("MessageId").getAsLong());
        return msg.getAsJsonObject("Properties").getAsJsonObject("result").getAsJsonObject("error");
    }

    @Test
    public void sharesThatCannotGoToWeibo() {
        engine.start();
        assertEquals(4, shareError(1, 1).get("code").getAsInt());

        PackageInfo info = new PackageInfo();
        info.packageName = "com.sina.weibo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        JsonObject shareType = shareError(1, 0);
        assertEquals(1, shareType.get("code").getAsInt());
        assertEquals(0, shareType.get("detail").getAsInt());
        JsonObject socialType = shareError(1200, 1);
        assertEquals(1, socialType.get("code").getAsInt());
        assertEquals(1, socialType.get("detail").getAsInt());
    }

    @Test
    public void supportedTypesAndSdkId() {
        engine.start();
        assertEquals("[1,4]", engine.call(P, "GetSupportedShareTypes", "socialType", 1).getAsJsonObject("result").get("data").toString());
        assertEquals("[1]", engine.call(P, "GetSupportedSocialTypes").getAsJsonObject("result").get("data").toString());
        assertEquals("WeiboSocialSDKInfo", engine.call(P, "GetSDKId", "category", 4).get("id").getAsString());
    }
}
