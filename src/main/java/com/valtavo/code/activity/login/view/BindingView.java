/*
 * The callbacks BindingPresenter posts on the main thread; onBindResult is only ever called with
 * true, together with the login type read after a successful bind.
 */
package com.valtavo.code.activity.login.view;

/**
 * What BindingPresenter reports to the binding screen.
 */
public interface BindingView {
    /** 1 while a request runs, 0 once it is answered. */
    void onStateChanged(int state);

    void onBindResult(boolean succeed, Long loginType);

    /** A code request's answer (sent, or its error) or a bind error, for the tab of the mode. */
    void showCodeError(int mode, String msg);
}
