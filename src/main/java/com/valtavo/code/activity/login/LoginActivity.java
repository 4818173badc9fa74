/*
 * Drives a two-tab phone login screen. Tab 1 takes passwordPhoneInput, a selected country code and
 * verificationCodeInput; tab 2 takes codePhoneInput and passwordInput with no region. Every edit
 * to those four fields re-runs updateSubmitButtonState, and switchMode clears all inputs and swaps
 * the visible panel before storing mode. submitLogin reads the current tab's fields and hands
 * them, with the device id, to LoginPresenter. The presenter answers through the LoginView
 * callbacks, which show an error, the device-limit dialog or the code dialog, or move on to
 * MainActivity; countdown with its handler limits code requests, and canSubmit allows one login
 * tap per two seconds.
 */
package com.valtavo.code.activity.login;

import andbackend.ConfigStatus;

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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.android.code.AppBus;
import com.valtavo.android.code.ToastUtils;
import com.valtavo.code.MyApplication;
import com.valtavo.code.R;
import com.valtavo.code.activity.BaseActivity;
import com.valtavo.code.activity.MainActivity;
import com.valtavo.code.bus.event.LoginSuccessEvent;
import com.valtavo.code.dialog.ConfirmDialog;
import com.valtavo.code.utils.AccountUtils;
import com.valtavo.code.utils.AppUtils;
import com.valtavo.code.utils.LoginType;
import com.valtavo.code.utils.PrefUtils;
import com.valtavo.code.utils.area.CountryActivity;

public class LoginActivity extends BaseActivity implements View.OnClickListener, LoginView {

    // Selected login tab: 1 or 2
    public int mode = 1;
    private Button loginButton;
    private EditText passwordInput;
    private EditText verificationCodeInput;
    private Button registerButton;
    private TextView forgetPasswordText;
    private TextView bindingText;
    private EditText passwordPhoneInput;
    private EditText codePhoneInput;
    private LinearLayout passwordPanel, codePanel;
    private TextView passwordTabText, codeTabText;
    private View passwordPanelView, codePanelView;
    private TextView countryCodeText;
    private LinearLayout passwordTabLayout, codeTabLayout;
    private LinearLayout countryLayout;
    private EditText codeLoginPasswordInput;
    private ImageView passwordEyeIcon, codeEyeIcon;
    private String countryName, countryCode;
    private TextView sendCodeButton;
    /**
     * Seconds left before another code may be requested. Exactly 60 means no countdown is running,
     * which onClick and showErrorMessage both test before acting.
     */
    private int countdown = 60;
    private TextView errorText;
    private View dialogMask;
    /**
     * Cleared on an accepted login tap and set back two seconds later by a posted runnable, so
     * taps in between are ignored.
     */
    private volatile boolean canSubmit = true;
    /**
     * Null until the presenter calls setConfigStatus after loadConfig; showLimitDevicesDialog
     * falls back to a default while it is null.
     */
    private ConfigStatus configStatus;
    /**
     * Both dialogs are built lazily on first use and then reused for every later call.
     */
    private ConfirmDialog limitDevicesDialog;
    private ConfirmDialog codeDialog;

