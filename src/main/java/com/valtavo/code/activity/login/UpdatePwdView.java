/*
 * The callback UpdatePwdPresenter posts once the backend accepts the new password.
 */
package com.valtavo.code.activity.login;

public interface UpdatePwdView {
    void onUpdateSuccess();
}
