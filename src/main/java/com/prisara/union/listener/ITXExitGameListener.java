/*
 * Callback for the end of the channel exit flow, carrying an untyped result.
 */
package com.prisara.union.listener;

public interface ITXExitGameListener {
    void onExitFinish(Object obj);
}
