/*
 * Drives the login screen under Robolectric against the in-process Andbackend. It checks tab
 * switching, country selection, code sending with its countdown, code login, error paths, and the
 * links and eye toggles. Each test starts from TestSupport.reset and a freshly set-up
 * LoginActivity, so no bus, backend or preference state carries over. The helpers build on each
 * other: code() reads the verification code Andbackend stored, accountAndCode binds an account and
 * has the screen ask for a code, and logInByCode types that code and taps login. Waits go through
 * TestSupport.settle, settleUntil and advance, so background answers and timers run before the
 * assertions.
 */
package com.valtavo.code.activity;

import android.app.Activity;
import android.app.Dialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import andbackend.Andbackend;

import com.valtavo.android.code.AppBus;
import com.valtavo.code.R;
import com.valtavo.code.TestSupport;
import com.valtavo.code.activity.login.BindingActivity;
import com.valtavo.code.activity.login.ForgetPasswordActivity;
import com.valtavo.code.activity.login.LoginActivity;
import com.valtavo.code.bus.event.LoginSuccessEvent;
import com.valtavo.code.utils.PrefUtils;
import com.valtavo.code.utils.area.CountryActivity;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Typed without a country code; the backend keys codes by "1" + PHONE, the +1 country joined
     * to the number.
     */
    private static final String PHONE = "5550001";
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // setup() runs create, start and resume, so the views and their listeners are live before
        // a test touches them.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private View view(int id) {
        return login.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String s) {
        ((EditText) view(id)).setText(s);
    }

    /**
     * Reads Andbackend's private static "state" object, then its "codes" map keyed by country code
     * plus number. It returns null while no code has been sent for that key, and
     * noCountryOnlyToasts and the settleUntil waits rely on that. A missing field becomes an
     * AssertionError, so a renamed backend field fails the test instead of quietly yielding null.
     */
    @SuppressWarnings("unchecked")
    private static String code() {
        try {
            Field f = Andbackend.class.getDeclaredField("state");
            f.setAccessible(true);
            Object state = f.get(null);
            Field codes = state.getClass().getDeclaredField("codes");
            codes.setAccessible(true);
            return ((Map<String, String>) codes.get(state)).get("1" + PHONE);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Binds the phone to a new account through the stand-in, then asks for a code on the screen. */
    private void accountAndCode() {
        // bindPhone needs a valid code, so one is sent directly first; an empty string back from
        // bindPhone means the phone was bound with password "pw".
        Andbackend.sendCode("1" + PHONE);
        assertEquals("", Andbackend.bindPhone("1", PHONE, code(), "pw"));
        type(R.id.passwordPhoneInput, PHONE);
        view(R.id.sendCodeButton).performClick();
        // Waits up to 3000 ms for a stored code under the key; the caller then types whatever
        // code() returns for it.
        TestSupport.settleUntil(3000, () -> code() != null);
    }

    /**
     * Full code-login path; the 300 ms settle lets the login answer arrive and the screen react
     * before the caller asserts.
     */
    private void logInByCode() {
        accountAndCode();
        type(R.id.verificationCodeInput, code());
        view(R.id.loginButton).performClick();
        TestSupport.settle(300);
    }

    /**
     * getNextStartedActivity consumes the queued intent, so successive calls check successive
     * starts in order; with nothing started, getComponent is called on null and the call throws.
     */
    private void assertOpened(Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabsSwitchClearAndEnableLogin() {
        // The login button needs both a phone number and a code; either one alone leaves it
        // disabled.
        assertFalse(view(R.id.loginButton).isEnabled());
        type(R.id.passwordPhoneInput, PHONE);
        assertFalse(view(R.id.loginButton).isEnabled());
        type(R.id.verificationCodeInput, "1");
        assertTrue(view(R.id.loginButton).isEnabled());
        // On the code tab the country line shows only its label; going back to the password tab
        // clears the phone input and shows the selected country with its dialing code.
        view(R.id.codeTabLayout).performClick();
        assertEquals(View.VISIBLE, view(R.id.mobileLoginPanel).getVisibility());
        assertEquals(View.GONE, view(R.id.passwordLoginPanel).getVisibility());
        assertEquals("Country/Region", text(R.id.countryCodeText));
        view(R.id.passwordTabLayout).performClick();
        assertEquals("", text(R.id.passwordPhoneInput));
        assertEquals("Country/Region    United States  (+1)", text(R.id.countryCodeText));
    }

    @Test
    public void countryComesBackFromCountryList() {
        // The country list is started for result with request code 12. The test builds
        // CountryActivity from that same intent, taps position 12 ("Japan (+81)") and feeds its
        // result code and intent back to the login screen, as the system would.
        view(R.id.countryLayout).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(12, asked.requestCode);
        Activity country = Robolectric.buildActivity(CountryActivity.class, asked.intent).setup().get();
        ListView list = country.findViewById(R.id.countryList);
        assertEquals("Japan (+81)", list.getAdapter().getItem(12));
        list.performItemClick(null, 12, 12);
        assertTrue(country.isFinishing());
        shadowOf(login).receiveResult(asked.intent, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
        assertEquals("Country/Region    Japan  (+81)", text(R.id.countryCodeText));
    }

    /**
     * With the en-rZZ qualifier no country is selected, so both send and login stop at a toast.
     * Two toasts show, no code is stored for the phone, and the error text stays gone.
     */
    @Test
    @Config(qualifiers = "en-rZZ")
    public void noCountryOnlyToasts() {
        type(R.id.passwordPhoneInput, PHONE);
        type(R.id.verificationCodeInput, "123456");
        view(R.id.sendCodeButton).performClick();
        view(R.id.loginButton).performClick();
        TestSupport.settle(300);
        assertEquals("Choose a country or region first", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(code());
        assertEquals(View.GONE, view(R.id.errorText).getVisibility());
    }

    @Test
    public void sendCodeStartsCountdown() {
        view(R.id.sendCodeButton).performClick();
        assertEquals("Phone number", ShadowToast.getTextOfLatestToast());
        type(R.id.passwordPhoneInput, PHONE);
        view(R.id.sendCodeButton).performClick();
        TestSupport.settleUntil(3000, () -> view(R.id.errorText).getVisibility() == View.VISIBLE);
        assertEquals(6, code().length());
        assertEquals("A code was sent to your phone", text(R.id.errorText));
        TestSupport.advance(1000);
        assertEquals("(59)s to resend", text(R.id.sendCodeButton));
        view(R.id.sendCodeButton).performClick();
        assertEquals("Please wait before asking for another code", ShadowToast.getTextOfLatestToast());
        TestSupport.advance(61000);
        assertEquals("Get code", text(R.id.sendCodeButton));
    }

    public static class Catcher {
        LoginSuccessEvent event;

        @Subscribe
        public void on(LoginSuccessEvent e) {
            event = e;
        }
    }

    @Test
    public void loginSuccessOpensMain() {
        Catcher catcher = new Catcher();
        // Registered only around the login and unregistered before the assertions, so it does not
        // stay on the bus after this test.
        AppBus.register(catcher);
        logInByCode();
        AppBus.unregister(catcher);
        assertNotNull(catcher.event);
        assertTrue(PrefUtils.getLoginType(login));
        assertOpened(MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsMessageAndCountdown() {
        view(R.id.codeTabLayout).performClick();
        type(R.id.codePhoneInput, "1" + PHONE);
        type(R.id.passwordInput, "nope");
        view(R.id.loginButton).performClick();
        TestSupport.settleUntil(3000, () -> view(R.id.errorText).getVisibility() == View.VISIBLE);
        assertEquals("Wrong account or password", text(R.id.errorText));
        TestSupport.advance(1000);
        assertEquals("(59)s to resend", text(R.id.sendCodeButton));
    }

    @Test
    public void deviceLimitDialogForcesLogin() {
        Andbackend.getConfigStatus().setLimitDevices(1);
        logInByCode();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, view(R.id.dialogMask).getVisibility());
        assertTrue(((TextView) dialog.findViewById(R.id.detailView)).getText().toString().contains(" 1 devices"));
        dialog.findViewById(R.id.operationOk).performClick();
        TestSupport.settle(300);
        assertFalse(dialog.isShowing());
        assertOpened(MainActivity.class);
    }

    @Test
    public void codeDialogResubmits() {
        type(R.id.passwordPhoneInput, PHONE);
        type(R.id.verificationCodeInput, "123456");
        view(R.id.loginButton).performClick();
        TestSupport.settle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonBar).getVisibility());
        accountAndCode();
        type(R.id.verificationCodeInput, code());
        dialog.findViewById(R.id.cancelAdapter).performClick();
        TestSupport.settle(300);
        assertOpened(MainActivity.class);
    }

    @Test
    public void linksEyesAndBack() {
        view(R.id.registerButton).performClick();
        assertOpened(BindingActivity.class);
        view(R.id.forgetPasswordText).performClick();
        assertOpened(ForgetPasswordActivity.class);
        view(R.id.bindingText).performClick();
        assertOpened(ForgetPasswordActivity.class);
        EditText password = (EditText) view(R.id.passwordInput);
        view(R.id.passwordEyeLayout).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        view(R.id.passwordEyeLayout).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        view(R.id.codeEyeLayout).performClick();
        assertEquals(1, view(R.id.codeEyeLayout).getTag());
        view(R.id.back).performClick();
        assertTrue(login.isFinishing());
    }
}
