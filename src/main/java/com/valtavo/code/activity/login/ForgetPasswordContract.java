/*
 * The callbacks ResetPresenter uses to tell the reset screen about a finished reset or a message.
 */
package com.valtavo.code.activity.login;

public interface ForgetPasswordContract {

    interface ForgetPasswordView {
        void onResetSuccess();

        /** A code request's answer (sent, or its error) or a reset error. */
        void showSendCodeError(String errorMsg);
    }
}
