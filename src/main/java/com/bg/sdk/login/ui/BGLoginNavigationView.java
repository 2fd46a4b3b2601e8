/*
 * Hosts the login screens in one FrameLayout, creating each one the first time it is shown and
 * keeping it in screens under its animation type. onUIChange maps the screens' codes to showScreen
 * calls. showScreen brings the target to the front; when there was a previous screen, it plays
 * entry and exit animations and hides the old screen afterwards. currentType is the only
 * navigation state and starts at -1, so the first screen appears without animation.
 */
package com.bg.sdk.login.ui;

import android.app.Activity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.bg.sdk.common.BGAnimationUtils;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.ui.BGUI;
import com.bg.sdk.login.BGLoginInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录弹窗的内容: 先显示账号登录，按页面的 onUIChange 在账号、手机、一键注册、忘记密码和协议页面之间切换，
 * 登录结果(code 6)以 {"info": BGLoginInfo 或失败信息} 交给监听.
 */
public class BGLoginNavigationView extends FrameLayout implements BGLoginUIListener {

    private final Activity activity;
    private final BGSDKListener listener;
    private final SparseArray<BGUI> screens = new SparseArray<>();
    private int currentType = -1;

    public BGLoginNavigationView(Activity activity, BGSDKListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        showScreen(BGAnimationUtils.ANIMATION_LOGIN_USER);
    }

    @Override
    public void onUIChange(int code, Object data) {
        switch (code) {
            case 1:
                // showScreen runs first, so the quick screen exists before it is cast and asked
                // for a new account.
                showScreen(BGAnimationUtils.ANIMATION_LOGIN_QUICK);
                ((BGLoginQuickUI) screens.get(BGAnimationUtils.ANIMATION_LOGIN_QUICK)).getNewAccount();
                break;
            case 2:
                showScreen(BGAnimationUtils.ANIMATION_LOGIN_FORGET_PASSWORD);
                break;
            case 3:
                // The screen is created before load is called. data goes through String.valueOf,
                // so a null becomes the text "null".
                showScreen(BGAnimationUtils.ANIMATION_LOGIN_AGREEMENT);
                ((BGLoginAgreementUI) screens.get(BGAnimationUtils.ANIMATION_LOGIN_AGREEMENT)).load(String.valueOf(data));
                break;
            case 4:
                showScreen(BGAnimationUtils.ANIMATION_LOGIN_PHONE);
                break;
            case 5:
                showScreen(BGAnimationUtils.ANIMATION_LOGIN_USER);
                break;
            case 6:
                Map<String, Object> result = new HashMap<>();
                result.put("info", data);
                String rspCode = "200";
                if (!(data instanceof BGLoginInfo)) {
                    String text = String.valueOf(data);
                    // The failure code is the text after the last ':'; for example, "timeout:500"
                    // gives "500". With no colon, lastIndexOf gives -1 and the whole text is used.
                    rspCode = text.substring(text.lastIndexOf(':') + 1);
                }
                listener.onFinish(result, rspCode);
                break;
            default:
                break;
        }
    }

    /**
     * Any type other than quick, phone, forget and agreement, the account type included, produces
     * the account login screen.
     */
    private BGUI createScreen(int type) {
        if (type == BGAnimationUtils.ANIMATION_LOGIN_QUICK) {
            return new BGLoginQuickUI(activity, this);
        } else if (type == BGAnimationUtils.ANIMATION_LOGIN_PHONE) {
            return new BGLoginPhoneUI(activity, this);
        } else if (type == BGAnimationUtils.ANIMATION_LOGIN_FORGET_PASSWORD) {
            return new BGLoginForgetUI(activity, this);
        } else if (type == BGAnimationUtils.ANIMATION_LOGIN_AGREEMENT) {
            return new BGLoginAgreementUI(activity, this);
        }
        return new BGLoginUserUI(activity, this);
    }

    private void showScreen(final int type) {
        // Showing the current screen again does nothing, so repeated codes do not restart
        // animations.
        if (type == currentType) {
            return;
        }
        BGUI next = screens.get(type);
        if (next == null) {
            next = createScreen(type);
            screens.put(type, next);
            // Each view is added once, centred and wrap-content, and later visits reuse it.
            addView(next.getView(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        next.setVisible();
        next.getView().bringToFront();

        final int lastType = currentType;
        currentType = type;
        // On the first call there is no previous screen, so there is nothing to animate or hide.
        if (lastType < 0) {
            return;
        }
        final BGUI last = screens.get(lastType);
        Animation in = BGAnimationUtils.loadLoginEntryAnimation(type, lastType);
        if (in != null) {
            next.getView().startAnimation(in);
        }
        Animation out = BGAnimationUtils.loadLoginOutAnimation(lastType, type);
        // Without an exit animation, the old screen is hidden at once.
        if (out == null) {
            last.setGone();
            return;
        }
        last.getView().startAnimation(out);
        // 退出动画结束后隐藏上一个页面
        BGSession.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips hiding if the user navigated back to that screen before the delay ended.
                if (currentType != lastType) {
                    last.setGone();
                }
            }
        }, out.getDuration());
    }
}
