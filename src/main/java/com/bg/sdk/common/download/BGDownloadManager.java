/*
 * Deletes leftover .apk and .tmp files from the app's external files directory, or from its
 * internal files directory when external storage is unavailable. Subdirectories and other files
 * are kept, and nothing happens without an application context in BGSession.
 */
package com.bg.sdk.common.download;

import android.content.Context;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;

import java.io.File;

/**
 * 下载器：安装包下载到应用的外部文件目录（BGDownloadHelper），登录后清理之前下载留下的安装包和未完成的临时文件
 */
public class BGDownloadManager {

    private static BGDownloadManager instance;

    private BGDownloadManager() {
    }

    public static BGDownloadManager getInstance() {
        if (instance == null) {
            instance = new BGDownloadManager();
        }
        return instance;
    }

    public void initDownloader() {
        Context context = BGSession.getApplicationContext();
        if (context == null) {
            return;
        }
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && (name.endsWith(".apk") || name.endsWith(".tmp"))) {
                // The delete() result is logged next to the name, so a failed deletion shows as
                // false.
                BGLog.d("清理下载文件：" + name + " " + file.delete());
            }
        }
    }
}
