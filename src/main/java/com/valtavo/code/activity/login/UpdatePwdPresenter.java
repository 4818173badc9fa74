/*
 * Checks that the new password and its confirmation match. It then sends the change on a worker
 * thread and, on the main thread, either calls onUpdateSuccess or shows the backend's error as a
 * toast.
 */
package com.valtavo.code.activity.login;

import andbackend.Andbackend;

import com.valtavo.android.code.TaskRunner;
import com.valtavo.android.code.ToastUtils;
import com.valtavo.android.code.base.BasePresenter;
import com.valtavo.code.R;

/**
 * Changes the account password through the backend in the background.
 */
public class UpdatePwdPresenter extends BasePresenter<UpdatePwdView> {
    /** The last change asked for, sent again by retry(). */
    private Runnable lastRequest;

    public void updatePassword(String newPassword, String password, String confirmPassword) {
        // Stored before the check, so a retry after a mismatch repeats the same check and toast.
        lastRequest = () -> updatePassword(newPassword, password, confirmPassword);
        if (!newPassword.equals(confirmPassword)) {
            // A mismatch never reaches the backend.
            ToastUtils.show(R.string.pwd_mismatch);
            return;
        }
        TaskRunner.execute(new TaskRunner.Task<String>() {
            @Override
            public String doInBackground() {
                return Andbackend.updatePassword(newPassword, password);
            }

            @Override
            public void onResult(String error) {
                postToView(view -> {
                    if (error.isEmpty()) {
                        view.onUpdateSuccess();
                    } else {
                        // The toast runs inside postToView, so it is skipped once the view has
                        // detached.
                        ToastUtils.show(error);
                    }
                });
            }
        });
    }

    public void retry() {
        if (lastRequest != null) {
            lastRequest.run();
        }
    }
}
