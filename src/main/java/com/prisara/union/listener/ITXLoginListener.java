/*
 * Login outcome callback: an ITXLoginEntity on success, an untyped object on failure.
 */
package com.prisara.union.listener;

import com.prisara.union.entity.ITXLoginEntity;

public interface ITXLoginListener {
    void loginSuccess(ITXLoginEntity loginEntity);

    void loginFail(Object obj);
}