    /**
     * Clears all five inputs first. Each setText fires inputWatcher, which disables the login
     * button, so the button starts off on the newly shown tab. mode is stored only at the end, so
     * those watcher runs still see the old mode. The country label is reset to its bare string,
     * and only tab 1 puts the selected country back.
     */
    private void switchMode(int mode) {
        codePhoneInput.setText("");
        passwordPhoneInput.setText("");
        codeLoginPasswordInput.setText("");
        passwordInput.setText("");
        verificationCodeInput.setText("");
        countryCodeText.setText(R.string.country_code);
        if (mode == 1) {
            codeTabText.setTextColor(getResources().getColor(R.color.tab_black));
            passwordTabText.setTextColor(getResources().getColor(R.color.tab_selected_color));
            passwordTabText.getPaint().setFakeBoldText(true);
            passwordTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            codeTabText.getPaint().setFakeBoldText(false);
            codeTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            passwordPanelView.setVisibility(View.VISIBLE);
            codePanelView.setVisibility(View.GONE);
            passwordPanel.setVisibility(View.VISIBLE);
            codePanel.setVisibility(View.GONE);
            showCountryCode();
        } else {
            codeTabText.setTextColor(getResources().getColor(R.color.tab_selected_color));
            passwordTabText.setTextColor(getResources().getColor(R.color.tab_black));
            passwordTabText.getPaint().setFakeBoldText(false);
            passwordTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            codeTabText.getPaint().setFakeBoldText(true);
            codeTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            passwordPanelView.setVisibility(View.GONE);
            codePanelView.setVisibility(View.VISIBLE);

            passwordPanel.setVisibility(View.GONE);
            codePanel.setVisibility(View.VISIBLE);
        }
        // Requests a redraw of both tab labels so the fake-bold Paint change shows at once.
        passwordTabText.postInvalidate();
        codeTabText.postInvalidate();
        this.mode = mode;

    }

    /**
     * Wired to bindingText in initListeners, so that link opens ForgetPasswordActivity, the same
     * screen as onForgotPasswordLinkClick.
     */
    private void onForgetPasswordClick(View v) {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        startActivity(intent);
    }

