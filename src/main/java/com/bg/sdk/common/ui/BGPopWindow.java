/*
 * Wraps PopupWindow so it can only be closed through closePopWin, which posts the real dismiss to
 * the main handler. The constructor sets a transparent background, blocks outside touches, resizes
 * for the soft keyboard and makes a root click hide the keyboard. When asked, it also dims the
 * activity window until the popup closes.
 */
package com.bg.sdk.common.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.bg.sdk.common.BGSession;

public class BGPopWindow extends PopupWindow {

    public void closePopWin() {
        BGSession.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Calls PopupWindow's dismiss directly, because this class's own dismiss
                    // override does nothing.
                    BGPopWindow.super.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Defaults needDarkBK to true, so this form always dims the activity.
     */
    public BGPopWindow(final Activity activity, View view, int width, int height, boolean focusable) {
        this(activity, view, width, height, focusable, true);
    }

    public BGPopWindow(final Activity activity, View view, int width, int height,
                       boolean focusable, boolean needDarkBK) {
        super(view, width, height, focusable);
        this.setInputMethodMode(INPUT_METHOD_NEEDED);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(false);
        setTouchable(true);
        // Lowers the activity window alpha to 0.3 and adds FLAG_DIM_BEHIND. The dismiss listener,
        // run when closePopWin closes the popup, puts alpha back to 1 and clears the flag.
        if (needDarkBK) {
            setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
                    wl.alpha = 1f;
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    activity.getWindow().setAttributes(wl);
                }
            });
            WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
            wl.alpha = 0.3f;
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            activity.getWindow().setAttributes(wl);
        }

        //点击非输入框的地方，隐藏软件盘
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏软件盘
                InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

        });
    }

    // 只允许通过 closePopWin 关闭
    @Override
    public void dismiss() {
    }

}
