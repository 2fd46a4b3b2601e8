/*
 * loadImage sends a URL through downloadImage and sets the decoded bitmap on the view.
 * downloadImage answers from a file in the cache dir when one exists. Otherwise it has
 * BGHttp.download write that file and passes the result on. cacheFile maps each URL to one fixed
 * file, so the second load of a URL skips the network.
 */
package com.bg.sdk.common.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.http.BGHttp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Images fetched by URL and kept in the cache dir.
 */
public class BGImageHelper {

    public static void loadImage(String url, final ImageView imageView) {
        if (url == null || url.length() == 0 || imageView == null) {
            return;
        }
        downloadImage(url, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> result, String code) {
                // Only code "200" counts as success. Other codes are logged and the view is left
                // unchanged.
                if (!"200".equals(code)) {
                    BGLog.e("图片加载失败：" + url);
                    return;
                }
                // decodeFile returns null for a file it cannot decode, and the view is then left
                // as it was.
                final Bitmap bitmap = BitmapFactory.decodeFile((String) result.get("file_path"));
                if (bitmap == null) {
                    return;
                }
                // The callback may arrive off the main thread, or on the caller's thread for a
                // cache hit, so the view is updated through the main handler.
                BGSession.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * 下载图片到缓存目录，已缓存时直接回调
     */
    public static void downloadImage(String url, final BGSDKListener listener) {
        final File file = cacheFile(url);
        // A zero-length file does not count as cached, so it is downloaded again.
        if (file.exists() && file.length() > 0) {
            if (listener != null) {
                Map<String, Object> result = new HashMap<>();
                result.put("file_path", file.getAbsolutePath());
                // A cache hit calls the listener at once, on the caller's thread, with the same
                // "file_path" key a download result is read by.
                listener.onFinish(result, "200");
            }
            return;
        }
        BGHttp.download(url, file.getAbsolutePath(), new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> result, String code) {
                if (!"200".equals(code)) {
                    // A failed download's file is deleted, so the next call retries instead of
                    // finding a broken cache entry.
                    file.delete();
                }
                if (listener != null) {
                    listener.onFinish(result, code);
                }
            }
        });
    }

    private static File cacheFile(String url) {
        File dir = new File(BGSession.getApplicationContext().getCacheDir(), "bg_images");
        // The file name comes from BGHttp.stringToMD5 of the URL, so equal URLs share one file
        // under bg_images.
        return new File(dir, BGHttp.stringToMD5(url));
    }
}
