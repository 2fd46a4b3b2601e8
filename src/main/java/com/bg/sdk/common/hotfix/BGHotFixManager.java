/*
 * Downloads, verifies and installs hot-fix dex patches, through a single shared instance. init
 * installs whatever patches sit in the app's files directory. requetPatch asks the server whether
 * to clear the current patches or replace them. needReplacePatchs decides by comparing MD5 lists
 * with the cached patch info. downloadPatches fetches each patch into the cache directory and
 * checks its MD5, while a background thread waits for every callback. Only when all patches verify
 * does it delete the old .dex files, move the new ones into the files directory and save the new
 * list.
 */
package com.bg.sdk.common.hotfix;

import android.app.Application;

import com.bg.sdk.common.BGGsonUtil;
import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.http.BGHttp;
import com.google.gson.reflect.TypeToken;
import com.sysavan.hotfix.HotFixUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 热修复管理类
 */
public class BGHotFixManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static BGHotFixManager instance = new BGHotFixManager();

    /**
     * Holds the cache paths of patches whose MD5 matched in the current download round. It is
     * shared between the download callbacks, which add to it, and the waiting thread, which reads
     * it.
     */
    private List<String> downloadedPatchPaths;

    /**
     * Makes init install patches at most once for this instance.
     */
    private boolean hasInstall = false;

    /**
     * Counts finished download callbacks, successful or failed, in the current round. It is
     * volatile so the waiting thread in downloadPatches sees each increment.
     */
    private volatile int count = 0;

    private BGHotFixManager() {
        downloadedPatchPaths = Collections.synchronizedList(new ArrayList<String>());
    }

    public static BGHotFixManager getInstance() {
        return instance;
    }

    /**
     * 初始化热修复
     */
    public void init(Application application) {
        if(hasInstall) {
            return;
        }
        hasInstall = true;
        // Patches placed in the files directory by movePatches are picked up here on a later init.
        HotFixUtil.installPatch(application,application.getFilesDir());
    }

    /**
     * 请求补丁接口
     */
    public void requetPatch() {
        // Sends device parameters without a loading dialog. The work happens in the callback, and
        // only when the server code is "200".
        BGHttp.post("http://api.sdkhost.example/v2/util/hotUpdate", BGParamsHelper.deviceParams(), false, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> result, String code) {
                if(code.equals("200")) {
                    try {
                        JSONObject jsonObject = (JSONObject)result.get(BGHttp.DATA);
                        int isHotFix = jsonObject.optInt("is_hot_fix");
                        int isRemovePatch = jsonObject.optInt("is_remove_patch");
                        // Removal runs before the hot-fix check. Saving an empty list makes
                        // needReplacePatchs treat the local cache as empty, so a response with
                        // both flags set clears the old patches and then downloads the new set.
                        if(isRemovePatch == 1) {
                            delOldPatches();
                            BGSPHelper.saveAndUpdateHotFixPathInfo(new ArrayList<Patch>());
                        }

                        if(isHotFix == 1) {
                            // If "patchs" is absent, jsonArray is null and toString throws. The
                            // catch below then only logs the error.
                            JSONArray jsonArray = jsonObject.optJSONArray("patchs");
                            BGGsonUtil gsonUtil = new BGGsonUtil();
                            Type type = new TypeToken<List<Patch>>(){}.getType();
                            List<Patch> patches = gsonUtil.fromJson(jsonArray.toString(), type);
                            if(needReplacePatchs(patches)) {
                                downloadPatches(patches);
                            }
                        }
                    } catch (Exception e) {
                        BGLog.d("热修复8002:" + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Returns true when the server list differs from the cached list. It returns false for a null
     * or empty server list.
     */
    private boolean needReplacePatchs(List<Patch> newPatchs) {
        if(newPatchs == null || newPatchs.size() <= 0) {
            BGLog.d("补丁信息为空,不需要替换补丁");
            return false;
        }
        List<Patch> localPatchs = BGSPHelper.loadHotFixPathInfo();
        if(localPatchs.size() == 0) {
            BGLog.d("本地缓存的补丁信息为空,需要替换补丁");
            return true;
        }

        if(newPatchs.size() != localPatchs.size()) {
            BGLog.d("新的补丁数和历史的补丁数量不一样，需要替换补丁");
            return true;
        }

        // Counts every md5 pair that matches. Example: new [a,b] against local [a,c] gives 1
        // match, and 1 ≠ 2 means replace. Duplicates inflate the count: [a,a] against [a,a] gives
        // 4 matches, so replacement is still chosen.
        int matchCout = 0;
        for(Patch patch1 : newPatchs) {
            String oneUrlMd5 = patch1.getMd5();
            for(Patch patch2 : localPatchs) {
                String twoUrlMd5 = patch2.getMd5();
                if(oneUrlMd5.equals(twoUrlMd5)) {
                    matchCout += 1;
                }
            }
        }
        if(matchCout == newPatchs.size()) {
            BGLog.d("md5一致,不需要替换补丁");
            return false;
        }else {
            BGLog.d("md5不一致，需要替换补丁");
        }
        return true;
    }

    private void downloadPatches(final  List<Patch> newPatchs) {
        // Resets the shared state so the waiting thread compares only this round's results.
        count = 0;
        downloadedPatchPaths.clear();
        BGLog.d("补丁下载任务开始");
        for(int i = 0;i < newPatchs.size();i++) {
            final Patch patch = newPatchs.get(i);
            // Keeps only the last name segment of file_name, so the file always lands directly in
            // the cache directory.
            final String localPath = BGSession.getApplicationContext().getCacheDir() + File.separator + new File(patch.getFile_name()).getName();
            BGHttp.download(patch.getFile(), localPath, new BGSDKListener() {
                @Override
                public void onFinish(Map<String, Object> result, String code) {
                    String downLoadPath = (String)result.get("file_path");
                    // 文件的md5与接口下发的md5一致才使用该补丁
                    if(code.equals("200") && fileMd5(downLoadPath).equalsIgnoreCase(patch.getMd5())) {
                        downloadedPatchPaths.add(downLoadPath);
                        BGLog.d("下载一个补丁成功：" + downLoadPath);
                    } else {
                        BGLog.d("下载补丁文件失败");
                    }
                    // Increments in both branches, so the waiting thread ends once every download
                    // has reported back.
                    synchronized (BGHotFixManager.this) { count += 1; }
                }
            });
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 等待所有下载任务结束
                while (newPatchs.size() != count) {

                }
                BGLog.d("补丁下载任务都已结束");
                // All or nothing: the installed patches change only if every patch downloaded and
                // verified.
                if(downloadedPatchPaths.size() == newPatchs.size()) {
                    BGLog.d("补丁下载全部成功，更新补丁");
                    //删除旧的补丁
                    delOldPatches();
                    //拷贝补丁文件
                    movePatches();
                    //保存补丁
                    BGSPHelper.saveAndUpdateHotFixPathInfo(newPatchs);
                } else {
                    BGLog.d("补丁下载有失败，不进行补丁的更新");
                }

            }
        }).start();

    }

    /**
     * Streams the file in 8 KB chunks and returns the digest as lowercase hex, two characters per
     * byte (32 in all). Any exception returns an empty string.
     */
    private static String fileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest.digest()) {
                md5.append(String.format("%02x", b & 0xff));
            }
            return md5.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private void movePatches() {
        for(String oldPath : downloadedPatchPaths) {
            File oldFile = new File(oldPath);
            String newPath = BGSession.getApplicationContext().getFilesDir() + File.separator + oldFile.getName();
            // A rename that fails is only logged. The patch list is still saved afterwards.
            boolean success = oldFile.renameTo(new File(newPath));
            if (success) {
                BGLog.d("文件移动成功：" + newPath);
            } else {
                BGLog.d("文件移动失败：" + newPath);
            }
        }
    }


    /**
     * Deletes every file ending in ".dex" in the files directory, whether or not an earlier patch
     * list named it.
     */
    private void delOldPatches() {
        File targetFile = BGSession.getApplicationContext().getFilesDir();
        if(targetFile != null && targetFile.exists()) {
            File[] patches = targetFile.listFiles();
            for(File file : patches) {
                String fileName = file.getName();
                if(fileName != null && fileName.endsWith(".dex")) {
                    file.delete();
                    BGLog.d("删除补丁：" + file.getAbsolutePath());
                }
            }
        }
    }
}
