/*
 * Password reset screen: the user asks for a verification code for a phone number, then submits
 * the phone, the code and a new password. onClick routes the three buttons. A 60-second countdown
 * locks the code button after a send succeeds, and isModifying blocks a second reset request while
 * one is pending.
 */
package com.bg.sdk.login.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGUI;
import com.bg.sdk.login.BGLoginAction;

import java.util.Map;

/**
 * 忘记密码: 手机号收验证码后设置新密码，完成或返回时回到账号登录(code 5).
 */
public class BGLoginForgetUI extends BGUI implements View.OnClickListener {

    private EditText mEtPhone;
    private EditText mEtCode;
    private EditText mEtPwd;

    /**
     * True from sending a reset request until its response arrives; it is cleared only in the
     * response callback.
     */
    boolean isModifying;

    public BGLoginForgetUI(Context context, BGLoginUIListener uiListener) {
        super(context, uiListener);
    }

    @Override
    protected View createUI() {
        View view = LayoutInflater.from(context).inflate(BGUIHelper.layoutID("biguo_login_forget_view"), null);
        view.findViewById(BGUIHelper.ID("bg_btn_back")).setOnClickListener(this);
        view.findViewById(BGUIHelper.ID("bg_btn_verify_code")).setOnClickListener(this);
        view.findViewById(BGUIHelper.ID("bg_btn_enter")).setOnClickListener(this);
        mEtPhone = view.findViewById(BGUIHelper.ID("bg_et_phone"));
        mEtCode = view.findViewById(BGUIHelper.ID("bg_et_code"));
        mEtPwd = view.findViewById(BGUIHelper.ID("bg_et_pwd"));
        return view;
    }

    /**
     * Only the phone field is checked here, and nothing is sent when it is blank after trimming.
     */
    private void sendCode(final Button btnCode) {
        String phone = mEtPhone.getText().toString().trim();
        if (phone.length() == 0) {
            BGLog.toast("请输入手机号码");
            return;
        }

        BGLoginAction.requestSendCode(phone, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> result, String errCode) {
                // Any code other than "200" shows the server's msg instead.
                if (errCode.equals("200")) {
                    BGLog.toast("发送验证码成功！");
                    // Counts down 60000 ms in 1000 ms steps, and the label shows whole seconds
                    // left; for example, 42500 ms remaining prints 42.
                    new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            btnCode.setEnabled(false);
                            btnCode.setText(String.format("已发送(%d)", millisUntilFinished / 1000));
                        }

                        @Override
                        public void onFinish() {
                            // After the full minute the button is enabled again for another
                            // request.
                            btnCode.setEnabled(true);
                            btnCode.setText("重新获取");
                        }
                    }.start();
                } else {
                    BGLog.toast((String) result.get("msg"));
                }
            }
        });
    }

    /**
     * Checks run in the order phone, code, password, each toasting and stopping on the first blank
     * field. The in-flight check comes after them, so a blank field still gets its toast during a
     * pending request.
     */
    private void modifyPassword() {
        String phone = mEtPhone.getText().toString().trim();
        String code = mEtCode.getText().toString().trim();
        String pwd = mEtPwd.getText().toString().trim();
        if (phone.length() == 0) {
            BGLog.toast("请输入手机号码");
            return;
        }
        if (code.length() == 0) {
            BGLog.toast("请输入验证码");
            return;
        }
        if (pwd.length() == 0) {
            BGLog.toast("请输入新密码");
            return;
        }
        if (isModifying) {
            return;
        }
        isModifying = true;
        BGLoginAction.requestAlterPassword(phone, code, pwd, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> result, String errCode) {
                // Cleared before the result is checked, so a failed reset can be retried at once.
                isModifying = false;
                if (errCode.equals("200")) {
                    BGLog.toast("密码修改成功，请重新登录");
                    // Only the code and the password are cleared; the phone number stays for the
                    // next attempt.
                    mEtCode.setText("");
                    mEtPwd.setText("");
                    uiListener.onUIChange(5, null);
                } else {
                    BGLog.toast((String) result.get("msg"));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // IDs are resolved by name on each click and compared with the clicked view's id.
        if (v.getId() == BGUIHelper.ID("bg_btn_back")) {
            uiListener.onUIChange(5, null);
        } else if (v.getId() == BGUIHelper.ID("bg_btn_verify_code")) {
            sendCode((Button) v);
        } else if (v.getId() == BGUIHelper.ID("bg_btn_enter")) {
            modifyPassword();
        }
    }
}
