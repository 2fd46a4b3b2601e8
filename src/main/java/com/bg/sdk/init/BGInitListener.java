/*
 * Callback run when initialization finishes, handing over an untyped result object.
 */
package com.bg.sdk.init;

public interface BGInitListener {
    void initFinish(Object obj);
}
