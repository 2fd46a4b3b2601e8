/*
 * Callback for the end of channel init; ITXAdDefaultChannel forwards BGAdInitManager's result
 * through it.
 */
package com.prisara.union.listener;

public interface ITXInitListener {
    void onInitFinish(Object obj);
}
