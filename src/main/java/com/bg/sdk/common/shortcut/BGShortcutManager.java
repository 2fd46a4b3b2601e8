/*
 * Tracks whether the game's launcher shortcut is pinned and, on exit, offers once to pin it.
 * requestShortcutInfo scans the pinned shortcuts and stores "1" or "0" under shortcut_added.
 * requestAddShortcut reads that flag, a shortcut_asked flag and an exit_count counter through
 * BGSPHelper. When it shows the dialog it takes over the exit, and either button calls
 * listener.exit after bumping exit_count. The prompt needs a stored exit_count of at least 1.
 */
package com.bg.sdk.common.shortcut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.view.View;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGDeviceHelper;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.ui.BGToastView;
import com.bg.sdk.login.BGExitGameListener;

/**
 * 桌面快捷方式：登录后记录快捷方式是否已添加；退出游戏时（非首次退出）提示一次添加到桌面
 */
public class BGShortcutManager {

    /**
     * requestShortcutInfo matches pinned shortcuts by this id and addShortcut builds with it.
     * Changing it makes shortcuts pinned under the old id look absent.
     */
    private static final String SHORTCUT_ID = "bg_game_shortcut";
    /**
     * Flags are stored as text, and only the exact string "1" counts as set.
     */
    private static final String SP_SHORTCUT_ADDED = "shortcut_added";
    private static final String SP_SHORTCUT_ASKED = "shortcut_asked";

    /**
     * 查询桌面是否已有本游戏的快捷方式，保存到SP
     */
    public static void requestShortcutInfo() {
        Context context = BGSession.getApplicationContext();
        // Pinned shortcuts need API 26 (O). Below that, or with no context, nothing is written and
        // any earlier flag stays.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            boolean added = false;
            for (ShortcutInfo info : manager.getPinnedShortcuts()) {
                if (SHORTCUT_ID.equals(info.getId())) {
                    added = true;
                }
            }
            // Writing "0" as well means a shortcut the user later removed clears an earlier "1".
            BGSPHelper.saveCustom(SP_SHORTCUT_ADDED, added ? "1" : "0");
        } catch (Exception e) {
            BGLog.e("获取快捷方式信息失败：" + e.toString());
        }
    }

    /**
     * 退出游戏时提示添加桌面快捷方式
     *
     * @return true 表示已接管退出流程（提示框关闭后回调 listener.exit）
     */
    public static boolean requestAddShortcut(final Activity activity, final BGExitGameListener listener) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        // Skips the prompt when the shortcut is already pinned, when the user was already asked,
        // or when exit_count is below 1. A missing or non-numeric count reads as 0, while a stored
        // "2" passes.
        if ("1".equals(BGSPHelper.loadCustom(SP_SHORTCUT_ADDED)) || "1".equals(BGSPHelper.loadCustom(SP_SHORTCUT_ASKED))
                || loadCount("exit_count") < 1) {
            return false;
        }
        final ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        // Some launchers cannot pin shortcuts, and isRequestPinShortcutSupported guards the later
        // requestPinShortcut call.
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            return false;
        }
        // The asked flag is written before the dialog shows, so the prompt is offered at most once
        // whichever button is pressed.
        BGSPHelper.saveCustom(SP_SHORTCUT_ASKED, "1");
        BGToastView.getInstance().setTitle("添加到桌面")
                .setMessage("将游戏添加到桌面，下次可以从桌面直接进入游戏~")
                .setConfirmBtnText("添加并退出")
                .setCancelBtnText("直接退出")
                .setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Order: close the dialog, request the pin, count the exit, then hand
                        // control back with a null argument.
                        BGToastView.getInstance().dismiss();
                        addShortcut(activity, manager);
                        // Both buttons add one exit, e.g. a stored "1" becomes "2".
                        updateSPShortcutInfo("exit_count", 1);
                        listener.exit(null);
                    }
                })
                .setNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BGToastView.getInstance().dismiss();
                        updateSPShortcutInfo("exit_count", 1);
                        listener.exit(null);
                    }
                })
                .show();
        return true;
    }

    /**
     * 累加SP中的快捷方式计数信息，如退出次数
     */
    public static void updateSPShortcutInfo(String key, int value) {
        // Reads the current count (0 if absent or non-numeric) and stores the sum as text. For
        // example, stored "3" plus 1 saves "4".
        BGSPHelper.saveCustom(key, String.valueOf(loadCount(key) + value));
    }

    private static int loadCount(String key) {
        try {
            // Integer.parseInt throws NumberFormatException for null, empty, non-numeric or
            // out-of-int-range text, so each of those reads as 0.
            return Integer.parseInt(BGSPHelper.loadCustom(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void addShortcut(Activity activity, ShortcutManager manager) {
        try {
            // Prefers this package's launcher intent and falls back to an explicit intent for the
            // current activity class when there is none.
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            if (intent == null) {
                intent = new Intent(activity, activity.getClass());
            }
            // ACTION_MAIN is set on both paths because a shortcut's intent must carry an action.
            intent.setAction(Intent.ACTION_MAIN);
            // An icon id of 0 means the app declares no icon, so the system default app icon is
            // used.
            int icon = activity.getApplicationInfo().icon;
            ShortcutInfo info = new ShortcutInfo.Builder(activity, SHORTCUT_ID)
                    .setShortLabel(BGDeviceHelper.getAppName(activity))
                    .setIcon(icon != 0 ? Icon.createWithResource(activity, icon) : Icon.createWithResource(activity, android.R.drawable.sym_def_app_icon))
                    .setIntent(intent)
                    .build();
            // requestPinShortcut only asks the launcher, which shows its own confirmation, and
            // null means no completion callback. The added flag is therefore stored without
            // waiting for the user's answer.
            manager.requestPinShortcut(info, null);
            BGSPHelper.saveCustom(SP_SHORTCUT_ADDED, "1");
        } catch (Exception e) {
            BGLog.e("添加快捷方式失败：" + e.toString());
        }
    }
}
