/*
 * Callback that reports only whether a web page load succeeded.
 */
package com.bg.sdk.common.web;

public interface BGWebListener {
    void onFinishWebLoad(boolean isSuccess);
}
