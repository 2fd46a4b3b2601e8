package com.bg.sdk.login.ui;

/**
 * 登录页面切换回调.
 * code: 1 一键注册, 2 忘记密码, 3 协议页面(data 为 "protocol"/"privacy"), 4 手机登录, 5 账号登录,
 * 6 登录结果(data 为 BGLoginInfo 或失败信息).
 */
public interface BGLoginUIListener {

    /**
     * In BGLoginNavigationView, codes outside 1 to 6 are ignored.
     */
    void onUIChange(int code, Object data);
}
