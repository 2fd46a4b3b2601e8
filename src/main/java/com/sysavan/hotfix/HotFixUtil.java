/*
 * Applies and removes code patches shipped as .dex files. installPatch collects the .dex files
 * directly inside a patch directory and hands them to addDexFileList. addDexFileList uses
 * reflection to reach the app class loader's pathList, builds dex elements with the builder that
 * matches the running API level, and places them ahead of the app's own dexElements.
 * unInstallPatch only deletes .dex files from the patch and cache directories and leaves an
 * already patched class loader as it is.
 */
package com.sysavan.hotfix;

import android.content.Context;
import android.os.Build;

import com.sysavan.common.util.BLog;
import com.sysavan.common.util.ReflectUtil;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HotFixUtil {
    private static final String TAG = "HotFixUtil";

    public static void installPatch(Context context, File patch) {
        //加载Dex文件
        List<File> dexFileList = new ArrayList<>();
        try {
            // Only top-level entries ending in ".dex" count. Any exception here, such as listFiles
            // returning null for a non-directory, is swallowed and leaves the list empty.
            if (patch != null && patch.exists()) {
                File[] files = patch.listFiles();
                for (File dexFile : files) {
                    if (dexFile.getName().endsWith(".dex")) {
                        dexFileList.add(dexFile);
                    }
                }
            }
        } catch (Exception e) {
        }
        // With an empty list the method logs and returns, so the class loader is never touched.
        if (dexFileList.size() == 0) {
            BLog.d("installPatch: " + (patch != null ? patch.getAbsolutePath() : null) + "无文件，无需修复");
            return;
        }
        //反射 修复

        addDexFileList(context, dexFileList);
    }

    public static void unInstallPatch(Context context) {
        // Without a directory argument, the files directory is treated as the patch location.
        unInstallPatch(context,context.getFilesDir());
    }

    public static void unInstallPatch(Context context, File patch) {
        //删除patch下dex文件
        if (patch != null && patch.exists()) {
            File[] files = patch.listFiles();
            for (File dexFile : files) {
                if (dexFile.getName().endsWith(".dex")) {
                    dexFile.delete();
                    BLog.d("删除补丁：" + dexFile.getAbsolutePath());
                }
            }
        }
        //删除/data/data/[dir]/cache/*.dex
        File cacheFile = context.getCacheDir();
        if (cacheFile != null && cacheFile.exists()) {
            File[] files = cacheFile.listFiles();
            for (File dexFile : files) {
                if (dexFile.getName().endsWith(".dex")) {
                    dexFile.delete();
                    BLog.d("删除补丁：" + dexFile.getAbsolutePath());
                }
            }
        }

    }


    @SuppressWarnings("unchecked")
    public static void addDexFileList(Context context, List<File> dexFileList) {
        File optimizeFile = context.getCacheDir();//access /data/data[packageName]/cache
        try {
            //ClassLoader --> pathList --> dexElements ,加载dex
            ClassLoader appClassLoader = context.getClassLoader();
            // Reads the loader's pathList object and then the dexElements array held in it.
            Object pathList = ReflectUtil.getField(appClassLoader.getClass(), "pathList").get(appClassLoader);
            Field elementField = ReflectUtil.getField(pathList.getClass(), "dexElements");
            Object[] appElements = (Object[]) elementField.get(pathList);
            Object[] dexFileElements;
            // Each API band has a different static builder signature, so it is invoked with a null
            // receiver and, where the signature takes one, an empty suppressed-exceptions list.
            // API 4.4 and below only log and return without patching.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// Android 7.0
                Method loadDex = ReflectUtil.getMethod(pathList.getClass(), "makeDexElements", List.class, File.class, List.class, ClassLoader.class);
                dexFileElements = (Object[]) loadDex.invoke(null, dexFileList, optimizeFile, new ArrayList<>(), appClassLoader);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.x
                Method loadDex = ReflectUtil.getMethod(pathList.getClass(), "makePathElements", List.class, File.class, List.class);
                dexFileElements = (Object[]) loadDex.invoke(null, dexFileList, optimizeFile, new ArrayList<>());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 5.x
                Method loadDex = ReflectUtil.getMethod(pathList.getClass(), "makeDexElements", ArrayList.class, File.class, ArrayList.class);
                dexFileElements = (Object[]) loadDex.invoke(null, dexFileList, optimizeFile, new ArrayList<>());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4
                BLog.d("installPatch: 当前版本：" + Build.VERSION.SDK_INT + "此版本暂未解决 Class ref in pre-verified class resolved to unexpected implementation 的问题，敬请期待！");
                return;
            } else {
                BLog.d("installPatch: 当前版本：" + Build.VERSION.SDK_INT + "不支持热更新");
                return;
            }
            // Builds an array of the same element type with the patch elements first. For example,
            // 2 patch elements and 3 app elements give 5 entries: patches at 0-1 and the app's at
            // 2-4, so a lookup walking the array meets patch classes first.
            Object[] newDexFileElements = (Object[]) Array.newInstance(appElements.getClass().getComponentType(), appElements.length + dexFileElements.length);
            System.arraycopy(dexFileElements, 0, newDexFileElements, 0, dexFileElements.length);
            System.arraycopy(appElements, 0, newDexFileElements, dexFileElements.length, appElements.length);
            //修复
            elementField.set(pathList, newDexFileElements);

        } catch (Exception e) {
            // The field is written only as the last step, so any reflective failure keeps the
            // original dexElements and is just logged.
            e.printStackTrace();
            BLog.d("installPatch: 修复失败!!" + e.getMessage());
        }
    }
}
