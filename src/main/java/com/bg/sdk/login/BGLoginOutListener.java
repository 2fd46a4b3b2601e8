/*
 * Callback pair for logout: success passes an untyped object, failure a message.
 */
package com.bg.sdk.login;

/**
 * 退出登录回调.
 */
public interface BGLoginOutListener {

    void loginOutSuccess(Object obj);

    void loginOutFail(String msg);
}
