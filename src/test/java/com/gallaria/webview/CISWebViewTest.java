/*
 * Robolectric tests for the web view module. A WebView_Open request either starts
 * CISWebViewActivity or, when isFragment is set, adds a CISWebViewFragment to the game's main
 * activity. Later requests such as WebView_Hide, WebView_Show, WebView_Close and WebView_CallJS
 * act on whichever page is open. Pages answer through the CIS JavaScript interface and through
 * evaluateJavascript callbacks, and the tests expect both as WebView_JSCall messages. A recording
 * WebView shadow and an application that puts a page into the assets let the tests check injected
 * scripts and which source serves a local request.
 */
package com.gallaria.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.gallaria.cisframework.AppTest;
import com.gallaria.cisframework.CISEntryActivity;
import com.gallaria.cisframework.CISGameApplication;
import com.gallaria.cisframework.CISTestRunner;
import com.gallaria.cisframework.Defines;
import com.gallaria.engine.Engine;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every test runs under ShippedPageApp and the recording shadow; one test replaces this module
 * list to add the image module.
 */
@CISTestRunner.AppConfig("{\"config\":{},\"sdk\":[{\"package\":\"com.gallaria.webview.CISWebView\",\"instancing\":true,\"data\":{}}]}")
@Config(application = CISWebViewTest.ShippedPageApp.class, shadows = CISWebViewTest.ShadowScriptWebView.class)
public class CISWebViewTest extends AppTest {
    /**
     * WV is the protocol name; URL is the page most tests open.
     */
    private static final String WV = "com.gallaria.webview", URL = "https://h5.example.com/events/index.html";

