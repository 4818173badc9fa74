/*
 * The callbacks LoginPresenter posts to the login screen on the main thread; onCheckFinished
 * follows every login or force-login answer, whatever the result.
 */
package com.valtavo.code.activity.login;

import andbackend.ConfigStatus;

/**
 * What LoginPresenter tells the login screen.
 */
public interface LoginView {
    void setConfigStatus(ConfigStatus configStatus);

    /**
     * The login type of the account (LoginType.UNCHANGED or ENABLED).
     */
    void onLoginSuccess(Long loginType);

    /**
     * Shows the message and starts the send-code countdown.
     */
    void showErrorMessage(String message);

    void onCheckFinished();

    void showLimitDevicesDialog();

    void showCodeDialog();
}
