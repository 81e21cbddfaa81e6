/*
 * Tests the Douyin social SDK's share flow. A ShareContent message becomes an Intent to the Douyin
 * package that carries the file as a content URI. Douyin's answer is delivered to the main
 * activity as a new Intent and becomes a ShareContentResult message for the same MessageId.
 * Whether Douyin is installed is set through the shadow package manager. The tests also cover a
 * missing app, a missing or unmapped path, a return to the app without an answer, and the query
 * methods.
 */
package com.gallaria.douyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.gallaria.cisframework.AppTest;
import com.gallaria.cisframework.CISActivity;
import com.gallaria.cisframework.CISTestRunner;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Client key "aw7" is expected back in every share Intent as the client key extra.
 */
@CISTestRunner.AppConfig("{\"config\":{},\"sdk\":[{\"package\":\"com.gallaria.douyin.CISDouyin\",\"instancing\":true,\"data\":{\"ClientKey\":\"aw7\"}}]}")
public class CISDouyinTest extends AppTest {
    private static final String P = CISDouyin.PROTOCOL;
    private Activity activity;

    /**
     * Installs Douyin before start when asked, then initializes the SDK with category 4, the same
     * value GetSDKId is asked with.
     */
    private void start(boolean installed) {
        if (installed) install();
        activity = engine.start();
        engine.send(P, "SDKInit_Social", "category", 4);
    }

    private static void install() {
        PackageInfo info = new PackageInfo();
        // A PackageInfo under Douyin's package name is enough for package manager lookups to find
        // the app.
        info.packageName = DouYinOpenApi.DOUYIN_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private String file(String name) throws IOException {
        // Creates an empty file under the external files dir, which the file provider exposes
        // under external_files. Returns its path.
        File file = new File(activity.getExternalFilesDir(null), name);
        new FileOutputStream(file).close();
        return file.getPath();
    }

    private long share(int shareType, String key, String path) {
        // Social type 1200 is the only one GetSupportedSocialTypes returns. A null path sends an
        // empty content map, so the SDK sees no path key at all.
        return engine.send(P, "ShareContent", "socialType", 1200, "shareType", shareType, "content", path == null ? Map.of() : Map.of(key, path));
    }

    private JsonObject result(long id) {
        JsonObject msg = engine.last("ShareContentResult");
        // The latest ShareContentResult must answer this share's MessageId, not an earlier one.
        assertEquals(id, msg.get("MessageId").getAsLong());
        return msg.getAsJsonObject("Properties").getAsJsonObject("result");
    }

    private static Intent answer(int code, int subCode) {
        // Mimics Douyin's reply extras: the error code, the message "m" plus the code, and a sub
        // code that comes back as the error detail.
        return new Intent().putExtra(DouYinOpenApi.EXTRA_ERROR_CODE, code).putExtra(DouYinOpenApi.EXTRA_ERROR_MSG, "m" + code)
                .putExtra(DouYinOpenApi.EXTRA_SUB_ERROR_CODE, subCode);
    }

    @Test
    public void sharesGoToDouyinAndItsAnswersComeBackThroughTheActivity() throws IOException {
        start(true);
        // Columns: share type, content key, file name, Douyin's error code, and the expected
        // result error code (null for success). Douyin's 0 becomes success, -2 becomes 3, and -4
        // becomes 2.
        Object[][] cases = {{1, "imagePath", "a.png", 0, null}, {4, "videoPath", "b.mp4", -2, 3}, {4, "videoPath", "c.mp4", -4, 2}};
        for (int i = 0; i < cases.length; i++) {
            Object[] c = cases[i];
            long id = share((int) c[0], (String) c[1], file((String) c[2]));
            Intent out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(DouYinOpenApi.DOUYIN_PACKAGE, out.getPackage());
            assertEquals((int) c[0] == 1 ? "image/*" : "video/*", out.getType());
            assertEquals("aw7", out.getStringExtra(DouYinOpenApi.EXTRA_CLIENT_KEY));
            // The caller entry names CISActivity, the activity that receives Douyin's answer.
            assertEquals(CISActivity.class.getName(), out.getStringExtra(DouYinOpenApi.EXTRA_CALLER_ENTRY));
            Uri uri = (Uri) out.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
            // The file's path maps through the fileprovider authority's external_files root.
            assertEquals("content://com.gallaria.jiangnan.mi.fileprovider/external_files/" + c[2], uri.toString());
            // No result yet for this share: the count still equals the number of earlier cases.
            assertEquals(i, engine.count("ShareContentResult"));

            // Douyin's answer comes back as a new Intent to the main activity, with sub code 9.
            engine.engine.main.newIntent(answer((int) c[3], 9));
            JsonObject result = result(id);
            assertEquals(c[4] == null, result.get("success").getAsBoolean());
            if (c[4] != null) {
                assertEquals(c[4], result.getAsJsonObject("error").get("code").getAsInt());
                assertEquals(9, result.getAsJsonObject("error").get("detail").getAsInt());
            }
        }
    }

    @Test
    public void missingAppMissingPathAndAReturnWithoutAnswer() throws IOException {
        start(false);
        long id = share(1, "imagePath", file("a.png"));
        // Without Douyin installed, the share fails at once with code 4 and no activity is
        // started.
        assertEquals(4, result(id).getAsJsonObject("error").get("code").getAsInt());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        install();
        // Once installed, a share without a path fails with code 2 for both images and videos.
        id = share(1, "imagePath", null);
        assertEquals(2, result(id).getAsJsonObject("error").get("code").getAsInt());
        id = share(4, "videoPath", null);
        assertEquals(2, result(id).getAsJsonObject("error").get("code").getAsInt());

        id = share(1, "imagePath", file("a.png"));
        // An Intent without Douyin's extras adds no result; the three so far are the earlier ones.
        engine.engine.main.newIntent(new Intent("no.answer"));
        assertEquals(3, engine.count("ShareContentResult"));
        // Coming back to the foreground with the share still open answers it with code 3.
        engine.engine.main.pause().stop().restart().start().resume();
        assertEquals(3, result(id).getAsJsonObject("error").get("code").getAsInt());
        engine.engine.main.newIntent(answer(0, 0));
        // An answer that arrives after that still produces one more result.
        assertEquals(4, engine.count("ShareContentResult"));

        // A file under the data dir lies outside every file provider root, so no content URI can
        // be made and the share fails with code 2.
        id = share(1, "imagePath", new File(activity.getDataDir(), "a.png").getPath()); // under no file provider root
        assertEquals(2, result(id).getAsJsonObject("error").get("code").getAsInt());
    }

    @Test
    public void supportedTypesAndSdkId() {
        start(false);
        // Works without Douyin installed: share types 1 and 4 for social type 1200, and 1200 as
        // the only social type.
        assertEquals("[1,4]", engine.call(P, "GetSupportedShareTypes", "socialType", 1200).getAsJsonObject("result").get("data").toString());
        assertEquals("[1200]", engine.call(P, "GetSupportedSocialTypes").getAsJsonObject("result").get("data").toString());
        assertEquals("DouyinSocialSDKInfo", engine.call(P, "GetSDKId", "category", 4).get("id").getAsString());
    }
}
