/*
 * Each public method wraps its backend work in a Runnable and hands it to request, which remembers
 * it for retry and runs it on a worker thread. The work posts its own answer to the view through
 * postToView, so the task's onResult does nothing. answer maps a login result code to one view
 * callback and always ends with onCheckFinished.
 */
package com.valtavo.code.activity.login;

import andbackend.Andbackend;
import andbackend.ConfigStatus;

import com.valtavo.android.code.AppBus;
import com.valtavo.android.code.TaskRunner;
import com.valtavo.android.code.base.BasePresenter;
import com.valtavo.code.R;
import com.valtavo.code.bus.event.LoginEvent;

/**
 * Asks the backend for the config, a verification code and the login, each in the background,
 * and answers through LoginView.
 */
public class LoginPresenter extends BasePresenter<LoginView> {
    private Runnable lastRequest;

    public void loadConfig() {
        request(() -> {
            ConfigStatus status = Andbackend.getConfigStatus();
            postToView(view -> view.setConfigStatus(status));
        });
    }

    /**
     * A sent code is shown like an error, since that message starts the resend countdown.
     */
    public void sendCode(String phone, String countryCode) {
        request(() -> {
            // The dialing code is joined with no separator, e.g. "44" and "7700900000" send
            // "447700900000".
            String error = Andbackend.sendCode(countryCode + phone);
            String message = error.isEmpty() ? AppBus.getString(R.string.login_code_sent) : error;
            postToView(view -> view.showErrorMessage(message));
        });
    }

    public void login(long mode, String region, String account, String password, String deviceId) {
        // Both login paths share answer, so a device limit or an expired code from either one
        // opens the same dialogs.
        request(() -> answer(Andbackend.login(mode, region, account, password, deviceId)));
    }

    /**
     * Logs in past the device limit; the account carries the dialing code in mode 1.
     */
    public void forceLogin(String account, String password) {
        request(() -> answer(Andbackend.forceLogin(account, password)));
    }

    /**
     * Sends the last request again.
     */
    public void retry() {
        if (lastRequest != null) {
            request(lastRequest);
        }
    }

    private void answer(long result) {
        // Read on the worker immediately after the login call, and captured for the main-thread
        // lambda.
        long type = Andbackend.getLoginType();
        String error = Andbackend.lastError();
        if (result == Andbackend.LOGIN_OK) {
            // LoginEvent is posted on AppBus from the worker thread, before the view hears of the
            // success.
            AppBus.post(new LoginEvent());
        }
        postToView(view -> {
            if (result == Andbackend.LOGIN_OK) {
                view.onLoginSuccess(type);
            } else if (result == Andbackend.LOGIN_FAILED) {
                view.showErrorMessage(error);
            } else if (result == Andbackend.LOGIN_DEVICE_LIMIT) {
                view.showLimitDevicesDialog();
            } else if (result == Andbackend.LOGIN_CODE_EXPIRED) {
                // A result matching none of the four codes shows nothing, but still reaches
                // onCheckFinished.
                view.showCodeDialog();
            }
            view.onCheckFinished();
        });
    }

    private void request(Runnable work) {
        // Only the work is stored, so retry repeats it with the same captured arguments.
        lastRequest = work;
        TaskRunner.execute(new TaskRunner.Task<Void>() {
            @Override
            public Void doInBackground() {
                work.run();
                return null;
            }

            @Override
            public void onResult(Void data) {
            }
        });
    }
}
