/*
 * Builds a phone-number login screen: it inflates a layout, routes every tappable view to one
 * click handler, and prefills the phone field from the device number. A code request goes through
 * BGLoginAction.requestSendCode and, on "200", locks the code button behind a 60-second countdown.
 * Login goes through requestPhoneLogin and hands either the BGLoginInfo or an error string to the
 * UI listener with code 6. The isLogining flag is shared between phoneLogin and its callback so
 * that taps while a request is pending send nothing.
 */
package com.bg.sdk.login.ui;

import android.content.Context;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.helper.BGDeviceHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGUI;
import com.bg.sdk.login.BGLoginAction;
import com.bg.sdk.login.BGLoginInfo;

import java.util.Map;

public class BGLoginPhoneUI extends BGUI implements View.OnClickListener {

    private EditText mEtPhone;
    private EditText mEtCode;

    /**
     * Set just before requestPhoneLogin and cleared in its callback; while true, phoneLogin still
     * validates the fields but sends no request.
     */
    boolean isLogining = false;

    public BGLoginPhoneUI(Context context, BGLoginUIListener uiListener) {
        super(context, uiListener);
    }

    @Override
    protected View createUI() {
        // Layout and view ids are resolved by name through BGUIHelper; every click target below
        // shares this class's onClick, which dispatches on the view id.
        View view = LayoutInflater.from(context).inflate(BGUIHelper.layoutID("biguo_login_phone_view"),null);
        view.findViewById(BGUIHelper.ID("bg_btn_quick")).setOnClickListener(this);
        view.findViewById(BGUIHelper.ID("bg_btn_enter")).setOnClickListener(this);
        view.findViewById(BGUIHelper.ID("bg_btn_verify_code")).setOnClickListener(this);

        mEtPhone = view.findViewById(BGUIHelper.ID("bg_et_phone"));
        mEtCode = view.findViewById(BGUIHelper.ID("bg_et_code"));

        TextView tvAgreement = view.findViewById(BGUIHelper.ID("bg_tv_agreement"));
        TextView tvPrivacy = view.findViewById(BGUIHelper.ID("bg_tv_privacy"));
        TextView tvUser = view.findViewById(BGUIHelper.ID("bg_tv_user"));
        View clear = view.findViewById(BGUIHelper.ID("bg_clear"));


        tvAgreement.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);
        tvUser.setOnClickListener(this);
        clear.setOnClickListener(this);


        // Only the agreement and user link texts are underlined; the privacy text keeps its
        // default paint.
        tvAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvUser.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        mEtPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button tracks the phone field alone, e.g. typing "1" shows it and
                // deleting that character hides it with GONE.
                clear.setVisibility(mEtPhone.length() > 0? View.VISIBLE: View.GONE);
            }
        });

        // Any exception from reading the device number or from replace leaves the field empty
        // instead of failing createUI.
        try {
            String phone = BGDeviceHelper.getPhone();
            // A value like "+8613800000000" becomes "13800000000"; setting the text also fires the
            // watcher, so the clear button appears.
            mEtPhone.setText(phone.replace("+86",""));
        } catch (Exception e) {

        }
        return view;
    }

    /**
     * Takes the tapped button so the countdown can rewrite its label; the phone number is sent
     * untrimmed, unlike in phoneLogin.
     */
    private void sendCode(Button btnCode) {
        String phone = mEtPhone.getText().toString();
        if(phone.length() == 0) {
            BGLog.toast("请输入手机号码");
            return;
        }

        BGLoginAction.requestSendCode(phone, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> result, String errCode) {

                // Only "200" counts as success; any other code shows the "msg" entry of the result
                // as a toast.
                if(errCode.equals("200")) {
                    BGLog.toast("发送验证码成功！");

                    // Ticks every second for 60 seconds; the label shows whole seconds left by
                    // integer division, e.g. 59500 ms shows 59.
                    new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            btnCode.setEnabled(false);
                            btnCode.setText(String.format("已发送(%d)", millisUntilFinished/1000));
                        }

                        @Override
                        public void onFinish() {
                            // When the countdown ends, the button is usable again with a retry
                            // label.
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
     * Both fields are trimmed and must be non-empty; each failed check shows its own toast and
     * returns before the flag is touched.
     */
    private void phoneLogin() {

        String phone = mEtPhone.getText().toString().trim();
        String code = mEtCode.getText().toString().trim();

        if(phone.length() == 0) {
            BGLog.toast("请输入手机号码");
            return;
        }

        if(code.length() == 0) {
            BGLog.toast("请输入验证码");
            return;
        }

        if(!isLogining) {
            isLogining = true;

            BGLoginAction.requestPhoneLogin(phone, code, new BGSDKListener() {
                @Override
                public void onFinish(Map<String, Object> result, String errCode) {
                    if(errCode.equals("200")) {
                        BGLoginInfo info = (BGLoginInfo) result.get("info");
                        // The BGLoginInfo stored under "info" goes to the listener with code 6.
                        uiListener.onUIChange(6, info);
                    } else {
                        // The error payload is msg + ":" + errCode, e.g. "failed:500", sent with
                        // the same code 6, so only the payload type differs from the success case.
                        String errmsg =  (String) result.get("msg");
                        errmsg += ":" + errCode;
                        uiListener.onUIChange(6, errmsg);
                    }

                    // Clearing the flag here, after either outcome, lets the next tap send a new
                    // login request.
                    isLogining = false;
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The checks are independent ifs; only the branch whose id matches the tapped view acts.
        if(view.getId() == BGUIHelper.ID("bg_btn_quick")) {
            uiListener.onUIChange(1, null);
        }
        if(view.getId() == BGUIHelper.ID("bg_btn_enter")) {
            phoneLogin();
        }
        if(view.getId() == BGUIHelper.ID("bg_tv_user")) {
            uiListener.onUIChange(5, null);
        }
        if(view.getId() == BGUIHelper.ID("bg_tv_agreement")) {
            // Both links use code 3 and differ only in the string passed, "protocol" or "privacy".
            uiListener.onUIChange(3, "protocol");
        }
        if(view.getId() == BGUIHelper.ID("bg_tv_privacy")) {
            uiListener.onUIChange(3, "privacy");
        }
        if (view.getId() == BGUIHelper.ID("bg_clear")) {
            // Clearing empties the code field as well as the phone field.
            mEtPhone.setText("");
            mEtCode.setText("");
        }
        if(view.getId() == BGUIHelper.ID("bg_btn_verify_code")) {
            // The verify-code view is passed on as the Button whose text and enabled state the
            // countdown changes.
            sendCode((Button)view);
        }
    }


}
