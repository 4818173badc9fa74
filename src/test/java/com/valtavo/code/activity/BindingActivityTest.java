/*
 * Tests the account binding screen against the backend library: filling the phone or email form,
 * requesting codes and submitting. It then checks the login flags, the bus event and the backend's
 * bind status. The static helpers start a screen under a chosen default region, read and type into
 * views, and read issued codes out of the backend's private state. Other test classes reuse them
 * by static import. Each test starts from TestSupport.reset(), so codes and bindings never carry
 * over between tests.
 */
package com.valtavo.code.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import andbackend.Andbackend;

import com.valtavo.android.code.AppBus;
import com.valtavo.code.MyApplication;
import com.valtavo.code.R;
import com.valtavo.code.TestSupport;
import com.valtavo.code.activity.login.BindingActivity;
import com.valtavo.code.bus.event.LoginSuccessEvent;
import com.valtavo.code.utils.PrefUtils;
import com.valtavo.code.utils.area.CountryActivity;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BindingActivityTest {
    /**
     * Counts LoginSuccessEvent deliveries while this test object is registered on AppBus.
     */
    private int events;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Subscribe
    public void onLogin(LoginSuccessEvent event) {
        events++;
    }

    /** Starts the screen with the device in the given region (ZZ is not in the country list). */
    static <T extends Activity> T start(Class<T> screen, String region) {
        // The default locale is set only for the duration of setup, so only the screen's creation
        // sees the region; the old locale is back before the test goes on.
        Locale old = Locale.getDefault();
        Locale.setDefault(new Locale("en", region));
        try {
            return Robolectric.buildActivity(screen).setup().get();
        } finally {
            Locale.setDefault(old);
        }
    }

    static String text(Activity a, int id) {
        // Casts without checking: the id must name a TextView, or a subclass such as EditText or
        // Button, that is present in the activity.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** The code the stand-in issued for the account key, as its SMS would carry it. */
    @SuppressWarnings("unchecked")
    static String code(String key) throws Exception {
        // Reads the private codes map from the backend state. A null result means no code was
        // issued for that key, which tests use to prove that a request never reached the backend.
        Field f = Andbackend.class.getDeclaredField("state");
        f.setAccessible(true);
        Object state = f.get(null);
        Field codes = state.getClass().getDeclaredField("codes");
        codes.setAccessible(true);
        return ((Map<String, String>) codes.get(state)).get(key);
    }

    /** An account bound by phone, signed in on the stand-in. */
    static void account(String region, String phone, String password) throws Exception {
        // The key is the region code joined to the phone, for example "1" and "5550001" give
        // "15550001", the same key that code() looks up.
        Andbackend.sendCode(region + phone);
        // An empty string from bindPhone is the success result this helper requires.
        assertEquals("", Andbackend.bindPhone(region, phone, code(region + phone), password));
    }

    static void assertToast(Activity a, int resId) {
        // Only the latest toast is compared, so earlier toasts in the same test do not matter.
        assertEquals(a.getString(resId), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneTabBindsWithChosenCountryAndSignsIn() throws Exception {
        BindingActivity a = start(BindingActivity.class, "US");
        // Tapping the country row starts the country picker for a result; the test feeds back the
        // extras that picker returns.
        a.findViewById(R.id.binding_country_layout).performClick();
        Intent country = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CountryActivity.class.getName(), country.getComponent().getClassName());
        shadowOf(a).receiveResult(country, Activity.RESULT_OK, new Intent().putExtra("countryName", "China").putExtra("countryNumber", "86"));
        // The label is checked with its exact spacing after the picked name and number.
        assertEquals("Country    China  (+86)", text(a, R.id.binding_country_code_text));
        type(a, R.id.binding_phone_input, "13800000000");
        a.findViewById(R.id.binding_request_phone_code).performClick();
        // Waits up to 3 s of real time for the background send to post its result into the error
        // text.
        TestSupport.settleUntil(3000, () -> text(a, R.id.binding_phone_error_text).length() > 0);
        assertEquals(a.getString(R.string.code_sent), text(a, R.id.binding_phone_error_text));
        // The key is "86" joined to "13800000000": the country code picked above plus the phone.
        type(a, R.id.binding_code_input, code("8613800000000"));
        type(a, R.id.binding_phone_password_input, "pw1");
        assertTrue(a.findViewById(R.id.binding_submit_button).isEnabled());
        // Registered only around the submit, so the count holds just the event from this bind.
        AppBus.register(this);
        a.findViewById(R.id.binding_submit_button).performClick();
        // A successful bind finishes the screen.
        TestSupport.settleUntil(3000, a::isFinishing);
        AppBus.unregister(this);
        assertEquals(1, events);
        // The login type is true after a phone bind; the email test below expects false.
        assertTrue(PrefUtils.getLoginType(a) && MyApplication.loggedIn && !MyApplication.guestMode);
        ComponentName main = shadowOf(a).getNextStartedActivity().getComponent();
        assertEquals(MainActivity.class.getName(), main.getClassName());
        // Back to the running main screen, which keeps polling, rather than a second one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, a.getPackageManager().getActivityInfo(main, 0).launchMode);
        // A phone bind gives status 1 and an email bind 2, and after a rejected form it stays 0.
        assertEquals(1, Andbackend.getUserBindStatus());
        // A login of type 2 with the phone key and new password returns 0, so the bind stored
        // these credentials.
        assertEquals(0, Andbackend.login(2, "", "8613800000000", "pw1", ""));
    }

    @Test
    public void emailTabBindsWithRequestedCode() throws Exception {
        BindingActivity a = start(BindingActivity.class, "US");
        a.findViewById(R.id.binding_email_tab).performClick();
        type(a, R.id.binding_email_input, "ann@example.com");
        a.findViewById(R.id.binding_request_email_code).performClick();
        TestSupport.settleUntil(3000, () -> text(a, R.id.binding_email_error_text).length() > 0);
        type(a, R.id.binding_email_code_input, code("ann@example.com"));
        type(a, R.id.binding_account_password_input, "pw2");
        // A filled referral field does not stop the email bind.
        type(a, R.id.binding_referral_input, "friend");
        a.findViewById(R.id.binding_submit_button).performClick();
        TestSupport.settleUntil(3000, a::isFinishing);
        assertTrue(a.isFinishing() && MyApplication.loggedIn);
        assertFalse(PrefUtils.getLoginType(a));
        assertEquals(2, Andbackend.getUserBindStatus());
    }

    @Test
    public void codeErrorShowsAndStartsCountdown() {
        BindingActivity a = start(BindingActivity.class, "US");
        a.findViewById(R.id.binding_email_tab).performClick();
        type(a, R.id.binding_email_input, "ann@example.com");
        // Submitting a code that was never requested makes the backend answer with the
        // expired-code message. The screen then starts the same countdown it starts after a send.
        type(a, R.id.binding_email_code_input, "123456");
        a.findViewById(R.id.binding_submit_button).performClick();
        TestSupport.settleUntil(3000, () -> text(a, R.id.binding_email_error_text).length() > 0);
        assertEquals("Verification code expired, send a new one", text(a, R.id.binding_email_error_text));
        // After 2 s of looper time the 60 s countdown reads 58, and a tap during it only shows a
        // toast.
        TestSupport.advance(2000);
        assertEquals("(58)s", text(a, R.id.binding_request_email_code));
        a.findViewById(R.id.binding_request_email_code).performClick();
        assertToast(a, R.string.error_please_request_verification_code_later);
        // Another 60 s passes the end, so the label returns to the request text.
        TestSupport.advance(60000);
        assertEquals(a.getString(R.string.register_request_code), text(a, R.id.binding_request_email_code));
    }

    @Test
    public void missingOrBadFieldsOnlyToast() throws Exception {
        // ZZ matches no country in the list, so no country is preselected and the phone request is
        // refused on that first.
        BindingActivity a = start(BindingActivity.class, "ZZ");
        type(a, R.id.binding_phone_input, "13800000000");
        a.findViewById(R.id.binding_request_phone_code).performClick();
        assertToast(a, R.string.bind_phone_country_warning);
        // A fresh screen in US has its country set but an empty phone, so the next refusal
        // concerns the phone.
        a = start(BindingActivity.class, "US");
        a.findViewById(R.id.binding_request_phone_code).performClick();
        assertToast(a, R.string.login_phone_warning);
        a.findViewById(R.id.binding_email_tab).performClick();
        type(a, R.id.binding_email_input, "not-an-email");
        a.findViewById(R.id.binding_submit_button).performClick();
        assertToast(a, R.string.error_invalid_email);
        type(a, R.id.binding_email_input, "ann@example.com");
        a.findViewById(R.id.binding_submit_button).performClick();
        assertToast(a, R.string.login_code_warning);
        // Settles so any background request could finish, then confirms that no code was issued
        // and nothing was bound; every refusal above stayed on the screen.
        TestSupport.settle(300);
        assertNull(code("ann@example.com"));
        assertEquals(0, Andbackend.getUserBindStatus());
    }

    @Test
    public void eyesToggleTheirPasswordFields() {
        BindingActivity a = start(BindingActivity.class, "US");
        // Each pair is an eye toggle layout followed by the password field it controls.
        int[][] eyes = {{R.id.binding_account_password_eye_layout, R.id.binding_account_password_input},
                {R.id.binding_email_password_eye_layout, R.id.binding_email_password_input}};
        for (int[] eye : eyes) {
            EditText field = a.findViewById(eye[1]);
            a.findViewById(eye[0]).performClick();
            // The first click shows plain text and the second masks it again.
            assertTrue(field.getTransformationMethod() instanceof HideReturnsTransformationMethod);
            a.findViewById(eye[0]).performClick();
            assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }

    @Test
    public void hintShowsBindHintCountOrThree() {
        // After reset the hint shows 3; setting bindHintCount to 5 makes a newly started screen
        // show 5.
        assertEquals(String.format(AppBus.getString(R.string.bind_hint), 3), text(start(BindingActivity.class, "US"), R.id.binding_hint_text));
        MyApplication.bindHintCount = 5;
        assertTrue(text(start(BindingActivity.class, "US"), R.id.binding_hint_text).contains("5"));
    }
}
