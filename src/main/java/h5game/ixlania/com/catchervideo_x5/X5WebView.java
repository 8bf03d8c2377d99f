/*
 * A configured X5 WebView that hosts the game page and keeps every navigation inside itself. It
 * serves two kinds of request locally: image files under the cache's uploadpic directory,
 * addressed by the LOCAL_FILE_RESHEADER prefix, and app assets for URLs containing "resdir/". Both
 * are sent with a wildcard CORS header. A failed load of the home page offers retry or exit, and
 * every JavaScript alert becomes a non-cancelable dialog that ends the activity.
 */
package h5game.ixlania.com.catchervideo_x5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Map;

public class X5WebView extends WebView {

    /**
     * Attached to every intercepted response. The wildcard Access-Control-Allow-Origin lets page
     * scripts read these local images across origins.
     */
    private Map<String, String> responseHeaders;
    private final Activity context;
    /**
     * Root for local images; intercepted LOCAL_FILE_RESHEADER URLs resolve against it.
     */
    private final String uploadpicPath;
    @SuppressLint("SetJavaScriptEnabled")
    public X5WebView(Activity context, String cacheStr,String databaseStr,String geoStr) {
        super(context);
        this.context = context;
        uploadpicPath = context.getExternalCacheDir().getAbsolutePath() + "/uploadpic/";
        WebSettings webSetting = this.getSettings();
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        // The app cache is unbounded, and the three storage paths come from the caller.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setAppCachePath(cacheStr);
        webSetting.setDatabasePath(databaseStr);
        webSetting.setGeolocationDatabasePath(geoStr);
        this.setWebViewClient(client);
        this.setWebChromeClient(webChromeClient);
        // Transparent, so the activity's views behind the page show through.
        this.setBackgroundColor(Color.TRANSPARENT);
        responseHeaders = new HashMap<>();
        responseHeaders.put("Access-Control-Allow-Origin", "*");
    }

    private boolean isInUploadDir(File file) throws IOException {
        // Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
        // check. The trailing separator keeps a sibling such as "uploadpic2" from matching.
        String base = new File(uploadpicPath).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
    //web页面控制类，接收各种事件的函数实现可以覆盖此类方法
    private WebViewClient client = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return shouldInterceptRequest(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request, Bundle bundle) {
            return shouldInterceptRequest(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = null;
            if (url.startsWith(Constacts.LOCAL_FILE_RESHEADER)) {
                // replace removes every occurrence of the prefix, not only the leading one.
                String filePath = uploadpicPath + url.replace(Constacts.LOCAL_FILE_RESHEADER, "");
                try {
                    File file = new File(filePath);
                    // Missing files, and paths resolving outside uploadpic, fall through to super.
                    if (isInUploadDir(file) && file.exists()) {
                        // The file is streamed through a pipe: Utils.loadFileSteamAysn receives
                        // the write end, and the WebView reads from pipeIn.
                        PipedOutputStream pipeOut = new PipedOutputStream();
                        PipedInputStream pipeIn = new PipedInputStream(pipeOut);
                        Utils.loadFileSteamAysn(filePath, pipeOut);
                        response = new WebResourceResponse("image/jpeg", "UTF-8", pipeIn);
                        response.setResponseHeaders(responseHeaders);
                        return response;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (url.indexOf("resdir/") > 0) {
                // Keeps the text after the first "resdir/" and cuts it at the first "?", dropping
                // the query.
                String path = url.split("resdir/", 2)[1].split("[?]")[0];
                try {
                    InputStream in = context.getAssets().open(path);
                    if (in != null) {
                        response = new WebResourceResponse("image/jpeg", "UTF-8", in);
                        response.setResponseHeaders(responseHeaders);
                        return response;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Also reached when opening a file or asset fails with IOException.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(final WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            String url = webResourceRequest.getUrl().toString();
            // Only a failure of exactly the home page URL shows a dialog; other errors get only
            // the default handling.
            if (url.equals(Constacts.HOME_PAGE)) {
                AlertDialog.Builder normalDialog =
                        new AlertDialog.Builder(context);
                normalDialog.setIcon(R.mipmap.ic_launcher);
                normalDialog.setTitle("网络错误");
                normalDialog.setMessage("页面加载失败，请确保您的网络通畅");
                // Exit finishes the activity, and retry reloads the same view.
                normalDialog.setPositiveButton("退出",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                context.finish();
                            }
                        });
                normalDialog.setNegativeButton("重试",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                webView.reload();
                            }
                        });
                normalDialog.create().show();
            }
        }
    };

    //web的浏览器的控制类，接受js实现的函数或者html的set函数，有alert，选择文件等
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle("提示");
            b.setMessage(message);
            b.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.finish();
                }
            });
            b.setCancelable(false);
            b.create().show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    };
}
