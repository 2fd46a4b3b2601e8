/*
 * Callback pair for one login attempt: success carries a BGLoginInfo, failure a message.
 */
package com.bg.sdk.login;

/**
 * 登录回调.
 */
public interface BGLoginListener {

    void loginSuccess(BGLoginInfo info);

    void loginFail(String msg);
}