    /** The app as if it shipped assets/cis_web_src/index.html: the file is in its assets before it starts. */
    public static class ShippedPageApp extends CISGameApplication {
        @Override
        public void onCreate() {
            // A zip with one asset entry is added as an extra asset path before super.onCreate, so
            // the page is there from the moment the module starts. Its body is the word assets,
            // which the local sources test expects to be served.
            File apk = new File(getCacheDir(), "page-assets.zip");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("assets/cis_web_src/index.html"));
                zip.write("assets".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A page that cannot be written leaves the setup broken, so the app fails to start
                // instead of running without it.
                throw new IllegalStateException(e);
            }
            getAssets().addAssetPath(apk.getPath());
            super.onCreate();
        }
    }

    /** Robolectric's WebView that also keeps every script the page was given. */
    @Implements(WebView.class)
    public static class ShadowScriptWebView extends ShadowWebView {
        /**
         * Scripts in call order, kept per WebView because Robolectric gives each instance its own
         * shadow.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recording comes before delegating, so the base shadow still keeps the last script
            // and callback for getLastEvaluatedJavascript.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static List<String> scripts(WebView web) {
        // The cast works only because the class config installs ShadowScriptWebView for every
        // WebView.
        return ((ShadowScriptWebView) Shadow.extract(web)).scripts;
    }

    private Activity main() {
        // The game's main activity, which hosts the page in fragment mode.
        return engine.engine.main.get();
    }

    /** Opens url in fragment mode with a frame of a tenth to nine tenths of the 320x470 screen. */
    private CISWebViewFragment openFragment(String url, Object... config) {
        Map<String, Object> frame = new HashMap<>(Map.of("isFragment", true, "isH5App", true, "x", 32, "y", 47, "width", 256, "height", 376));
        // Extra config comes as key and value pairs that override the defaults; for example,
        // openFragment(URL, "showLoading", true) adds one key. An odd count throws on the missing
        // value.
        for (int i = 0; i < config.length; i += 2) frame.put((String) config[i], config[i + 1]);
        engine.send(WV, "WebView_Open", "url", url, "config", frame);
        // Assumes that the page fragment is the only fragment in the main activity.
        return (CISWebViewFragment) main().getFragmentManager().getFragments().get(0);
    }

    private static WebView web(CISWebViewFragment fragment) {
        return fragment.getView().findViewById(R.id.webview);
    }

    private ActivityController<CISWebViewActivity> openActivity() {
        // Activity mode only starts an intent, so the test builds CISWebViewActivity from that
        // same intent to run its lifecycle.
        engine.send(WV, "WebView_Open", "url", URL, "config", Map.of("isFragment", false));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CISWebViewActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CISWebViewActivity.class, next).setup();
    }

    @Test
    public void supplyCallsInitAndAnswerIdSupportAndScreenSize() {
        engine.start();
        // Init and GetSDKId under the Supply category must answer with the same sdk id.
        int supply = Defines.ProtocolCategory.Supply.getValue();
        engine.send(WV, "SDKInit_Supply", "category", supply);
        JsonObject init = engine.last("SDKInitResult").getAsJsonObject("Properties");
        assertEquals("WebViewSupplementarySDKInfo", init.get("sdkId").getAsString());
        assertTrue(init.get("success").getAsBoolean());
        assertEquals("WebViewSupplementarySDKInfo", engine.call(WV, "GetSDKId", "category", supply).get("id").getAsString());
        assertTrue(engine.call(WV, "WebView_IsSupported").get("supported").getAsBoolean());
        // The reported size must match the display's real size, which includes system decorations,
        // not the app window size.
        Point real = new Point();
        main().getWindowManager().getDefaultDisplay().getRealSize(real);
        JsonObject size = engine.call(WV, "WebView_GetScreenSize");
        assertEquals(real.x, size.get("width").getAsInt());
        assertEquals(real.y, size.get("height").getAsInt());
    }

    @Test
    public void openInActivityModeLoadsTheUrlUnderItsToolbarAndOtherLinksGoToTheSystem() {
        engine.start();
        // A url whose scheme is not web is not loaded into a page: it goes out as an intent with
        // that data, which in this app lands on CISEntryActivity.
        engine.send(WV, "WebView_Open", "url", "cisjiangnan://events");
        Intent other = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("cisjiangnan://events", other.getDataString());
        assertEquals(CISEntryActivity.class.getName(), other.getComponent().getClassName());

        ActivityController<CISWebViewActivity> first = openActivity();
        CISWebViewActivity page = first.get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertNotNull(page.getSupportActionBar());
        TextView title = page.findViewById(R.id.toolbar_title);
        // The toolbar title shows the url until the page reports its own title.
        assertEquals(URL, title.getText().toString());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Spring events");
        assertEquals("Spring events", title.getText().toString());

        // Another page while this one is open: it replaces this one, and the game can close it.
        String next = "https://h5.example.com/shop/index.html";
        engine.send(WV, "WebView_Open", "url", next, "config", Map.of("isFragment", false));
        assertTrue(page.isFinishing());
        ActivityController<CISWebViewActivity> second = Robolectric.buildActivity(CISWebViewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        assertEquals(next, shadowOf((WebView) second.get().findViewById(R.id.webview)).getLastLoadedUrl());
        // The replaced activity is run to its end before WebView_Close, and the close is still
        // expected to reach the second page.
        first.pause().stop().destroy();
        engine.send(WV, "WebView_Close");
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void activityBackStepsBackThenClosesUnlessKeptOpen() {
        engine.start();
        ActivityController<CISWebViewActivity> page = openActivity();
        WebView web = page.get().findViewById(R.id.webview);
        // While the page has history, back must step back instead of closing.
        shadowOf(web).setCanGoBack(true);
        page.get().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        // With KeepOpen set to True, back with no history leaves the activity open; GetSDKConfig
        // echoes the value and the protocol.
        engine.send(WV, "SetSDKConfig", "config", Map.of("KeepOpen", "True"));
        JsonObject kept = engine.call(WV, "GetSDKConfig", "key", "KeepOpen");
        assertEquals("True", kept.get("value").getAsString());
        assertEquals(WV, kept.get("protocol").getAsString());
        page.get().onBackPressed();
        assertFalse(page.get().isFinishing());

        // An empty value removes the key, so GetSDKConfig has no value and back closes the page
        // again.
        engine.send(WV, "SetSDKConfig", "config", Map.of("KeepOpen", ""));
        assertFalse(engine.call(WV, "GetSDKConfig", "key", "KeepOpen").has("value"));
        page.get().onBackPressed();
        assertTrue(page.get().isFinishing());
        // WebView_OnClose is expected only once the activity is destroyed, not when it starts
        // finishing.
        assertNull(engine.last("WebView_OnClose"));
        page.pause().stop().destroy();
        assertNotNull(engine.last("WebView_OnClose"));

        // OnWebQuit with true is expected to show an alert with the webview_error text.
        CISWebView.Instance.OnWebQuit(true);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.webview_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void fragmentModeOpensInTheGameFrameHidesShowsStepsBackAndCloses() {
        engine.start();
        CISWebViewFragment fragment = openFragment(URL);
        View frame = (View) fragment.getView().getParent();
        // Frame position and size must match the requested 32, 47, 256 and 376 exactly.
        assertEquals(32f, frame.getX(), 0);
        assertEquals(47f, frame.getY(), 0);
        assertEquals(256, frame.getLayoutParams().width);
        assertEquals(376, frame.getLayoutParams().height);
        WebView web = web(fragment);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.close_button).getVisibility());

        // Hiding also removes the CIS interface from the page.
        engine.send(WV, "WebView_Hide");
        assertTrue(fragment.isHidden());
        assertNull(shadowOf(web).getJavascriptInterface("CIS"));
        String next = "https://h5.example.com/shop/index.html";
        // WebView_Show reuses the hidden fragment: it loads the new url, takes the new frame and
        // puts the interface back.
        engine.send(WV, "WebView_Show", "url", next, "config", Map.of("isFragment", true, "x", 0, "y", 0, "width", 320, "height", 470));
        assertFalse(fragment.isHidden());
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
        assertEquals(320, frame.getLayoutParams().width);
        WebAppInterface cis = (WebAppInterface) shadowOf(web).getJavascriptInterface("CIS");
        assertNotNull(cis);
        // The interface call is posted, so Engine.idle must run before the WebView_JSCall check.
        cis.WebViewCall("{\"act\":\"after-show\"}");
        Engine.idle();
        assertEquals("{\"act\":\"after-show\"}", engine.last("WebView_JSCall").getAsJsonObject("Properties").get("callback").getAsString());

        shadowOf(web).setCanGoBack(true);
        // Back on the game activity reaches the fragment's page and steps it back once.
        main().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Close removes the fragment and reports WebView_OnClose.
        engine.send(WV, "WebView_Close");
        assertTrue(main().getFragmentManager().getFragments().isEmpty());
        assertNotNull(engine.last("WebView_OnClose"));
    }

    @Test
    public void fileChooserAnswersThePageThroughTheGameActivity() {
        engine.start();
        WebView web = web(openFragment(URL));
        // A one-slot array lets the lambda store the uris it is given.
        Uri[][] picked = {null};
        // true means the module took the request; it starts a pick activity for a result from the
        // main activity.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null));
        Intent request = shadowOf(main()).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/7");
        shadowOf(main()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, picked[0][0]);

        // A cancelled pick must still answer the callback, with null; picked starts as an empty
        // array, so a null shows that the answer really came.
        picked[0] = new Uri[0];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        shadowOf(main()).receiveResult(shadowOf(main()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test
    public void javascriptGoesBothWays() {
        engine.start();
        WebView web = web(openFragment(URL));
        // The params string is JSON-quoted into a single CISCallJS argument: its double quotes are
        // escaped and the single quote stays as it is.
        engine.send(WV, "WebView_CallJS", "params", "{\"gift\":\"Li's\"}");
        assertEquals("CISCallJS(\"{\\\"gift\\\":\\\"Li's\\\"}\")", shadowOf(web).getLastEvaluatedJavascript());
        // The script's result is forwarded, still JSON-quoted, as the callback of a WebView_JSCall
        // message.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"done\"");
        assertEquals("\"done\"", engine.last("WebView_JSCall").getAsJsonObject("Properties").get("callback").getAsString());

        ((WebAppInterface) shadowOf(web).getJavascriptInterface("CIS")).WebViewCall("{\"buy\":3}");
        Engine.idle();
        assertEquals("{\"buy\":3}", engine.last("WebView_JSCall").getAsJsonObject("Properties").get("callback").getAsString());
    }

    @Test
    public void contextJsonOfTheOpenReachesThePageAsItLoads() {
        engine.start();
        // showLoading keeps the page invisible behind a progress bar until it finishes;
        // contextJson holds both a single quote and escaped double quotes.
        CISWebViewFragment fragment = openFragment(URL, "showLoading", true, "contextJson", "{\"user\":\"Li's \\\"Inn\\\"\"}");
        WebView web = web(fragment);
        assertEquals(View.INVISIBLE, web.getVisibility());
        // On page finish the context is set as a single-quoted JS string: the single quote gets a
        // backslash and each backslash is doubled, so the page reads back the same JSON text.
        shadowOf(web).getWebViewClient().onPageFinished(web, URL);
        assertTrue(scripts(web).contains("window.CISContextJSON='{\"user\":\"Li\\'s \\\\\"Inn\\\\\"\"}'"));
        // After loading, the page is shown and the progress bar is hidden.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void localSourcesComeFromAssetsThenCacheThenStorage() throws IOException {
        engine.start();
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(app.getExternalFilesDir(null), "cis_web_src");
        // index.html also exists in storage, and the bytes cache holds another copy; ui.css is
        // cached by WebView_CacheSrc and then changed on disk. none.js does not exist, app.js
        // exists only in the bytes cache, and logo.png exists under both common and game.
        put(root, "game/index.html", "storage");
        put(root, "game/ui.css", "css");
        put(root, "common/logo.png", "common");
        put(root, "game/logo.png", "game");
        engine.send(WV, "WebView_CacheSrc", "params", List.of("game/ui.css", "game/none.js"));
        put(root, "game/ui.css", "css changed");
        engine.send(WV, "WebView_CacheBytes", "params", Map.of("game/app.js", base64("bytes"), "game/index.html", base64("cached")));

        WebView web = web(openFragment(URL));
        // Expected sources: assets win for index.html, the cached ui.css wins over the changed
        // file, app.js comes from WebView_CacheBytes, and game/logo.png is served from the common
        // copy.
        assertServed(web, "game/index.html", "text/html", "assets");
        assertServed(web, "game/ui.css", "text/css", "css");
        assertServed(web, "game/app.js", "application/javascript", "bytes");
        assertServed(web, "game/logo.png", "image/png", "common");
        // After the release, ui.css is read again from storage and shows the changed text.
        engine.send(WV, "WebView_ReleaseCacheSrc");
        assertServed(web, "game/ui.css", "text/css", "css changed");
    }

    private static void put(File root, String name, String text) throws IOException {
        // Writes the text as UTF-8, creating parent folders as needed.
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String base64(String text) {
        // DEFAULT encoding ends with a line break, and the module must still decode it to the same
        // bytes.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    private static void assertServed(WebView web, String path, String mime, String text) throws IOException {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse("cis://cdn.example.com/" + path) : null);
        // The MIME type must follow the file extension, and the body must be the expected text.
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
        assertEquals(mime, response.getMimeType());
        assertEquals(text, new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void rotationRescalesTheFrameFromItsRatios() {
        engine.start();
        CISWebViewFragment fragment = openFragment(URL);
        // Landscape qualifiers plus both configuration callbacks play a rotation to the app and to
        // the engine's main activity.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        RuntimeEnvironment.getApplication().onConfigurationChanged(land);
        engine.engine.main.configurationChange(land);
        Engine.idle();
        View frame = (View) fragment.getView().getParent();
        // The frame is rebuilt from its ratios on the swapped 470x320 screen: x is 0.1*470 = 47, y
        // is 0.1*320 = 32, width is 0.8*470 = 376 and height is 0.8*320 = 256.
        assertEquals(47f, frame.getX(), 0.01);
        assertEquals(32f, frame.getY(), 0.01);
        assertEquals(376, frame.getLayoutParams().width);
        assertEquals(256, frame.getLayoutParams().height);
        // The page is told of the change by a CISScreenStatus script.
        assertTrue(scripts(web(fragment)).contains("CISScreenStatus(2)"));
    }

    @Test
    @CISTestRunner.AppConfig("{\"config\":{},\"sdk\":[{\"package\":\"com.gallaria.webview.CISWebView\",\"instancing\":true,\"data\":{}},"
            + "{\"package\":\"com.gallaria.image.CISImage\",\"instancing\":true,\"data\":{}}]}")
    public void aPageImageIsSavedToTheGalleryThroughTheImageModule() {
        engine.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Captures the output stream of the first gallery insert, which is expected to get id 1.
        media.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

        // The data url is decoded and saved through the image module, and the bytes must reach the
        // gallery unchanged.
        CISWebView.Instance.TrySaveImage("data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP));
        Engine.idle();
        assertArrayEquals(jpeg, gallery.toByteArray());
        // The insert puts the file under Pictures with the MIME type taken from the data url.
        ContentValues values = media.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(app.getString(R.string.save_image_succeeded), ShadowToast.getTextOfLatestToast());

        // A missing file must fail with a toast and add no gallery row, and no Image_SaveImageRet
        // may reach the engine.
        CISWebView.Instance.ProtocolCallSaveImage(new File(app.getExternalCacheDir(), "gone.jpg").getPath());
        Engine.idle();
        assertEquals(app.getString(R.string.save_image_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, media.getInsertStatements().size());
        assertNull("the web view keeps the answer", engine.last("Image_SaveImageRet"));
    }
}
