/*
 * Logout outcome callback; each branch carries an untyped result object.
 */
package com.prisara.union.listener;

public interface ITXLoginOutListener {
    void loginOutSuccess(Object obj);

    void loginOutFail(Object obj);
}
