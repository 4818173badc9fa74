/*
 * Turns the binding screen's code and bind requests into backend calls. Each public method wraps
 * its Andbackend call in a Call and passes it to request. request remembers the call for retry,
 * marks the screen busy, runs the call on a worker and reports back on the main thread. Every call
 * returns an empty string on success or an error message otherwise; bind calls also read the new
 * login type.
 */
package com.valtavo.code.activity.login;

import andbackend.Andbackend;

import com.valtavo.android.code.AppBus;
import com.valtavo.android.code.TaskRunner;
import com.valtavo.android.code.base.BasePresenter;
import com.valtavo.code.R;
import com.valtavo.code.activity.login.view.BindingView;

/**
 * Code requests and binding of a phone or an email, through the backend in the background.
 */
public class BindingPresenter extends BasePresenter<BindingView> {
    /** The last request, run again by retry(). */
    private Runnable lastRequest;

    public void requestPhoneCode(String phone, String countryCode) {
        // The country code is joined with no separator, e.g. "86" and "5550100" send "865550100".
        requestCode(BindingActivity.MODE_PHONE, countryCode + phone);
    }

    public void requestEmailCode(String email) {
        requestCode(BindingActivity.MODE_EMAIL, email);
    }

    public void bindPhone(String countryCode, String phone, String code, String password) {
        request(BindingActivity.MODE_PHONE, true, () -> Andbackend.bindPhone(countryCode, phone, code, password));
    }

    public void bindEmail(String email, String password, String confirm, String referral, String code) {
        request(BindingActivity.MODE_EMAIL, true, () -> Andbackend.bindEmail(email, password, confirm, referral, code));
    }

    public void retry() {
        if (lastRequest != null) {
            lastRequest.run();
        }
    }

    private void requestCode(int mode, String account) {
        request(mode, false, () -> Andbackend.sendCode(account));
    }

    /**
     * Runs the call ("" or an error message) in the background. A sent code is reported like an
     * error, as that starts the tab's countdown; a bind success reports the login type.
     */
    private void request(int mode, boolean bind, Call call) {
        // retry enters request again with the same arguments, so it marks the screen busy again
        // and replaces lastRequest with an equal closure.
        lastRequest = () -> request(mode, bind, call);
        postToView(view -> view.onStateChanged(1));
        TaskRunner.execute(new TaskRunner.Task<String>() {
            // Written by doInBackground and read only in onResult, which follows it.
            private long loginType;

            @Override
            public String doInBackground() {
                String error = call.run();
                // On a code request, an empty error instead becomes the code_sent text in
                // onResult.
                if (bind && error.isEmpty()) {
                    loginType = Andbackend.getLoginType();
                }
                return error;
            }

            @Override
            public void onResult(String error) {
                // onResult already runs on the main thread; postToView adds the check that a view
                // is still attached.
                postToView(view -> {
                    view.onStateChanged(0);
                    if (bind && error.isEmpty()) {
                        view.onBindResult(true, loginType);
                    } else {
                        view.showCodeError(mode, error.isEmpty() ? AppBus.getString(R.string.code_sent) : error);
                    }
                });
            }
        });
    }

    private interface Call {
        String run();
    }
}
