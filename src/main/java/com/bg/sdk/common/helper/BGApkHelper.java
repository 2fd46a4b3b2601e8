/*
 * Static helpers that hand a downloaded APK to the system installer, decode a bitmap from assets,
 * and draw an account and password onto a 720×360 image inserted into the device's media images.
 */
package com.bg.sdk.common.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;

import java.io.File;
import java.io.InputStream;

public class BGApkHelper {

    /**
     * 调起系统安装器安装apk
     */
    public static void installAPK(String filePath) {
        File apk = new File(filePath);
        // A missing file is logged and nothing is launched.
        if (!apk.exists()) {
            BGLog.e("安装包不存在：" + filePath);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 没有 FileProvider，允许以 file:// 交给安装器
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        apk.setReadable(true, false);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from the application context, which the
        // next line uses when no main activity is stored.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Context context = BGSession.getMainActivity() != null ? BGSession.getMainActivity() : BGSession.getApplicationContext();
        // A launch failure, such as no app handling the intent, is logged instead of thrown.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            BGLog.e("安装失败：" + e);
        }
    }

    public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
        // try-with-resources closes the asset stream; a missing file or a decode failure gives
        // null.
        try (InputStream is = context.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 把账号密码画成图片保存到相册
     */
    public static boolean createAccountBitmap(String account, String password) {
        try {
            // Fixed white 720×360 canvas with 40 px text at x 60 and baselines at y 150 and 230,
            // so long values are cut off at the right edge.
            Bitmap bitmap = Bitmap.createBitmap(720, 360, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(40);
            canvas.drawText("账号：" + account, 60, 150, paint);
            canvas.drawText("密码：" + password, 60, 230, paint);
            // insertImage returns null when the insert fails, which gives false, and an exception
            // also gives false.
            String uri = MediaStore.Images.Media.insertImage(BGSession.getApplicationContext().getContentResolver(),
                    bitmap, "account_" + account, "账号：" + account);
            return uri != null;
        } catch (Exception e) {
            BGLog.e("保存账号截图失败：" + e);
            return false;
        }
    }
}
