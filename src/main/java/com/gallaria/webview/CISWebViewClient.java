/*
 * Keeps every navigation inside the WebView, injects two string globals (window.CISContextJSON and
 * window.CISStatusBtnPos) into pages, and answers requests whose URL starts with "cis" from local
 * sources. For such a request the lookup order is: bundled assets named in WebViewAssets, the
 * in-memory WebViewCache, files under cis_web_src in external storage (the common folder first),
 * and finally an https fetch of the same authority, path, query and fragment. Anything else, or
 * any lookup that fails, falls through to the default WebView handling. All shared data comes from
 * CISWebView.Instance.
 */
package com.gallaria.webview;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallaria.cisframework.CISApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CISWebViewClient extends WebViewClient {

    /**
     * Lets the owning screen react after a page finishes, once both globals have been injected.
     */
    public interface WebviewLifeHandler {
        public void onPageFinished(WebView view, String url);
    }
    private WebviewLifeHandler handler;

    /**
     * The handler must not be null, because onPageFinished calls it without a check.
     */
    public CISWebViewClient(WebviewLifeHandler handler) {
        this.handler = handler;
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 大概意思是当button或者a标签onclick后，由WebView加载
        view.loadUrl(url);
        // Loading the URL here and returning true keeps every link inside this WebView rather than
        // handing it to another app.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A finished page starts with a fresh window object, so both globals are injected again
        // here for each new document.
        String cisJsData = setCISJson(view, Uri.parse(url));
        CISApplication.LogD("CISWebView","onPageFinished url:" + url + " cisJsData:" + cisJsData);
        SetStatusBtnPos(view);
        handler.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        CISApplication.LogD("CISWebView","onReceivedError url:" + request.getUrl() + " error:" + error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        CISApplication.LogD("CISWebView","onReceivedHttpError url:" + request.getUrl() + " error:" + errorResponse);
    }

    /**
     * This overload injects into the current page before navigating, then returns the default
     * result so the WebView loads the request itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String cisJsData = setCISJson(view, request.getUrl());
        CISApplication.LogD("CISWebView","shouldOverrideUrlLoading url:" + request.getUrl() + " cisJsData:" + cisJsData);
        SetStatusBtnPos(view);
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (CISWebView.Instance.IsAnyWebviewOpen() && request.getUrl().toString().startsWith("cis")) {
            CISApplication.LogD("CISWebView", "start process url:" + request.getUrl());
            List<String> segs = request.getUrl().getPathSegments();
            if (segs !=null && segs.size() != 0) {
                String filename = segs.get(segs.size() - 1);
                String folder = segs.get(0);
                int index = filename.lastIndexOf(".");
                // A filename without a dot has no extension to pick a MIME type from, so the
                // request is left to the default handling.
                if (index < 0) {
                    return super.shouldInterceptRequest(view, request);
                }
                String ext = filename.substring(index);
                if (!folder.isEmpty()) {
                    CISApplication.LogD("CISWebView", "load src filename: cis_web_src/" + folder + "/" + filename);
                    InputStream inputStream = getInputStream(folder, filename);
                    if (inputStream != null) {
                        Map<String, String> headers = new HashMap<>();
                        // The wildcard CORS header lets scripts from any origin read these locally
                        // served files.
                        headers.put("Access-Control-Allow-Origin", "*");
                        return new WebResourceResponse(getMimeType(ext), "utf-8", 200, "ok", headers, inputStream);
                    } else {
                        // not found locally: fetch the same path over https
                        Uri.Builder uriBuilder = new Uri.Builder();
                        uriBuilder.scheme("https");
                        uriBuilder.encodedAuthority(request.getUrl().getEncodedAuthority());
                        uriBuilder.encodedPath(request.getUrl().getEncodedPath());
                        uriBuilder.encodedQuery(request.getUrl().getEncodedQuery());
                        uriBuilder.encodedFragment(request.getUrl().getEncodedFragment());
                        Uri uri = uriBuilder.build();

                        CISApplication.LogD("CISWebView", "load file remote:" + uri);

                        HttpURLConnection connection = null;
                        try {
                            URL url = new URL(uri.toString());
                            connection = (HttpURLConnection) url.openConnection();
                            // Only the method is carried over; the request's headers and body are
                            // not sent.
                            connection.setRequestMethod(request.getMethod());
                            connection.connect();

                            // Only a 200 response is served; the connection stays open so the
                            // WebView can read the stream, while other status codes disconnect and
                            // fall through.
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                return new WebResourceResponse(
                                        getMimeType(ext),
                                        null,
                                        connection.getInputStream()
                                );
                            }
                            connection.disconnect();
                        } catch (IOException e) {
                            // Network errors and malformed URLs both end here and fall back to the
                            // default handling.
                            if (connection != null) connection.disconnect();
                            return super.shouldInterceptRequest(view, request);
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Assets are looked up by bare filename under cis_web_src, ignoring the folder, while the
     * cache is keyed by "folder/file"; the method returns null when nothing matches or when
     * opening throws, for example when a listed asset is absent.
     */
    private InputStream getInputStream( String folder, String file) {
        InputStream inputStream = null;
        try {
            CISApplication.Log("CISWebView", "getInputStream url:" + folder + "/" + file);
            if (CISWebView.Instance.WebViewAssets.contains(file)) {
                CISApplication.LogD("CISWebView", "load file assets:" + file);
                inputStream = CISApplication.getApplication().getAssets().open("cis_web_src/" + file);
            } else {
                String filePath = folder + "/" + file;
                if (CISWebView.Instance.WebViewCache.containsKey(filePath)){
                    CISApplication.LogD("CISWebView", "load file cache:" + filePath);
                    byte[] data = CISWebView.Instance.WebViewCache.get(filePath);
                    return new ByteArrayInputStream(data);
                }else {
                    inputStream = getInputStreamFromStorage(folder, file);
                }

            }
        } catch (IOException e) {
        }
        return inputStream;
    }

    private InputStream getInputStreamFromStorage(String folder, String file) throws IOException {
        // 如果 common 里面没有文件才去读源目录中的文件
        String commonFilePath = "common" + "/" + file;
        // Only files that stay inside cis_web_src once "." and ".." in the decoded path are resolved are read.
        String root = new File(CISApplication.getApplication().getExternalFilesDir(null), "cis_web_src").getCanonicalPath() + File.separator;
        // The common folder is tried first, so a shared copy of a file wins over the same name in
        // the request's own folder.
        File commonF = new File(CISApplication.getApplication().getExternalFilesDir(null) + "/cis_web_src/" + commonFilePath);
        // The root ends with a separator, so a sibling directory such as "cis_web_src_old" fails
        // the prefix test.
        if (commonF.exists() && commonF.getCanonicalPath().startsWith(root)) {
            CISApplication.LogD("CISWebView", "load file storage common:" + commonF.getPath());
            // Files.newInputStream needs API 26; older devices use FileInputStream for the same
            // file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Files.newInputStream(commonF.toPath());
            } else {
                return new FileInputStream(commonF);
            }
        }

        String filePath = folder + "/" + file;
        File f = new File(CISApplication.getApplication().getExternalFilesDir(null) + "/cis_web_src/" + filePath);
        if (f.exists() && f.getCanonicalPath().startsWith(root)) {
            CISApplication.LogD("CISWebView", "load file storage:" + f.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Files.newInputStream(f.toPath());
            } else {
                return new FileInputStream(f);
            }
        }
        // Null here sends the caller on to the remote https fetch.
        return null;
    }

    /**
     * The extension includes its leading dot and is matched by case, so ".PNG" and a bare "." both
     * map to text/plain.
     */
    private String getMimeType(String ext) {
        String mime;
        if (ext.isEmpty()) mime = "";
        else switch (ext) {
            case ".html":
                mime = "text/html";
                break;
            case ".js":
                mime = "application/javascript";
                break;
            case ".css":
                mime = "text/css";
                break;
            case ".jpg":
                mime = "image/jpeg";
                break;
            case ".png":
                mime = "image/png";
                break;
            case ".gif":
                mime = "image/gif";
                break;
            case ".wav":
                mime = "audio/wav";
                break;
            case ".svg":
                mime = "image/svg+xml";
                break;
            case ".eot":
                mime = "application/vnd.ms-fontobject";
                break;
            case ".ttf":
                mime = "application/x-font-ttf";
                break;
            case ".otf":
                mime = "application/x-font-opentype";
                break;
            case ".woff":
                mime = "application/font-woff";
                break;
            case ".woff2":
                mime = "application/font-woff2";
                break;
            case ".mp4":
                mime = "video/mp4";
                break;
            default:
                mime = "text/plain";
                break;
        }
        return mime;
    }

    private String setCISJson(WebView view, Uri uri) {
        String url_str = uri.getScheme() + "://" + uri.getHost() + uri.getPath();
        String cisJsData = CISWebView.Instance.GetCISContentJson(url_str);
        if(cisJsData == null || cisJsData.isEmpty())
            return "";

        // Backslashes are doubled before quotes are escaped so the backslashes added for quotes
        // are not doubled again: it's\x becomes it\'s\\x inside the single-quoted literal.
        String escaped = cisJsData.replace("\\", "\\\\").replace("\'", "\\\'");
        String cisJs =  "window.CISContextJSON=\'" + escaped + "\'";
        view.evaluateJavascript(cisJs, null);
        // The escaped text is returned only for the caller's log, or "" when no JSON is registered
        // for the page.
        return escaped;
    }
    /**
     * Publishes CISWebView's status button position as a string global, on the same page events as
     * the context JSON.
     */
    private void SetStatusBtnPos(WebView view) {
        String pos =  CISWebView.Instance.GetStatusBtnPos();
        String js =  "window.CISStatusBtnPos=\'" + pos + "\'";
        view.evaluateJavascript(js, null);
    }

}
