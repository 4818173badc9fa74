/*
 * Runs a change-password form with three fields: newPasswordInput, passwordInput (bound to
 * modifyPasswordInput) and confirmPasswordInput. submitButton is enabled only while all three hold
 * non-blank text, and inputWatcher re-runs that check on every edit. A submit tap arrives through
 * OnClickEvent, is debounced for two seconds by canSubmit, and passes the trimmed values to
 * UpdatePwdPresenter. onUpdateSuccess closes the screen.
 */
package com.valtavo.code.activity.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavo.code.R;
import com.valtavo.code.activity.BaseActivity;

public class UpdatePwdActivity extends BaseActivity implements UpdatePwdView {

    private EditText newPasswordInput, passwordInput, confirmPasswordInput;
    private ImageView passwordEyeIcon, confirmEyeIcon;
    private Button submitButton;
    /**
     * Set back to true two seconds after each accepted submit tap.
     */
    private volatile boolean canSubmit = true;

    private void initViews() {
        newPasswordInput = findViewById(R.id.newPasswordInput);
        passwordInput = findViewById(R.id.modifyPasswordInput);
        confirmPasswordInput = findViewById(R.id.confirmPasswordInput);
        // The eye icon for passwordInput is looked up by the codeEyeIcon id.
        passwordEyeIcon = findViewById(R.id.codeEyeIcon);
        confirmEyeIcon = findViewById(R.id.confirmEyeIcon);
        submitButton = findViewById(R.id.submitButton);
    }

    /**
     * Adds only text watchers. submitButton gets no listener in this class, and its clicks are
     * handled in OnClickEvent.
     */
    private void initListeners() {
        newPasswordInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
        confirmPasswordInput.addTextChangedListener(inputWatcher);
        TextView title = findViewById(R.id.pageTitle);
        title.setText(getResources().getString(R.string.re_edit_pwd));
    }

    /**
     * Sends the values to the presenter in the order new, current, confirm, each trimmed. No
     * matching or length check happens here.
     */
    private void submitUpdate() {
        String newPassword = newPasswordInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();
        ((UpdatePwdPresenter) presenter).updatePassword(newPassword, password, confirmPassword);
    }

    /**
     * Enables only while all three trimmed fields are non-empty.
     */
    private void updateSubmitButtonState() {
        // Disabled first, so each early return below leaves the button off.
        submitButton.setEnabled(false);
        String newPassword = newPasswordInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(password))
            return;
        if (TextUtils.isEmpty(confirmPassword))
            return;
        submitButton.setEnabled(true);
    }

    private final TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit to any of the three fields, including deletions that empty a
            // field.
            updateSubmitButtonState();
        }
    };

    /**
     * Each eye layout's tag holds 0 for hidden or 1 for shown, and must parse as an integer before
     * the first click. newPasswordInput has no toggle here.
     */
    public void OnClickEvent(View v) {
        switch (v.getId()) {
            case R.id.codeEyeLayout://显示/隐藏 登录密码明文
                if (Integer.parseInt(v.getTag().toString()) == 0) {
                    passwordEyeIcon.setImageResource(R.drawable.icon_eye_open);
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    v.setTag(1);
                } else {
                    passwordEyeIcon.setImageResource(R.drawable.icon_eye_close);
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    v.setTag(0);
                }
                // Puts the cursor at the end. The trimmed length cannot exceed the text length, so
                // the index is valid.
                passwordInput.setSelection(passwordInput.getText().toString().trim().length());
                break;
            case R.id.confirmEyeLayout://显示/隐藏 登录密码明文
                if (Integer.parseInt(v.getTag().toString()) == 0) {
                    confirmEyeIcon.setImageResource(R.drawable.icon_eye_open);
                    confirmPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    v.setTag(1);
                } else {
                    confirmEyeIcon.setImageResource(R.drawable.icon_eye_close);
                    confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    v.setTag(0);
                }
                confirmPasswordInput.setSelection(confirmPasswordInput.getText().toString().trim().length());
                break;
            case R.id.submitButton:
                // A second tap within 2000 ms finds canSubmit false and is ignored.
                if (canSubmit) {
                    canSubmit = false;
                    submitUpdate();
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            canSubmit = true;
                        }
                    }, 2000);
                }
                break;
        }
    }

    public void OnLayoutBack(View view) {
        finish();
    }

    @Override
    protected void onRetry(String event) {
        ((UpdatePwdPresenter) presenter).retry();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_update_pwd;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
    }

    public UpdatePwdPresenter createPresenter() {
        return new UpdatePwdPresenter();
    }

    /**
     * Closes the form without passing any result back.
     */
    @Override
    public void onUpdateSuccess() {
        finish();
    }
}
