/*
 * Static entry that forwards an account switch to the BGLoginManager singleton.
 */
package com.bg.sdk.login;

/**
 * 切换账号入口.
 */
public class BGLoginAdapter {

    public static void switchAccount() {
        BGLoginManager.getInstance().switchAccount();
    }
}
