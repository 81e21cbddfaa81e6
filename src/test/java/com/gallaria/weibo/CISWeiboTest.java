/*
 * Robolectric tests for the Weibo sharing module. A ShareContent request either fails at once with
 * an error, or starts the Weibo app for a result from the game activity and sends
 * ShareContentResult only when that result comes back. The shareId field links the two helpers:
 * share records the request id and answer checks that the result carries it, so answer must follow
 * share. The remaining tests cover init, the supported types and the SDK id.
 */
package com.gallaria.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.gallaria.cisframework.AppTest;
import com.gallaria.cisframework.CISTestRunner;
import com.google.gson.JsonObject;
import com.sina.weibo.sdk.openapi.IWBAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The app key wb7 is expected as EXTRA_APP_KEY in every share intent.
 */
@CISTestRunner.AppConfig("{\"config\":{},\"sdk\":[{\"package\":\"com.gallaria.weibo.CISWeibo\",\"instancing\":true,\"data\":{\"Appkey\":\"wb7\"}}]}")
public class CISWeiboTest extends AppTest {
    private static final String P = CISWeibo.PROTOCOL;

    private JsonObject shareError(int socialType, int shareType) {
        // Sends a text share and returns the error of the result that answers this request id.
        long id = engine.send(P, "ShareContent", "socialType", socialType, "shareType", shareType, "content", Map.of("text", "hi"));
        JsonObject msg = engine.last("ShareContentResult");
        assertEquals(id, msg.get("MessageId").getAsLong());
        return msg.getAsJsonObject("Properties").getAsJsonObject("result").getAsJsonObject("error");
    }

    @Test
    public void sharesThatCannotGoToWeibo() {
        engine.start();
        // With the Weibo app not installed, the share fails with code 4.
        assertEquals(4, shareError(1, 1).get("code").getAsInt());

        // Once the app is installed, share type 0 fails with code 1 and detail 0, and social type
        // 1200 fails with code 1 and detail 1, so detail tells which argument was refused.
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

    /**
     * Id of the last share request, set by share and checked by answer.
     */
    private long shareId;

    /** Shares to Weibo and gives what went to the Weibo app, no answer yet. */
    private Intent share(Activity activity, int shareType, Map<String, Object> content) {
        int results = engine.count("ShareContentResult");
        shareId = engine.send(P, "ShareContent", "socialType", 1, "shareType", shareType, "content", content);
        Intent out = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IWBAPI.WEIBO_PACKAGE, out.getPackage());
        assertEquals("wb7", out.getStringExtra(IWBAPI.EXTRA_APP_KEY));
        assertEquals("hi", out.getStringExtra(Intent.EXTRA_TEXT));
        // No result may be sent before the Weibo app answers, so the count must not change.
        assertEquals(results, engine.count("ShareContentResult"));
        return out;
    }

    /** The Weibo app's answer (null: none) comes back through CISActivity; gives the result. */
    private JsonObject answer(Activity activity, Intent out, Intent answer) {
        // A null answer is played as a cancelled activity result with no data.
        shadowOf(activity).receiveResult(out, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        JsonObject msg = engine.last("ShareContentResult");
        assertEquals(shareId, msg.get("MessageId").getAsLong());
        return msg.getAsJsonObject("Properties").getAsJsonObject("result");
    }

    @Test
    public void initThenSharesAnsweredThroughTheActivity() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = IWBAPI.WEIBO_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Activity activity = engine.start();
        engine.send(P, "SDKInit_Social", "category", 4);
        JsonObject init = engine.last("SDKInitResult").getAsJsonObject("Properties");
        assertEquals("WeiboSocialSDKInfo", init.get("sdkId").getAsString());
        assertTrue(init.get("success").getAsBoolean());

        // Noise from a fixed seed compresses badly, so the 200x150 PNG is larger than the 20000
        // limit and the module has to shrink it.
        int[] noise = new int[200 * 150];
        Random random = new Random(7);
        for (int i = 0; i < noise.length; i++) noise[i] = random.nextInt() | 0xff000000;
        File image = new File(activity.getExternalFilesDir(null), "a.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(noise, 200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent out = share(activity, 1, Map.of("text", "hi", "imagePath", image.getPath(), "extra", Map.of("maxPhotoSize", 20000.0)));
        File compressed = new File(activity.getExternalCacheDir(), "compress_output.jpg");
        // The module writes its shrunk copy to compress_output.jpg in the external cache dir, and
        // that copy must be nonempty and at most 20000 bytes.
        assertTrue(image.length() > 20000 && compressed.length() > 0 && compressed.length() <= 20000);
        // The image bytes sent to the app must be that copy, checked by matching widths.
        Bitmap sent = BitmapFactory.decodeByteArray(out.getByteArrayExtra(IWBAPI.EXTRA_IMAGE_DATA), 0, out.getByteArrayExtra(IWBAPI.EXTRA_IMAGE_DATA).length);
        assertEquals(BitmapFactory.decodeFile(compressed.getPath()).getWidth(), sent.getWidth());
        // An answer with error code 0 counts as success.
        assertTrue(answer(activity, out, new Intent().putExtra(IWBAPI.EXTRA_ERROR_CODE, 0)).get("success").getAsBoolean());

        File video = new File(activity.getExternalFilesDir(null), "b.mp4");
        Map<String, Object> content = Map.of("text", "hi", "videoPath", video.getPath());
        out = share(activity, 4, content);
        // A video goes to the Weibo app as a file uri, not as bytes.
        assertEquals(Uri.fromFile(video), out.getParcelableExtra(IWBAPI.EXTRA_VIDEO_PATH));
        Intent failed = new Intent().putExtra(IWBAPI.EXTRA_ERROR_CODE, 7).putExtra(IWBAPI.EXTRA_ERROR_MSG, "full");
        JsonObject error = answer(activity, out, failed).getAsJsonObject("error");
        // A failed answer gives code 2 with the app's message as msg and the app's own code as
        // detail.
        assertEquals(List.of(2, "full", 7), List.of(error.get("code").getAsInt(), error.get("msg").getAsString(), error.get("detail").getAsInt()));
        // No answer at all gives code 3.
        assertEquals(3, answer(activity, share(activity, 4, content), null).getAsJsonObject("error").get("code").getAsInt());
    }

    @Test
    public void supportedTypesAndSdkId() {
        engine.start();
        // Social type 1 lists share types 1 and 4, and it is the only social type listed.
        assertEquals("[1,4]", engine.call(P, "GetSupportedShareTypes", "socialType", 1).getAsJsonObject("result").get("data").toString());
        assertEquals("[1]", engine.call(P, "GetSupportedSocialTypes").getAsJsonObject("result").get("data").toString());
        assertEquals("WeiboSocialSDKInfo", engine.call(P, "GetSDKId", "category", 4).get("id").getAsString());
    }
}
