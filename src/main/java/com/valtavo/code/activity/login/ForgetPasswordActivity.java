/*
 * Runs a password-reset screen with two modes: mode 1 is an account form with country,
 * verification code, new password and confirmation, and mode 2 is a phone-number form. The tabs
 * call switchMode, which clears every input and swaps the visible panels. A single TextWatcher
 * rechecks the fields after each edit to enable the submit button. Clicks go through onClick: the
 * country row opens a picker with request code 12, and send-code and submit validate their fields
 * before calling the presenter field cast to ResetPresenter. The presenter replies through
 * onResetSuccess and showSendCodeError, and the latter can start a 60-tick countdown on
 * countdownHandler.
 */
package com.valtavo.code.activity.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.android.code.base.BasePresenter;
import com.valtavo.android.code.ToastUtils;
import com.valtavo.code.R;
import com.valtavo.code.activity.BaseActivity;
import com.valtavo.code.activity.MainActivity;
import com.valtavo.code.utils.area.CountryActivity;
import com.valtavo.code.utils.AccountUtils;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener , ForgetPasswordContract.ForgetPasswordView {

    /**
     * Set to 1 for the account form; any other value, in practice 2, means the phone form. Only
     * switchMode writes it, and updateSubmitState and submit read it to decide which fields are
     * required.
     */
    public int mode = 1;

    /* Controls */
    private LinearLayout accountTabLayout, phoneTabLayout, accountForm, countryLayout, phoneForm;
    private TextView accountTabText, phoneTabText, titleText, sendCodeButton, errorText;
    private View accountPanel, phonePanel;
    private ImageView confirmEyeIcon, passwordEyeIcon;
    private EditText accountInput, codeInput, phoneInput, passwordInput, confirmPasswordInput;
    private Button submitButton;

    /**
     * Filled from AccountUtils' default or from the picker result. Both must be non-empty before
     * the title shows them, before a code is sent and before a mode-1 submit goes ahead.
     */
    private String countryName, countryCode;

    /* Mode switch */
    private void switchMode(int targetMode) {
        // Each setText("") here fires inputWatcher, so updateSubmitState runs five times during a
        // switch.
        phoneInput.setText("");
        accountInput.setText("");
        codeInput.setText("");
        passwordInput.setText("");
        confirmPasswordInput.setText("");
        titleText.setText(R.string.fmt_reset_by_account);

        // Target 1 bolds the account tab and sets it to 18sp against 16sp for the phone tab, shows
        // the account panel and form, and adds the country to the title. Every other target takes
        // the phone branch.
        if (targetMode == 1) {
            accountTabText.getPaint().setFakeBoldText(true);
            accountTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            phoneTabText.getPaint().setFakeBoldText(false);
            phoneTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            accountPanel.setVisibility(View.VISIBLE);
            phonePanel.setVisibility(View.GONE);
            accountForm.setVisibility(View.VISIBLE);
            phoneForm.setVisibility(View.GONE);
            updateCountryText();
        } else {
            accountTabText.getPaint().setFakeBoldText(false);
            accountTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            phoneTabText.getPaint().setFakeBoldText(true);
            phoneTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            accountPanel.setVisibility(View.GONE);
            phonePanel.setVisibility(View.VISIBLE);
            accountForm.setVisibility(View.GONE);
            phoneForm.setVisibility(View.VISIBLE);
        }
        // The fake-bold flag is set straight on the Paint, which does not request a redraw by
        // itself, so both tabs are invalidated explicitly.
        accountTabText.postInvalidate();
        phoneTabText.postInvalidate();
        // Mode is assigned last, so the watcher calls fired by the clears above still see the
        // previous mode.
        mode = targetMode;
    }

    /* Lifecycle */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews must run first, because setupViews dereferences the fields it fills.
        bindViews();
        setupViews();
    }

    private void bindViews() {
        accountTabLayout = findViewById(R.id.account_tab_ly);
        phoneTabLayout   = findViewById(R.id.phone_tab_ly);
        accountForm      = findViewById(R.id.account_forget_ly);
        countryLayout    = findViewById(R.id.country_ly);
        phoneForm        = findViewById(R.id.phone_forget_ly);
        accountTabText   = findViewById(R.id.account_tab_tv);
        phoneTabText     = findViewById(R.id.phone_tab_tv);
        titleText        = findViewById(R.id.title_tv);
        sendCodeButton   = findViewById(R.id.send_code_tv);
        accountPanel     = findViewById(R.id.account_panel);
        phonePanel       = findViewById(R.id.phone_panel);
        confirmEyeIcon   = findViewById(R.id.second_eye_iv);
        passwordEyeIcon  = findViewById(R.id.first_eye_iv);
        accountInput     = findViewById(R.id.account_phone_et);
        codeInput        = findViewById(R.id.code_et);
        phoneInput       = findViewById(R.id.phone_number_et);
        passwordInput    = findViewById(R.id.password_et);
        confirmPasswordInput = findViewById(R.id.confirm_password_et);
        submitButton     = findViewById(R.id.goto_reset_btn);
        errorText        = findViewById(R.id.error_tips_tv);
    }

    private void setupViews() {
        accountTabLayout.setOnClickListener(this);
        phoneTabLayout.setOnClickListener(this);
        countryLayout.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        phoneInput.addTextChangedListener(inputWatcher);
        accountInput.addTextChangedListener(inputWatcher);
        codeInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
        confirmPasswordInput.addTextChangedListener(inputWatcher);

        // The screen opens in phone mode. The phone branch of switchMode never updates the title
        // with the country, but the lines below do once a default is found.
        switchMode(2);

        // Index 0 is read as the name and index 1 as the code. An empty array leaves both null, so
        // sending a code or submitting in mode 1 prompts the user to choose a location.
        final String[] countryInfo = AccountUtils.getDefaultCountry(this);
        if (countryInfo.length > 0) {
            countryName = countryInfo[0];
            countryCode = countryInfo[1];
            updateCountryText();
        }
        TextView header = findViewById(R.id.status_bar_txt);
        header.setText(getResources().getString(R.string.register_title));
    }

    /* Country text */
    private void updateCountryText() {
        // If either value is empty, the title keeps its previous text. With name Spain and code
        // 34, the title becomes the format string, four spaces, "Spain", two spaces and "(+34)".
        if (!TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(countryCode)) {
            final String display = getResources().getString(R.string.fmt_reset_by_account)
                    + "    " + countryName
                    + "  (+" + countryCode + ")";
            titleText.setText(display);
        }
    }

    /* Button states */
    private void updateSubmitState() {
        // This method only ever enables the button. When a required trimmed field is empty it
        // returns early and leaves the button's state as it was. Mode 1 needs account, code and
        // password, and the confirmation is checked later in submit. Mode 2 needs only the phone
        // number.
        if (mode == 1) {
            String account  = accountInput.getText().toString().trim();
            String code     = codeInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(code) || TextUtils.isEmpty(password))
                return;
        } else if (mode == 2) {
            String phone = phoneInput.getText().toString().trim();
            if (TextUtils.isEmpty(phone))
                return;
        }
        submitButton.setEnabled(true);
    }

    /**
     * One watcher instance serves all five inputs, and only afterTextChanged does any work.
     */
    private final TextWatcher inputWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable s) {
            updateSubmitState();
        }
    };

    /* Click dispatch */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_tab_ly:
                switchMode(1);
                break;

            case R.id.phone_tab_ly:
                switchMode(2);
                break;

            case R.id.country_ly:
                // The request code 12 must match the check in onActivityResult.
                startActivityForResult(new Intent(ForgetPasswordActivity.this, CountryActivity.class),
                        12);
                break;

            case R.id.send_code_tv:
                // Disabling the send button for 2 seconds through the posted runnable absorbs
                // repeated taps. The validation failures below re-enable it at once.
                sendCodeButton.setEnabled(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCodeButton.setEnabled(true);
                    }
                }, 2000);
                // The account is not trimmed here, unlike in submit, so it goes to the presenter
                // exactly as typed.
                String account = accountInput.getText().toString();
                if (TextUtils.isEmpty(countryName) || TextUtils.isEmpty(countryCode)) {
                    ToastUtils.show(R.string.select_location_empty);
                    sendCodeButton.setEnabled(true);
                    return;
                }
                // A code is requested only while countdown holds its idle value of 60, meaning no
                // countdown is running. Otherwise the user sees the send_is_waiting toast.
                if (TextUtils.isEmpty(account)) {
                    ToastUtils.show(R.string.enter_account_rule);
                    sendCodeButton.setEnabled(true);
                } else if (countdown == 60) {
                    ((ResetPresenter) presenter).sendVerifyCode(account, countryCode);
                } else {
                    ToastUtils.show(R.string.send_is_waiting);
                }
                break;

            case R.id.goto_reset_btn:
                // The canClick flag allows submit to run at most once per 2 seconds. The posted
                // runnable sets it back to true.
                if (canClick) {
                    canClick = false;
                    submit();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            canClick = true;
                        }
                    }, 2000);
                }
                break;
        }
    }

    /* Submit */
    private void submit() {
        // The checks run in order, and the first failure shows its toast and returns. Mode 1
        // checks country, account, code, password and password match before calling resetPassword
        // with the country code first.
        if (mode == 1) {
            String account  = accountInput.getText().toString().trim();
            String code     = codeInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();

            if (TextUtils.isEmpty(countryName) || TextUtils.isEmpty(countryCode)) {
                ToastUtils.show(R.string.select_location_empty);
                return;
            }
            if (TextUtils.isEmpty(account)) {
                ToastUtils.show(R.string.enter_account_rule);
                return;
            }
            if (TextUtils.isEmpty(code)) {
                ToastUtils.show(R.string.verify_code_rule);
                return;
            }
            if (TextUtils.isEmpty(password)) {
                ToastUtils.show(R.string.new_pwd_rule);
                return;
            }
            // Both sides are trimmed, so "abc " and "abc" count as matching.
            if (!password.equals(confirmPasswordInput.getText().toString().trim())) {
                ToastUtils.show(R.string.pwd_mismatch);
                return;
            }
            ((ResetPresenter) presenter).resetPassword(countryCode, account, code, password);

        } else {
            // The else branch covers every mode other than 1. An empty phone number is rejected
            // first, then one that fails AccountUtils.isValidPhone, and only after that is
            // requestReset called with an empty second argument.
            String phone = phoneInput.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.show(R.string.phone_number_empty);
                return;
            }
            if (!AccountUtils.isValidPhone(phone)) {
                ToastUtils.show(R.string.phone_number_error);
                return;
            }
            ((ResetPresenter) presenter).requestReset(phone, "");
        }
    }

    /* Eye toggle */
    public void OnClickEvent(final View v) {
        // Each toggle expects the tapped view's tag to already hold 0 (hidden) or 1 (shown),
        // because the tag's string form is parsed as an int.
        switch (v.getId()) {
            case R.id.second_eye_ly:
                // For tag 0, HideReturnsTransformationMethod shows the plain text, the icon
                // switches to the open eye and the tag flips to 1. The else branch masks the field
                // again and sets the tag back to 0.
                if (Integer.parseInt(v.getTag().toString()) == 0) {
                    passwordEyeIcon.setImageResource(R.drawable.icon_eye_open);
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    v.setTag(1);
                } else {
                    passwordEyeIcon.setImageResource(R.drawable.icon_eye);
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    v.setTag(0);
                }
                break;

            case R.id.first_eye_ly:
                if (Integer.parseInt(v.getTag().toString()) == 0) {
                    confirmEyeIcon.setImageResource(R.drawable.icon_eye_open);
                    confirmPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    v.setTag(1);
                } else {
                    confirmEyeIcon.setImageResource(R.drawable.icon_eye);
                    confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    v.setTag(0);
                }
                break;
        }
    }

    /**
     * Closes the screen without setting a result.
     */
    public void OnLayoutBack(View v) {
        finish();
    }

    /* Activity callbacks */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to request 12 is handled. The name is read from the "countryName"
        // extra and the code from "countryNumber", and the title is then refreshed.
        if (resultCode == RESULT_OK && requestCode == 12) {
            final Bundle extras = data.getExtras();
            countryName = extras.getString("countryName");
            countryCode = extras.getString("countryNumber");
            updateCountryText();
        }
    }

    /* MVP presenter bridge */
    @Override
    public BasePresenter createPresenter() {
        // Delegating to buildPresenter ensures the presenter is a ResetPresenter, which the casts
        // elsewhere in this class depend on.
        return buildPresenter();
    }

    public ResetPresenter buildPresenter() {
        return new ResetPresenter();
    }

    @Override
    public void onResetSuccess() {
        // Finishing after opening MainActivity takes this screen off the back stack.
        startActivity(new Intent(ForgetPasswordActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Passes the retry to the presenter's handleResetError.
     */
    @Override
    protected void onRetry(String errorMsg) {
        ((ResetPresenter) presenter).handleResetError();
    }

    /* Countdown logic */
    private int countdown = 60;
    /**
     * The flag is volatile, so every thread reads its latest value.
     */
    private volatile boolean canClick = true;

    @SuppressLint("WrongConstant")
    @Override
    public void showSendCodeError(String errorMsg) {
        // The message is shown in errorText. The countdown starts only when idle at 60, with its
        // first tick one second later.
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(errorMsg);
        if (countdown == 60) {
            countdownHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            ToastUtils.show(R.string.send_is_waiting);
        }
    }

    /**
     * Each message decrements countdown, shows "(n)" followed by the wait text, and schedules the
     * next message one second later. When countdown reaches 1 the button is re-enabled. The step
     * from 1 shows "(0)", and the next message resets countdown to 60 and restores the label
     * without scheduling another. A full run is therefore 61 messages, about 61 seconds.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (countdown > 0) {
                countdown--;
                String timeText = "(" + countdown + ")" + getString(R.string.wait_aminutes);
                sendCodeButton.setText(timeText);
                countdownHandler.sendEmptyMessageDelayed(0, 1000);
                if (countdown == 1) {
                    sendCodeButton.setEnabled(true);
                }
            } else {
                countdown = 60;
                sendCodeButton.setText(R.string.getmobileverifycode);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removing pending countdown messages stops ticks from updating sendCodeButton after the
        // activity is destroyed.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        // Supplies the layout resource for this screen.
        return R.layout.forgetpassword;
    }
}
