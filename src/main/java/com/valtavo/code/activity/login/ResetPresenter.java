/*
 * Each public method pairs a backend Call, which returns an empty string on success or an error
 * message otherwise, with the view action to take on success, and passes both to request. request
 * stores a closure for handleResetError and runs the call on a worker. Back on the main thread it
 * posts either the success action or showSendCodeError with the error.
 */
package com.valtavo.code.activity.login;

import andbackend.Andbackend;

import com.valtavo.android.code.AppBus;
import com.valtavo.android.code.TaskRunner;
import com.valtavo.android.code.ToastUtils;
import com.valtavo.android.code.base.BasePresenter;
import com.valtavo.code.R;

/**
 * Password reset by phone or by a code sent to the account, through the backend in the background.
 */
public class ResetPresenter extends BasePresenter<ForgetPasswordContract.ForgetPasswordView> {
    /** The last request, run again by handleResetError(). */
    private Runnable lastRequest;

    /** A reset code goes to the phone; the user is told so. */
    public void requestReset(String phone, String region) {
        // This runs through postToView, so the toast shows only while a view is attached, even
        // though it ignores the view.
        request(() -> Andbackend.requestReset(phone, region), view -> ToastUtils.show(R.string.reset_request_sent));
    }

    /** The code goes to the phone under the country's dialing code. */
    public void sendVerifyCode(String account, String countryCode) {
        // The dialing code is joined with no separator, e.g. "33" and "612345678" send
        // "33612345678".
        request(() -> Andbackend.sendCode(countryCode + account), view -> view.showSendCodeError(AppBus.getString(R.string.code_sent)));
    }

    public void resetPassword(String countryCode, String account, String code, String password) {
        request(() -> Andbackend.resetPassword(countryCode, account, code, password), view -> view.onResetSuccess());
    }

    public void handleResetError() {
        if (lastRequest != null) {
            // Repeats the last call with the same arguments, even if that call succeeded.
            lastRequest.run();
        }
    }

    /**
     * Runs the call ("" or an error message) in the background; an error is shown in the error text.
     */
    private void request(Call call, ViewAction<ForgetPasswordContract.ForgetPasswordView> success) {
        // The closure calls request again, so a repeated call stores an equal closure and posts
        // its answer the same way.
        lastRequest = () -> request(call, success);
        TaskRunner.execute(new TaskRunner.Task<String>() {
            @Override
            public String doInBackground() {
                return call.run();
            }

            @Override
            public void onResult(String error) {
                postToView(error.isEmpty() ? success : view -> view.showSendCodeError(error));
            }
        });
    }

    private interface Call {
        String run();
    }
}