    private void onForgotPasswordLinkClick(View v) {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Wired to registerButton in initListeners, so the register button opens BindingActivity.
     */
    private void onBindingClick(View v) {
        Intent intent = new Intent(this, BindingActivity.class);
        startActivity(intent);
    }


    /**
     * Binds every view field. It must run before initListeners, which dereferences these fields.
     */
    private void initViews() {
        passwordTabLayout = findViewById(R.id.passwordTabLayout);
        codeTabLayout = findViewById(R.id.codeTabLayout);
        passwordPanel = findViewById(R.id.passwordLoginPanel);
        countryLayout = findViewById(R.id.countryLayout);
        codePanel = findViewById(R.id.mobileLoginPanel);
        passwordTabText = findViewById(R.id.passwordTabText);
        codeTabText = findViewById(R.id.codeTabText);
        countryCodeText = findViewById(R.id.countryCodeText);
        passwordPanelView = findViewById(R.id.passwordPanelView);
        codePanelView = findViewById(R.id.codePanelView);
        passwordEyeIcon = findViewById(R.id.passwordEyeIcon);
        codeEyeIcon = findViewById(R.id.codeEyeIcon);
        passwordPhoneInput = findViewById(R.id.passwordPhoneInput);
        codePhoneInput = findViewById(R.id.codePhoneInput);
        codeLoginPasswordInput = findViewById(R.id.codeLoginPasswordInput);
        passwordInput = findViewById(R.id.passwordInput);
        forgetPasswordText = findViewById(R.id.forgetPasswordText);
        registerButton = findViewById(R.id.registerButton);
        loginButton = findViewById(R.id.loginButton);
        bindingText = findViewById(R.id.bindingText);
        verificationCodeInput = findViewById(R.id.verificationCodeInput);
        sendCodeButton = findViewById(R.id.sendCodeButton);
        errorText = findViewById(R.id.errorText);
        dialogMask = findViewById(R.id.dialogMask);
    }

    /**
     * Order matters here: switchMode(1) resets the country label before the default country is
     * read, and showCountryCode then fills that label in.
     */
    private void initListeners() {
        passwordTabLayout.setOnClickListener(this);
        codeTabLayout.setOnClickListener(this);
        countryLayout.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        codePhoneInput.addTextChangedListener(inputWatcher);
        passwordPhoneInput.addTextChangedListener(inputWatcher);
        verificationCodeInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
        switchMode(1);
        ((LoginPresenter) presenter).loadConfig();
        // The array is read as {name, code}, so a non-empty result needs at least two entries or
        // reading index 1 throws.
        String[] countryInfo = AccountUtils.getDefaultCountry(this);
        if (countryInfo.length > 0) {
            countryName = countryInfo[0];
            countryCode = countryInfo[1];
            showCountryCode();
        }
        registerButton.setOnClickListener(view -> {
            onBindingClick(view);
        });
        forgetPasswordText.setOnClickListener(view -> {
            onForgotPasswordLinkClick(view);
        });
        bindingText.setOnClickListener(view -> {
            onForgetPasswordClick(view);
        });
        TextView title = findViewById(R.id.pageTitle);
        title.setText(getResources().getString(R.string.login));
    }

    /**
     * Turns the button off, as the layout has it, then on again only while both fields of the mode
     * are filled. Mode 1 checks passwordPhoneInput and verificationCodeInput; mode 2 checks
     * codePhoneInput and passwordInput.
     */
    private void updateSubmitButtonState() {
        loginButton.setBackgroundColor(0xFFBDBDBD);
        loginButton.setEnabled(false);
        // A mode other than 1 or 2 skips both checks and reaches the lines that enable the button.
        if (mode == 1) {
            String account = passwordPhoneInput.getText().toString().trim();
            String password = verificationCodeInput.getText().toString().trim();
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password))
                return;
        } else if (mode == 2) {
            String account = codePhoneInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password))
                return;
        }
        loginButton.setBackgroundResource(R.drawable.orange_bg);
        loginButton.setEnabled(true);
    }

    /**
     * Mode 1 needs a chosen country and sends its code as region; mode 2 sends an empty region.
     * The values are trimmed, and the device id goes along on every call.
     */
    private void submitLogin() {
        String account = null;
        String password = null;
        String region = "";
        if (mode == 1) {
            if (TextUtils.isEmpty(countryName) || TextUtils.isEmpty(countryCode)) {
                ToastUtils.show(R.string.choose_country_code);
                sendCodeButton.setEnabled(true);
                return;
            }
            account = passwordPhoneInput.getText().toString().trim();
            password = verificationCodeInput.getText().toString().trim();
            region = countryCode;
        } else if (mode == 2) {
            account = codePhoneInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
        }
        ((LoginPresenter) presenter).login(mode, region, account, password, AccountUtils.getDeviceId(this));
    }

    /**
     * Shared by all four watched inputs. Only afterTextChanged acts, re-evaluating the button
     * after every edit, including the programmatic clears in switchMode.
     */
    private final TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitButtonState();
        }
    };

    /**
     * Does nothing until both name and code are known, leaving whatever label is showing. Example:
     * name Norway and code 47 give the country_code string, four spaces, then "Norway  (+47)".
     */
    private void showCountryCode() {
        if (TextUtils.isEmpty(countryName) || TextUtils.isEmpty(countryCode)) {
            return;
        }
        String code = getResources().getString(R.string.country_code) + "    " + countryName + "  (+" + countryCode + ")";
        countryCodeText.setText(code);
    }

    /**
     * Each eye layout's tag holds the state, 0 for hidden and 1 for shown. The tag must be set and
     * parse as an integer before the first click, or parseInt throws.
     */
    public void OnClickEvent(View v) {
        switch (v.getId()) {
            case R.id.passwordEyeLayout://显示/隐藏 登录密码明文
                if (Integer.parseInt(v.getTag().toString()) == 0) {
                    passwordEyeIcon.setImageResource(R.drawable.icon_eye_open);
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    v.setTag(1);
                } else {
                    passwordEyeIcon.setImageResource(R.drawable.icon_eye_close);
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    v.setTag(0);
                }
                // Moves the cursor to the end after the change. The trimmed length never exceeds
                // the text length, so the index stays in range.
                passwordInput.setSelection(passwordInput.getText().toString().trim().length());
                break;
            case R.id.codeEyeLayout://显示/隐藏 登录密码明文
                if (Integer.parseInt(v.getTag().toString()) == 0) {
                    codeEyeIcon.setImageResource(R.drawable.icon_eye_open);
                    codeLoginPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    v.setTag(1);
                } else {
                    codeEyeIcon.setImageResource(R.drawable.icon_eye_close);
                    codeLoginPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    v.setTag(0);
                }
                codeLoginPasswordInput.setSelection(codeLoginPasswordInput.getText().toString().trim().length());
                break;
        }
    }

    public void OnLayoutBack(View view) {
        finish();
    }

    @Override
    public void setConfigStatus(ConfigStatus configStatus) {
        this.configStatus = configStatus;
    }

    /**
     * Unless the presenter reports LoginType.UNCHANGED, the global flag becomes true only for
     * ENABLED and is saved to preferences. Then it broadcasts LoginSuccessEvent, marks app-wide
     * state for refresh, empties cacheList and replaces this screen with MainActivity.
     */
    @Override
    public void onLoginSuccess(Long loginType) {
        if (loginType != LoginType.UNCHANGED) {
            MyApplication.loginTypeFlag = loginType == LoginType.ENABLED;
            PrefUtils.saveLoginType(this, MyApplication.loginTypeFlag);
        }
        AppBus.post(new LoginSuccessEvent());
        MyApplication.loginStateChanged = true;
        MyApplication.refreshUserInfo = true;
        MyApplication.refreshConfig = true;
        MyApplication.isLoggedOut = false;
        MyApplication.cacheList.clear();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onRetry(String event) {
        ((LoginPresenter) presenter).retry();
    }

    /**
     * Shows the message. If no countdown is running (countdown is 60), it starts the one-second
     * handler ticks; otherwise it only shows the resend toast.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void showErrorMessage(String message) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);
        if (countdown == 60) {
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            ToastUtils.show(R.string.resend_tips);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.codeTabLayout:
                switchMode(2);
                break;
            case R.id.passwordTabLayout:
                switchMode(1);
                break;
            case R.id.countryLayout:
                Intent intent = new Intent(this, CountryActivity.class);
                // onActivityResult matches request code 12 to read the chosen country.
                startActivityForResult(intent, 12);
                break;
            case R.id.loginButton:
                // A second tap within 2000 ms finds canSubmit false and does nothing.
                if (canSubmit) {
                    canSubmit = false;
                    submitLogin();
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            canSubmit = true;
                        }
                    }, 2000);
                }
                break;
            case R.id.sendCodeButton:
                // The button stays disabled for two seconds whatever the checks below decide,
                // including when they only show a toast.
                sendCodeButton.setEnabled(false);
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCodeButton.setEnabled(true);
                    }
                }, 2000);
                // The number is read untrimmed and always from the tab 1 phone field.
                String phone = passwordPhoneInput.getText().toString();
                if (TextUtils.isEmpty(countryName) || TextUtils.isEmpty(countryCode)) {
                    ToastUtils.show(R.string.choose_country_code);
                } else if (TextUtils.isEmpty(phone)) {
                    ToastUtils.show(R.string.input_phone);
                } else {
                    // A code is requested only while no countdown is running. In this class the
                    // countdown is started only from showErrorMessage.
                    if (countdown == 60) {
                        ((LoginPresenter) presenter).sendCode(phone, countryCode);
                    } else {
                        ToastUtils.show(R.string.resend_tips);
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored and the previous country stays. On RESULT_OK, data must
        // carry the countryName and countryNumber extras.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 12:
                    Bundle bundle = data.getExtras();
                    countryName = bundle.getString("countryName");
                    countryCode = bundle.getString("countryNumber");
                    showCountryCode();
                    break;
            }
        }
    }

    @Override
    public void onCheckFinished() {

    }

    @Override
    public void showLimitDevicesDialog() {
        // The dialog and its message are built only once, so the limit shown comes from
        // configStatus as it was at first display. With no config or a non-positive limit, 3 is
        // used.
        if (limitDevicesDialog == null) {
            long limitDevices = 3;
            if (configStatus != null && configStatus.getLimitDevices() > 0) {
                limitDevices = configStatus.getLimitDevices();
            }
            // limit_device needs a format specifier that accepts a long; the limit fills it in.
            String message = String.format(AppBus.getString(R.string.limit_device), limitDevices);
            limitDevicesDialog = new ConfirmDialog(this, 0, dialogMask, getResources().getString(R.string.notification), message, getResources().getString(R.string.check_the_connected_device), getResources().getString(R.string.kick_offident));
            limitDevicesDialog.setPrimaryListener(new ConfirmDialog.OnPrimaryListener() {
                @Override
                public void onPrimary() {
                    // In tab 1 the country code is prefixed with no separator: code 47 and phone
                    // 1234 give account 471234. Tab 2 sends the number as typed.
                    String account = null, password = null;
                    if (mode == 1) {
                        account = passwordPhoneInput.getText().toString().trim();
                        password = verificationCodeInput.getText().toString().trim();
                        account = countryCode + account;
                    } else if (mode == 2) {
                        account = codePhoneInput.getText().toString().trim();
                        password = passwordInput.getText().toString().trim();
                    }
                    // An empty account skips forceLogin, but the dialog is still dismissed.
                    if (!TextUtils.isEmpty(account)) {
                        ((LoginPresenter) presenter).forceLogin(account, password);
                    }
                    limitDevicesDialog.dismiss();
                }
            });
            limitDevicesDialog.setSecondaryListener(new ConfirmDialog.OnSecondaryListener() {
                @Override
                public void onSecondary() {
                    limitDevicesDialog.dismiss();
                }
            });
        }
        // Skipped while the dialog is already visible, so repeated presenter calls don't stack
        // dialogs; dialogMask is shown with it.
        if (!limitDevicesDialog.isShowing()) {
            limitDevicesDialog.show();
            dialogMask.setVisibility(View.VISIBLE);
            WindowManager.LayoutParams layoutParams = limitDevicesDialog.getWindow().getAttributes();
            // Width is 90% of the screen: 1080 px gives 1080 * 18 / 20 = 972. Integer division
            // drops any fraction.
            layoutParams.width = AppUtils.getScreenWidth(this) * 18 / 20;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            limitDevicesDialog.getWindow().setAttributes(layoutParams);
            limitDevicesDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    @Override
    public void showCodeDialog() {
        if (codeDialog == null) {
            // Both button labels use code_dialog_confirm. Only the secondary button gets a
            // listener here, and it re-runs submitLogin with the fields as they are at that
            // moment.
            codeDialog = new ConfirmDialog(this, 1, dialogMask, getResources().getString(R.string.notification), getResources().getString(R.string.code_dialog_message), getResources().getString(R.string.code_dialog_confirm), getResources().getString(R.string.code_dialog_confirm));
            codeDialog.setSecondaryListener(new ConfirmDialog.OnSecondaryListener() {
                @Override
                public void onSecondary() {
                    submitLogin();
                    codeDialog.dismiss();
                }
            });
        }
        if (!codeDialog.isShowing()) {
            dialogMask.setVisibility(View.VISIBLE);
            codeDialog.show();
            WindowManager.LayoutParams layoutParams = codeDialog.getWindow().getAttributes();
            layoutParams.width = AppUtils.getScreenWidth(this) * 18 / 20;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            codeDialog.getWindow().setAttributes(layoutParams);
            codeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        // Drops pending countdown ticks so the handler no longer updates the views of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public LoginPresenter createPresenter() {
        return new LoginPresenter();
    }

    /**
     * Runs one countdown tick per second on the main thread's looper, since the Handler is created
     * as a field while the activity is built. From 60 it shows (59) down to (0) and reschedules
     * itself each time. The tick after reaching 0 resets to 60 and restores get_code, about 61
     * seconds in all.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (countdown > 0) {
                countdown--;
                String msgString = "(" + countdown + ")" + getString(R.string.resend_code);
                sendCodeButton.setText(msgString);
                handler.sendEmptyMessageDelayed(0, 1000);
            } else {
                countdown = 60;
                sendCodeButton.setText(R.string.get_code);
            }
        }
    };

}
