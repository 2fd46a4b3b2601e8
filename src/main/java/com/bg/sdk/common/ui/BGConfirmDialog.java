/*
 * Shows a two-button confirm dialog through the shared BGToastView instance, with fixed button
 * labels and "提示" as the title when none is given. It closes the dialog through the same instance.
 */
package com.bg.sdk.common.ui;

import android.view.View;

/**
 * 确认对话框，由 BGToastView 显示.
 */
public class BGConfirmDialog {

    public static void show(String title, String message, View.OnClickListener ok, View.OnClickListener cancel) {
        BGToastView.getInstance()
                .setTitle(title == null ? "提示" : title)
                .setMessage(message)
                .setConfirmBtnText("确定")
                .setCancelBtnText("取消")
                .setPositiveListener(ok)
                .setNegativeListener(cancel)
                .show();
    }

    public static void dismiss() {
        BGToastView.getInstance().dismiss();
    }
}
