/*
 * Runs a screen that binds either a phone number or an email address to an account, switching
 * between two tabs that each have their own form. A user picks a country (phone only), asks for a
 * verification code and submits; requests go through a BindingPresenter, which reports back via
 * showCodeError and onBindResult. A single countdown counter and one Handler drive the resend
 * timer for whichever tab asked for a code, and switching tabs resets both. Once binding succeeds,
 * global session flags are set, a login event is posted and MainActivity replaces this screen.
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

import com.valtavo.code.MyApplication;
import com.valtavo.code.R;
import com.valtavo.code.activity.BaseActivity;
import com.valtavo.code.activity.MainActivity;
import com.valtavo.code.activity.login.view.BindingView;
import com.valtavo.code.bus.event.LoginSuccessEvent;
import com.valtavo.code.utils.AccountUtils;
import com.valtavo.code.utils.LoginType;
import com.valtavo.code.utils.PrefUtils;
import com.valtavo.code.utils.area.CountryActivity;
import com.valtavo.android.code.AppBus;
import com.valtavo.android.code.ToastUtils;
import com.valtavo.android.code.base.BasePresenter;

public class BindingActivity extends BaseActivity implements View.OnClickListener, BindingView {
    /**
     * These values serve as the mode field, as the mode argument of showCodeError and as the
     * Handler message what, so the tick branch chosen matches the tab that started it.
     */
    public static int MODE_PHONE = 1;
    public static int MODE_EMAIL = 2;
    public int mode = MODE_PHONE;
    /**
     * 60 means no countdown is running; both code buttons and showCodeError start a new request or
     * timer only when it equals 60, and both tabs share it.
     */
    private int countdown = 60;
    private LinearLayout phoneTabLayout;
    private LinearLayout emailTabLayout;
    private LinearLayout phoneForm;
    private LinearLayout countryLayout;
    private LinearLayout emailForm;
    private TextView phoneTabText;
    private TextView emailTabText;
    private TextView countryCodeText;
    private TextView phoneCodeButton;
    private TextView phoneErrorText;
    private TextView emailCodeButton;
    private TextView emailErrorText;
    private TextView hintText;
    private View phoneIndicator;
    private View emailIndicator;
    private ImageView passwordEyeIcon;
    private ImageView emailEyeIcon;
    private EditText phoneInput;
    private EditText codeInput;
    private EditText emailInput;
    private EditText referralInput;
    private EditText phonePasswordInput;
    private EditText emailPasswordInput;
    private EditText passwordInput;
    private EditText emailCodeInput;
    private Button submitButton;
    private String countryName;
    private String countryCode;
    /**
     * Cleared by submit before the presenter call and set back true two seconds after each submit
     * click, so repeated taps within that window are ignored.
     */
    private volatile boolean submittable = true;
    // Ticks the verification code countdown once per second; message what is the mode that requested the code
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Trace from 60: each tick decrements first, so tick 59 shows (1) and re-enables the
            // button, tick 60 shows (0), and tick 61 finds 0, restores the request text and stops
            // rescheduling.
            if (msg.what == 1) {
                // A tab switch changes mode, so the next tick for the old tab lands here and
                // resets the counter instead of continuing.
                if (countdown <= 0 || mode != 1) {
                    countdown = 60;
                    phoneCodeButton.setText(R.string.register_request_code);
                    return;
                }
                countdown--;
                String s = "(" + countdown + ")" + getString(R.string.register_seconds);
                phoneCodeButton.setText(s);
                countdownHandler.sendEmptyMessageDelayed(1, 1000);
                // The button is re-enabled one tick before the counter reaches zero, while its
                // text still shows a count.
                if (countdown == 1) {
                    phoneCodeButton.setEnabled(true);
                }
            } else if (msg.what == 2) {
                if (countdown <= 0 || mode != 2) {
                    countdown = 60;
                    emailCodeButton.setText(R.string.register_request_code);
                    return;
                }
                countdown--;
                String s = "(" + countdown + ")" + getString(R.string.register_seconds);
                emailCodeButton.setText(s);
                countdownHandler.sendEmptyMessageDelayed(2, 1000);
                if (countdown == 1) {
                    emailCodeButton.setEnabled(true);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops pending countdown ticks so none runs and touches views after the activity is gone.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_binding;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews must run first, because setupViews dereferences every view field it assigns.
        bindViews();
        setupViews();
    }

    /**
     * Its public (View) signature matches what an android:onClick layout attribute needs; it
     * closes the screen without binding.
     */
    public void OnLayoutBack(View view) {
        finish();
    }

    /**
     * Shared by six inputs; each edit re-checks whether the submit button may be enabled.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitState();
        }
    };

    /**
     * Clears every field in both forms and any error text, whichever tab is chosen, so data typed
     * on one tab never carries into the other.
     */
    private void setMode(int mode) {
        emailInput.setText("");
        phoneInput.setText("");
        codeInput.setText("");
        referralInput.setText("");
        phonePasswordInput.setText("");
        emailPasswordInput.setText("");
        passwordInput.setText("");
        emailCodeInput.setText("");
        countryCodeText.setText(R.string.register_choose_country);
        // Back to the idle value, so a code can be requested right away on the new tab.
        countdown = 60;
        phoneCodeButton.setText(R.string.bind_request_code);
        emailCodeButton.setText(R.string.bind_request_code);
        phoneErrorText.setVisibility(View.GONE);
        emailErrorText.setVisibility(View.GONE);

        if (mode == 1) {
            emailTabText.setTextColor(getResources().getColor(R.color.password_hint_text_color));
            phoneTabText.setTextColor(getResources().getColor(R.color.home_product_button_text));
            phoneTabText.getPaint().setFakeBoldText(true);
            phoneTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            emailTabText.getPaint().setFakeBoldText(false);
            emailTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            phoneIndicator.setVisibility(View.VISIBLE);
            emailIndicator.setVisibility(View.GONE);
            phoneForm.setVisibility(View.VISIBLE);
            emailForm.setVisibility(View.GONE);
            // The country label was just reset to the bare prompt, so this puts the chosen country
            // back when the phone tab is shown.
            updateCountryText();
        } else {
            emailTabText.setTextColor(getResources().getColor(R.color.home_product_button_text));
            phoneTabText.setTextColor(getResources().getColor(R.color.password_hint_text_color));
            phoneTabText.getPaint().setFakeBoldText(false);
            phoneTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            emailTabText.getPaint().setFakeBoldText(true);
            emailTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            phoneIndicator.setVisibility(View.GONE);
            emailIndicator.setVisibility(View.VISIBLE);
            phoneForm.setVisibility(View.GONE);
            emailForm.setVisibility(View.VISIBLE);
        }
        phoneTabText.postInvalidate();
        emailTabText.postInvalidate();
        // Assigned last, so the text watchers fired by the setText calls above still see the
        // previous mode.
        this.mode = mode;
    }

    private void bindViews() {
        phoneTabLayout = findViewById(R.id.binding_phone_tab);
        emailTabLayout = findViewById(R.id.binding_email_tab);
        phoneForm = findViewById(R.id.binding_phone_form);
        countryLayout = findViewById(R.id.binding_country_layout);
        emailForm = findViewById(R.id.binding_email_form);
        phoneTabText = findViewById(R.id.binding_phone_name);
        emailTabText = findViewById(R.id.binding_email_name);
        countryCodeText = findViewById(R.id.binding_country_code_text);
        phoneCodeButton = findViewById(R.id.binding_request_phone_code);
        phoneIndicator = findViewById(R.id.binding_phone_indicator);
        emailIndicator = findViewById(R.id.binding_email_indicator);
        passwordEyeIcon = findViewById(R.id.binding_account_password_eye);
        emailEyeIcon = findViewById(R.id.binding_email_password_eye);
        phoneInput = findViewById(R.id.binding_phone_input);
        codeInput = findViewById(R.id.binding_code_input);
        emailInput = findViewById(R.id.binding_email_input);
        referralInput = findViewById(R.id.binding_referral_input);
        phonePasswordInput = findViewById(R.id.binding_phone_password_input);
        emailPasswordInput = findViewById(R.id.binding_email_password_input);
        passwordInput = findViewById(R.id.binding_account_password_input);
        submitButton = findViewById(R.id.binding_submit_button);
        phoneErrorText = findViewById(R.id.binding_phone_error_text);
        emailCodeInput = findViewById(R.id.binding_email_code_input);
        emailCodeButton = findViewById(R.id.binding_request_email_code);
        emailErrorText = findViewById(R.id.binding_email_error_text);
        hintText = findViewById(R.id.binding_hint_text);
    }

    private void setupViews() {
        phoneTabLayout.setOnClickListener(this);
        emailTabLayout.setOnClickListener(this);
        countryLayout.setOnClickListener(this);
        phoneCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        emailCodeButton.setOnClickListener(this);
        // The referral and phone password fields get no watcher because submitting does not depend
        // on them.
        emailInput.addTextChangedListener(inputWatcher);
        phoneInput.addTextChangedListener(inputWatcher);
        codeInput.addTextChangedListener(inputWatcher);
        emailPasswordInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
        emailCodeInput.addTextChangedListener(inputWatcher);

        // Runs before the default country is loaded, so this call's updateCountryText finds no
        // country and leaves the prompt; it is called again below once a country is set.
        setMode(MODE_PHONE);

        // Default country as {name, number}
        String[] countryInfo = AccountUtils.getDefaultCountry(this);
        // Any non-empty array must hold at least two entries, or countryInfo[1] throws.
        if (countryInfo.length > 0) {
            countryName = countryInfo[0];
            countryCode = countryInfo[1];
            updateCountryText();
        }

        TextView tipsText = findViewById(R.id.binding_phone_tips_text);
        tipsText.setText(getResources().getString(R.string.bind_phone_tips));

        String hintMsg;
        // A positive global count is put into the hint; zero or less falls back to 3.
        if (MyApplication.bindHintCount > 0) {
            hintMsg = String.format(AppBus.getString(R.string.bind_hint), MyApplication.bindHintCount);
        } else {
            hintMsg = String.format(AppBus.getString(R.string.bind_hint), 3);
        }

        hintText.setText(hintMsg);
    }

    /**
     * Only ever enables the button; emptying a field afterwards leaves it enabled, and submit
     * repeats its own checks. Phone mode needs the number and the code, email mode needs the
     * address, the account password field and the code.
     */
    private void updateSubmitState() {
        if (mode == MODE_PHONE) {
            String phone = phoneInput.getText().toString().trim();
            String password = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
                return;
            }
        } else if (mode == MODE_EMAIL) {
            String email = emailInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            String code = emailCodeInput.getText().toString().trim();
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(code)) {
                return;
            }
        }
        // Reached when the required fields for the current mode are all non-blank after trimming.
        submitButton.setBackgroundResource(R.drawable.default_selector_button_bg);
        submitButton.setEnabled(true);
    }

    /**
     * Checks the current tab's fields in order and stops at the first failure with a toast; only a
     * full pass reaches the presenter.
     */
    private void submit() {
        if (mode == MODE_PHONE) {
            String phone = phoneInput.getText().toString().trim();
            String code = codeInput.getText().toString().trim();
            // The phone password is read but not checked, so an empty string may be sent.
            String password = phonePasswordInput.getText().toString().trim();
            // Country name and number must both be set, from the default lookup or from the
            // country picker result.
            if (TextUtils.isEmpty(countryName) || TextUtils.isEmpty(countryCode)) {
                ToastUtils.show(R.string.bind_phone_country_warning);
                return;
            }
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.show(R.string.login_phone_warning);
                return;
            } else if (TextUtils.isEmpty(code)) {
                ToastUtils.show(R.string.login_code_warning);
                return;
            }

            // Set only once every check passes; early returns leave the flag as it was.
            submittable = false;
            ((BindingPresenter) presenter).bindPhone(countryCode, phone, code, password);
        } else {
            String email = emailInput.getText().toString().trim();
            String code = emailCodeInput.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                ToastUtils.show(R.string.login_email_warning);
                return;
            } else if (!AccountUtils.isValidEmail(email)) {
                ToastUtils.show(R.string.error_invalid_email);
                return;
            } else if (TextUtils.isEmpty(code)) {
                ToastUtils.show(R.string.login_code_warning);
                return;
            }

            // Referral and the account password are optional here and may be sent as empty
            // strings.
            String referral = referralInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            submittable = false;
            // The password is passed both as password and as its confirmation
            ((BindingPresenter) presenter).bindEmail(email, password, password, referral, code);
        }
    }

    /**
     * Handles the two eye toggles; each view's tag must hold 0 or 1 as text, or parseInt throws.
     */
    public void OnClickEvent(View view) {
        switch (view.getId()) {
            case R.id.binding_account_password_eye_layout:
                // Tag 0 means hidden: show plain text, switch to the hide icon and store 1; tag 1
                // reverses all three.
                if (Integer.parseInt(view.getTag().toString()) == 0) {
                    passwordEyeIcon.setImageResource(R.drawable.login_password_visibility_hide);
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    view.setTag(1);
                } else {
                    passwordEyeIcon.setImageResource(R.drawable.login_password_visibility);
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    view.setTag(0);
                }
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the trimmed text, a value never past the real length.
                passwordInput.setSelection(passwordInput.getText().toString().trim().length());
                break;
            case R.id.binding_email_password_eye_layout:
                if (Integer.parseInt(view.getTag().toString()) == 0) {
                    emailEyeIcon.setImageResource(R.drawable.login_password_visibility_hide);
                    emailPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    view.setTag(1);
                } else {
                    emailEyeIcon.setImageResource(R.drawable.login_password_visibility);
                    emailPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    view.setTag(0);
                }
                emailPasswordInput.setSelection(emailPasswordInput.getText().toString().trim().length());
                break;
        }
    }

    /**
     * Writes only when both parts are present, e.g. name Chile and number 56 give the prompt, four
     * spaces, then "Chile  (+56)"; otherwise the current text stays.
     */
    private void updateCountryText() {
        if (!TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(countryCode)) {
            String text = getResources().getString(R.string.register_choose_country) + "    "
                    + countryName + "  (+" + countryCode + ")";
            countryCodeText.setText(text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12 is the request code used when opening CountryActivity, so only the picker's result is
        // handled here.
        if (resultCode == RESULT_OK && requestCode == 12) {
            // A successful picker result must carry extras with both keys; null extras would throw
            // here.
            Bundle bundle = data.getExtras();
            countryName = bundle.getString("countryName");
            countryCode = bundle.getString("countryNumber");
            updateCountryText();
        }
    }

    /**
     * Shows the presenter's message under the tab's form and starts that tab's countdown, first
     * tick after one second, but only if none is running.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void showCodeError(int mode, String msg) {
        if (mode == MODE_PHONE) {
            phoneErrorText.setVisibility(View.VISIBLE);
            phoneErrorText.setText(msg);
            // Any other value means a countdown is already running, so the user is told to wait
            // instead of starting a second ticker.
            if (countdown == 60) {
                countdownHandler.sendEmptyMessageDelayed(MODE_PHONE, 1000);
            } else {
                ToastUtils.show(R.string.error_please_request_verification_code_later);
            }
        } else if (mode == MODE_EMAIL) {
            emailErrorText.setVisibility(View.VISIBLE);
            emailErrorText.setText(msg);
            if (countdown == 60) {
                countdownHandler.sendEmptyMessageDelayed(MODE_EMAIL, 1000);
            } else {
                ToastUtils.show(R.string.error_please_request_verification_code_later);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.binding_country_layout:
                startActivityForResult(new Intent(BindingActivity.this, CountryActivity.class), 12);
                break;
            case R.id.binding_phone_tab:
                setMode(MODE_PHONE);
                break;
            case R.id.binding_email_tab:
                setMode(MODE_EMAIL);
                break;
            case R.id.binding_request_phone_code:
                // The button is locked for two seconds to block double taps; the re-enable runs
                // even when a check below returns early.
                phoneCodeButton.setEnabled(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        phoneCodeButton.setEnabled(true);
                    }
                }, 2000);
                // Not trimmed, so input made only of spaces passes the empty check and is sent.
                String phone = phoneInput.getText().toString();
                if (TextUtils.isEmpty(countryName) || TextUtils.isEmpty(countryCode)) {
                    ToastUtils.show(R.string.bind_phone_country_warning);
                    return;
                }
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.show(R.string.login_phone_warning);
                    return;
                }
                // A countdown still running from an earlier request blocks a new one.
                if (countdown == 60) {
                    ((BindingPresenter) presenter).requestPhoneCode(phone, countryCode);
                } else {
                    ToastUtils.show(R.string.error_please_request_verification_code_later);
                }
                break;
            case R.id.binding_request_email_code:
                emailCodeButton.setEnabled(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        emailCodeButton.setEnabled(true);
                    }
                }, 2000);
                String email = emailInput.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    ToastUtils.show(R.string.login_email_warning);
                    return;
                }
                if (countdown == 60) {
                    ((BindingPresenter) presenter).requestEmailCode(email);
                } else {
                    ToastUtils.show(R.string.error_please_request_verification_code_later);
                }
                break;
            case R.id.binding_submit_button:
                // The two-second reset is scheduled after every accepted click, even when submit
                // stopped at a failed check.
                if (submittable) {
                    submit();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            submittable = true;
                        }
                    }, 2000);
                }
                break;
        }
    }

    /**
     * A retry from the base activity is handed straight to the presenter.
     */
    @Override
    protected void onRetry(String action) {
        ((BindingPresenter) presenter).retry();
    }

    /**
     * State changes are ignored by this screen.
     */
    @Override
    public void onStateChanged(int state) {

    }

    @Override
    public void onBindResult(boolean succeed, Long loginType) {
        // A failed bind does nothing here; errors reach the user through showCodeError.
        if (succeed) {
            // UNCHANGED keeps the stored flag as it is. Any other type sets the flag true
            // only for ENABLED and saves it.
            if (loginType != LoginType.UNCHANGED) {
                MyApplication.loginTypeFlag = loginType == LoginType.ENABLED;
                PrefUtils.saveLoginType(this, MyApplication.loginTypeFlag);
            }

            // The event is posted before the session flags below are set.
            AppBus.post(new LoginSuccessEvent());

            // Marks the session as a signed-in, non-guest account whose data needs reloading, then
            // replaces this screen with MainActivity.
            MyApplication.loggedIn = true;
            MyApplication.accountChanged = true;
            MyApplication.needRefresh = true;
            MyApplication.guestMode = false;
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public BasePresenter createPresenter() {
        // Every cast of presenter to BindingPresenter in this class assumes it is what this
        // returns.
        return this.newPresenter();
    }

    /**
     * Public and non-final, so a subclass can supply its own BindingPresenter through this method.
     */
    public BindingPresenter newPresenter() {
        return new BindingPresenter();
    }
}
