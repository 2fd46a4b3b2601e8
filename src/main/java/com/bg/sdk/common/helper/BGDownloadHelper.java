/*
 * The constructor picks the target file, posts a start message and queues download() on the
 * ThreadPoolManager pool, so the work begins without any further call. download() streams the
 * response into a .tmp file beside the target and reports progress. On success it renames that
 * file to the target and posts the path. Every listener call goes through notifyProgress or
 * notifyFinish, which post to BGSession's main handler. The instance holds only the URL, the
 * target file and the listener, all fixed at construction.
 */
package com.bg.sdk.common.helper;

import android.app.Activity;
import android.net.Uri;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.sysavan.http.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file (an APK) as soon as it is created; progress and finish are told on the main
 * thread.
 */
public class BGDownloadHelper {
    public static final int CODE_FINISH = 1;
    public static final int CODE_FAIL = 2;
    public static final int CODE_START = 3;
    public static final int CODE_ERROR_MSG = 4;

    private final String url;
    private final File file;
    private final DownloadListener listener;

    public BGDownloadHelper(Activity activity, String url, DownloadListener listener) {
        this.url = url;
        this.listener = listener;
        // getExternalFilesDir returns null when external storage is unavailable, so the app's
        // internal files dir is used instead.
        File dir = activity.getExternalFilesDir(null);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        // Only the path's last segment is used, without the query; a path ending in /game.apk
        // gives game.apk. A URL with no path falls back to download.apk.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "download.apk";
        }
        this.file = new File(dir, name);
        // The start message is posted before the task is queued, so the listener sees code 3
        // before any progress.
        notifyFinish("正在连接...", CODE_START);
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }

    private void download() {
        HttpURLConnection conn = null;
        // Bytes go to a .tmp file first, so a partial download never sits under the final name.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            // getContentLength is -1 when the server sends no length; progress is then reported
            // only once, after the loop.
            int total = conn.getContentLength();
            int current = 0;
            int lastPercent = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    current += len;
                    // The product is computed in long because current * 100 overflows int past
                    // about 21 MB. For example, 4 MB read of 8 MB gives 50. Posting only when the
                    // percent changes limits the listener to about 101 calls.
                    int percent = total > 0 ? (int) (current * 100L / total) : -1;
                    if (total > 0 && percent != lastPercent) {
                        lastPercent = percent;
                        notifyProgress(current, total);
                    }
                }
            }
            if (total <= 0) {
                // With an unknown length, one final report uses the bytes read as both current and
                // total.
                notifyProgress(current, current);
            }
            // An older file under the target name is removed first, because renameTo can fail when
            // the target exists.
            if (file.exists()) {
                file.delete();
            }
            if (!tmp.renameTo(file)) {
                throw new Exception("保存文件失败");
            }
            notifyFinish(file.getAbsolutePath(), CODE_FINISH);
        } catch (Exception e) {
            BGLog.e("下载失败：" + e);
            tmp.delete();
            notifyFinish("下载失败：" + e.getMessage(), CODE_ERROR_MSG);
            notifyFinish(null, CODE_FAIL);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void notifyProgress(final int current, final int total) {
        BGSession.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(current, total);
            }
        });
    }

    private void notifyFinish(final String filePath, final int code) {
        BGSession.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(filePath, code);
            }
        });
    }

    public interface DownloadListener {
        /** current / total in bytes */
        void onProgress(int current, int total);

        /**
         * code 1: done, filePath is the file; 2: failed; 3, 4: filePath is a message to show
         */
        void onFinish(String filePath, int code);
    }
}
