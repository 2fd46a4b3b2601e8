/*
 * Runs a one-tap registration screen that shows a generated account and password. getNewAccount
 * fetches a pair through BGLoginAction.requestNewAccount unless one is already held, fills the two
 * text views and calls saveAccount, which asks for storage permission before logging in; the enter
 * button repeats that permission check itself. Both paths end in login, which calls requestLogin
 * with the held pair, tries to save an image of it through BGApkHelper, and passes the BGLoginInfo
 * or an error string to the listener with code 6. mAccount and mPassword are shared by all these
 * methods, and if createUI has not run yet when the fetch returns, the fetched account is dropped.
 */
package com.bg.sdk.login.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGApkHelper;
import com.bg.sdk.common.helper.BGDeviceHelper;
import com.bg.sdk.common.helper.BGPermissionsHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGUI;
import com.bg.sdk.login.BGLoginAction;
import com.bg.sdk.login.BGLoginInfo;

import java.util.Map;

public class BGLoginQuickUI extends BGUI {

    private TextView mTvAccount;
    private TextView mTvPassword;

    /**
     * An empty string means no credentials are held yet; both the enter button and saveAccount
     * refuse to continue while either field is empty.
     */
    private String mAccount = "";
    private String mPassword = "";

    /**
     * Set before requestLogin and cleared in its callback, so repeated taps while a request is
     * pending send nothing.
     */
    boolean isLogining = false;

    public BGLoginQuickUI(Context context, BGLoginUIListener uiListener) {
        super(context, uiListener);
    }

    @Override
    protected View createUI() {
        View view = LayoutInflater.from(context).inflate(BGUIHelper.layoutID("biguo_login_quick_view"),null);
        view.findViewById(BGUIHelper.ID("bg_btn_enter")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty credentials here mean getNewAccount has not succeeded, so a failure toast
                // is shown instead of a login.
                if(mPassword.length() == 0 || mAccount.length() == 0) {
                    BGLog.toast("一键注册失败");
                } else {
                    // With storage permission already granted, login runs directly; otherwise the
                    // user is asked first.
                    if(!BGDeviceHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        AlertDialog alertDialog = new AlertDialog.Builder(context)
                                .setTitle("建议保存账号")
                                .setMessage("为防止账号丢失，建议保存账号到相册，需开启存储权限，是否开启？")
                                .setPositiveButton("开启", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // The runtime request exists only from API 23 (M); this
                                        // branch does not call login, and the result for request
                                        // code 0x01 goes to the main activity.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            Activity activity = BGSession.getMainActivity();
                                            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x01);
                                        }

                                    }
                                })
                                .setNegativeButton("不保存", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // Declining to save still logs in, just without the chance
                                        // to store the account image.
                                        login();
                                    }
                                })
                                .create();

                        alertDialog.show();

                    } else {
                        login();
                    }

                }
            }
        });
        view.findViewById(BGUIHelper.ID("bg_tv_user")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiListener.onUIChange(5, null);
            }
        });
        mTvAccount = view.findViewById(BGUIHelper.ID("bg_tv_account"));
        mTvPassword = view.findViewById(BGUIHelper.ID("bg_tv_pwd"));
        return view;
    }


    /**
     * A non-empty mAccount means a pair was already fetched, so it is reused and only the save
     * step runs again.
     */
    public void getNewAccount() {

        if(mAccount.length() == 0) {
            BGLoginAction.requestNewAccount(new BGSDKListener() {
                @Override
                public void onFinish(Map<String, Object> result, String errCode) {

                    if(errCode.equals("200")) {
                        mAccount = (String) result.get("account");
                        mPassword = (String) result.get("password");
                        // If the views do not exist yet, mAccount is reset to ""; mPassword keeps
                        // its value, but saveAccount then fails its empty check and shows a toast.
                        if(mTvAccount != null) {
                            mTvAccount.setText("账号：" + mAccount);
                            mTvPassword.setText("密码：" + mPassword);
                        } else {
                            mAccount = "";
                        }

                        saveAccount();

                    } else {
                        // On failure the raw errCode is shown as the toast text.
                        BGLog.toast(errCode);
                    }
                }
            });
        } else {
            saveAccount();
        }
    }

    /**
     * Public entry to the save-then-login step; it needs a non-empty account and password from a
     * successful getNewAccount.
     */
    public void saveAccount() {

        if(mPassword.length() == 0 || mAccount.length() == 0) {
            BGLog.toast("一键注册失败");
        } else {
            if(!BGDeviceHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle("是否保存账号")
                        .setMessage("为防止账号丢失，建议保存账号到相册，需开启存储权限，是否开启？\n若已设置\"不再提示\"，则会跳转到设置页面。")
                        .setPositiveButton("开启", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {



                                // Unlike the enter button, this path waits for the permission
                                // result: a grant leads to login, a refusal opens the settings
                                // page. Before API 23 the positive button does nothing.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                    new BGPermissionsHelper.Builder()
                                            .with(BGSession.getMainActivity())
                                            .need(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            .onSubscribe(new BGPermissionsHelper.BGPermissionListener() {
                                                @Override
                                                public void onResult(boolean result,String name) {


                                                    if(!result) {

                                                        // Permission refused: open the app's settings page instead
                                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                        // NEW_TASK is needed because context is not
                                                        // guaranteed to be an Activity, and starting an
                                                        // activity from another kind of context requires it.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                                                        // The settings screen is opened only if some
                                                        // activity resolves the intent, which avoids
                                                        // ActivityNotFoundException.
                                                        if (intent.resolveActivity(context.getPackageManager())!=null){
                                                            context.startActivity(intent);
                                                        }


                                                    } else {
                                                        login();
                                                    }
                                                }
                                            }).creator().request();
                                }
                            }
                        })
                        .setNegativeButton("不保存", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                login();

                            }
                        })
                        .create();

                alertDialog.show();
                // The dialog can only be closed with one of its two buttons, so back presses and
                // outside taps cannot skip the choice.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);

            } else {
                login();
            }
        }

    }

    /**
     * Runs the server login with the held pair; it needs an account of at least 6 characters, so a
     * null or short value only shows a toast.
     */
    private void login() {

        if (mAccount == null || mAccount.length() < 6) {
            BGLog.toast("注册失败,未能获取到账号!");
        } else {

            if(!isLogining) {
                isLogining = true;


                BGLoginAction.requestLogin(mAccount, mPassword, false, new BGSDKListener() {
                    @Override
                    public void onFinish(Map<String, Object> result, String errCode) {
                        if(errCode.equals("200")) {

                            // The account image is attempted only after a "200" login; its outcome
                            // changes the toast text but never the login result.
                            if(BGApkHelper.createAccountBitmap(mAccount, mPassword) == true) {
                                toast("已成功保存账号截图！");
                            } else {
                                toast("建议绑定手机号，防止账号丢失！");
                            }

                            BGLoginInfo info = (BGLoginInfo) result.get("info");
                            // The BGLoginInfo stored under "info" goes to the listener with code
                            // 6, the same code used on the phone login screen.
                            uiListener.onUIChange(6, info);
                        } else {
                            // The error payload is msg + ":" + errCode, e.g. "failed:500", sent
                            // with the same code 6 as success.
                            String errmsg =  (String) result.get("msg");
                            errmsg += ":" + errCode;
                            uiListener.onUIChange(6, errmsg);

                        }

                        // Cleared after both outcomes so the next tap can send a new login
                        // request.
                        isLogining = false;
                    }
                });
            }
        }
    }
}
