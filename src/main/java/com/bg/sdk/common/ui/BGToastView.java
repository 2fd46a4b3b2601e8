/*
 * Builds and shows a single centred dialog popup with a title, a message and two buttons, using
 * values stored by chained setters. The shared instance keeps those values between shows, so
 * callers set every field they need before calling show. The buttons only run the listeners given.
 * Closing needs a call to dismiss, which also lets show open a new dialog.
 */
package com.bg.sdk.common.ui;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGUIHelper;

public class BGToastView {
    private BGPopWindow mPopWindow;
    private static BGToastView instance;

    private String title;
    private String message;
    private String confirmBtnText;
    private String cancelBtnText;

    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    private BGToastView() {

    }

    public static BGToastView getInstance(){
        if(null == instance){
            instance = new BGToastView();
        }
        return instance;
    }

    public BGToastView setTitle(String title){
        this.title = title;
        return this;
    }

    public BGToastView setMessage(String message){
        this.message = message;
        return this;
    }

    public BGToastView setConfirmBtnText(String confirmBtnText){
        this.confirmBtnText = confirmBtnText;
        return this;
    }

    public BGToastView setCancelBtnText(String cancelBtnText){
        this.cancelBtnText = cancelBtnText;
        return this;
    }

    public BGToastView setPositiveListener(View.OnClickListener listener){
        this.positiveListener = listener;
        return this;
    }

    public BGToastView setNegativeListener(View.OnClickListener listener){
        this.negativeListener = listener;
        return this;
    }


    public void show(){
        // A dialog that is still open blocks a new one until dismiss clears mPopWindow.
        if (BGSession.getMainActivity() == null || mPopWindow != null) {
            BGLog.e("已创建Toast视图!!!");
            return;
        }
        try {
            View rootView = LayoutInflater.from(BGSession.getMainActivity()).inflate(
                    BGUIHelper.layoutID("biguo_toast_view"), null);
            // The five-argument constructor dims the activity behind the dialog until it closes.
            mPopWindow = new BGPopWindow(BGSession.getMainActivity(), rootView,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, true);
            View parent = BGSession.getMainActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            mPopWindow.setAnimationStyle(BGUIHelper.styleID("bg_popwin_bulletin_anim_style"));
            mPopWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

            ((TextView)rootView.findViewById(BGUIHelper.ID("bg_toast_title"))).setText(title);
            ((TextView)rootView.findViewById(BGUIHelper.ID("bg_toast_content"))).setText(message);
            ((TextView)rootView.findViewById(BGUIHelper.ID("bg_toast_btn_confirm"))).setText(confirmBtnText);
            ((TextView)rootView.findViewById(BGUIHelper.ID("bg_toast_btn_cancel"))).setText(cancelBtnText);

            // Neither button closes the dialog by itself, so the listeners must call dismiss when
            // it should close.
            rootView.findViewById(BGUIHelper.ID("bg_toast_btn_confirm")).setOnClickListener(positiveListener);
            rootView.findViewById(BGUIHelper.ID("bg_toast_btn_cancel")).setOnClickListener(negativeListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing mPopWindow here is what allows the next show to build a new dialog.
     */
    public void dismiss() {
        if (mPopWindow != null) {
            mPopWindow.closePopWin();
            mPopWindow = null;
        }
    }
}
