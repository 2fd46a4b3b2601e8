/*
 * Configures WebViews for the SDK's pages and reports each page load as a success or a failure.
 * setUpWebConfig installs a JavaScript bridge and enables scripts, DOM storage and cookies. It
 * then attaches either the caller's WebViewClient or a default one. The default client starts a
 * five-second timer per URL in onPageStarted; onPageFinished, a reported error or the timer firing
 * all end in loadViewResult. loadViewResult cancels the timer and posts the result to BGWebview
 * and, on failure, to the tips manager's web listener. The default client also hands tel: and
 * weixin: links to other apps and serves images from the app cache directory for requests marked
 * with IMG_KEY.
 */
package com.bg.sdk.common.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.BGTipsManager;
import com.bg.sdk.common.ui.BGWebview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class BGWebHelper {

    /**
     * Marker in request URLs: shouldInterceptRequest URL-decodes the text left after removing it
     * and reads that text as a local file path.
     */
    public static final String IMG_KEY = "http://androidimg";
    /**
     * Milliseconds (5 seconds) a page may take after onPageStarted before it is reported as
     * failed.
     */
    private final static long timeout = 5 * 1000;

    /**
     * Pending timeout tasks keyed by URL, shared by every WebView that uses the default client; a
     * URL started twice keeps only its newest task.
     */
    private static HashMap<String, Runnable> timerMap = new HashMap<>();

    public static void setUpWebConfig(WebView webView) {
        setUpWebConfig(webView, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void setUpWebConfig(final WebView webView, WebViewClient webClient) {
        webView.setLongClickable(true);
        // Returning true consumes the long press, so the WebView's own long-press handling such as
        // text selection does not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                return true;
            }

        });
        // Exposes BGJsInterface to page scripts under the name BiguoSDK; scripts can only reach it
        // because JavaScript is enabled below.
        webView.addJavascriptInterface(new BGJsInterface(webView), "BiguoSDK");
        WebSettings webSettings = webView.getSettings();

        webSettings.setAppCacheEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadsImagesAutomatically(true);
        // File access stays on, but pages loaded from file URLs may not reach other origins or
        // other files.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The setting exists only from API 21; it lets an HTTPS page load some HTTP
            // subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // A caller-supplied client replaces all the handling below, including the timeouts and
        // result reporting.
        if (webClient != null) {
            webView.setWebViewClient(webClient);
        } else {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    BGLog.e("onPageStarted");
                    // Cancels an earlier timer for the same URL so that it cannot report failure
                    // during the new load.
                    if (timerMap.get(url) != null) {
                        removeTimer(url);
                    }
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            BGLog.e("webview loading url fail.");
                            loadViewResult(url, false);
                        }
                    };
                    // If neither onPageFinished nor a reported error arrives within the timeout,
                    // the task reports failure, and loadViewResult removes it from the map.
                    BGSession.getMainHandler().postDelayed(task, timeout);
                    timerMap.put(url, task);
                    BGLog.e("开启定时器, url:" + url + ", 当前定时器总数:" + timerMap.keySet().size());
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    BGLog.e("onPageFinished");
                    // Cancels this URL's timer and reports success; the timer is found only if the
                    // URL equals the one seen in onPageStarted.
                    loadViewResult(url, true);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    BGLog.d("shouldOverrideUrlLoading = " + url);
                    // Returning true stops the WebView from loading these schemes itself and hands
                    // them to another app. If no app handles weixin:, the exception becomes a
                    // toast.
                    if (url.startsWith("tel:")) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else if (url.startsWith("weixin:")) {
                        try {
                            webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(webView.getContext(), "请先安装微信", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return true;
                        }
                    }
                    return false;
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Below API 21 the system does not call this overload; the check keeps the
                    // request accessors behind the API level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        BGLog.d("shouldOverrideUrlLoading = " + request.getUrl().toString());
                        String url = request.getUrl().toString();
                        if (url.startsWith("tel:")) {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        } else if (url.startsWith("weixin:")) {
                            try {
                                webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                return true;
                            } catch (Exception e) {
                                Toast.makeText(webView.getContext(), "请先安装微信", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                return true;
                            }
                        }
                    }
                    return false;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    BGLog.e("onReceivedSslError:" + error.toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    }
                    // Cancelling stops the load on any certificate error; the mixed-content
                    // setting above does not make it go on.
                    handler.cancel();
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    String url = "";
                    // Below API 21 url stays empty, so no local image is served.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        url = request.getUrl().toString();
                    }
                    //对本地图片的处理，读取不到图片时交给默认处理。
                    if (url.contains(IMG_KEY)) {
                        String filePath = url.replace(IMG_KEY, "");
                        try {
                            // Turns escapes such as %20 back into path characters; if decoding
                            // fails, the raw text is used.
                            filePath = URLDecoder.decode(filePath, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        BGLog.d("本地图片路径：" + filePath.trim());
                        File imageFile = new File(filePath.trim());
                        // Serves the file only if its canonical path lies inside the cache
                        // directory and it decodes as a bitmap; otherwise the request falls
                        // through to normal loading.
                        if (isInCacheDir(imageFile) && isImageFile(imageFile)) {
                            try {
                                FileInputStream stream = new FileInputStream(imageFile);
                                // The WebView reads the image from this stream, and the MIME type
                                // is image/jpg whatever the file's format.
                                return new WebResourceResponse("image/jpg", "UTF-8", stream);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    BGLog.e("获取到webview网页异常：" + error.toString() + ", " + request.toString());
                    // Only main-frame failures are reported; errors on subresources are just
                    // logged.
                    if (request.isForMainFrame()) {
                        // Uses the view's current URL, which must equal the URL from onPageStarted
                        // for that timer to be removed.
                        loadViewResult(view.getUrl(), false);
                    }
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    BGLog.e("获取到webview网页异常：" + errorCode + ", " + description + ", " + failingUrl);
                    // Pre-API-23 callback; it reports failure for every error, with no main-frame
                    // check.
                    loadViewResult(view.getUrl(), false);
                }
            });
        }
    }

    private static boolean isImageFile(File file) {
        if (!file.isFile()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header dimensions without allocating pixels; a file that cannot be
        // decoded leaves outWidth and outHeight non-positive, so it is rejected.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    private static boolean isInCacheDir(File file) {
        try {
            // Canonical paths resolve ".." and symbolic links first. The added separator makes a
            // sibling directory such as cache2 fail the prefix test.
            String cacheDir = BGSession.getApplicationContext().getCacheDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(cacheDir);
        } catch (IOException e) {
            return false;
        }
    }

    private static void removeTimer(String url) {
        Runnable task = timerMap.get(url);
        // An unknown URL is a no-op, so removing the timer twice for one load does no harm.
        if (task != null) {
            BGSession.getMainHandler().removeCallbacks(task);
            timerMap.remove(url);
            BGLog.e("移除定时器, url:" + url + ", 当前定时器总数:" + timerMap.keySet().size());
        }
    }

    private static void loadViewResult(final String url, final boolean result) {
        // Removes the timer at once and then posts delivery to the main handler, so listeners
        // always run there, even when the call comes from the timeout task.
        removeTimer(url);
        BGSession.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                //将result传给webview，进行具体现象的处理
                BGWebview.getInstance().InvokeListener(url, result);
                //加载失败的处理
                if (!result && BGTipsManager.getInstance().mBGWebListener != null) {
                    BGTipsManager.getInstance().mBGWebListener.onFinishWebLoad(false);
                }
            }
        });
    }
}
