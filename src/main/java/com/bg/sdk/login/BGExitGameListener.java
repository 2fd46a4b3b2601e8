/*
 * Callback the SDK runs to let the game exit; the shortcut prompt passes null.
 */
package com.bg.sdk.login;

/**
 * 退出游戏回调.
 */
public interface BGExitGameListener {

    void exit(Object obj);
}
