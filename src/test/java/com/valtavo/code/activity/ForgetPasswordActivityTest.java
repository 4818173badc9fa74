/*
 * Tests the password reset screen's two tabs against the backend library. The phone tab sends a
 * reset request. The account tab sends a code, then resets the password with that code and a
 * matching pair of passwords. Every test starts from a bound account with key "15550001" and
 * password "old", made with the helpers from BindingActivityTest. The tests cover the toast for
 * each missing or bad field, the error text and countdown after a failed send, the eye toggles and
 * the back button.
 */
package com.valtavo.code.activity;

import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.EditText;

import andbackend.Andbackend;

import com.valtavo.code.R;
import com.valtavo.code.TestSupport;
import com.valtavo.code.activity.login.ForgetPasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.valtavo.code.activity.BindingActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Region "1" plus phone "5550001" gives key "15550001". The phone tab uses this full
        // number, and the account tab builds it from US (+1) and the phone.
        account("1", "5550001", "old");
    }

    /**
     * Clicks, then advances the looper clock 2 s so the delayed messages posted by the click run
     * before the toast is checked.
     */
    private static void tap(ForgetPasswordActivity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.advance(2000);
    }

    @Test
    public void phoneTabRequestsResetCode() throws Exception {
        ForgetPasswordActivity a = start(ForgetPasswordActivity.class, "US");
        assertEquals(View.VISIBLE, a.findViewById(R.id.phone_forget_ly).getVisibility());
        // The phone tab takes the full number including the country code, matching the account
        // key.
        type(a, R.id.phone_number_et, "15550001");
        a.findViewById(R.id.goto_reset_btn).performClick();
        TestSupport.settleUntil(3000, () -> ShadowToast.shownToastCount() > 0);
        assertToast(a, R.string.reset_request_sent);
        // A code now exists under the key, so the request reached the backend.
        assertNotNull(code("15550001"));
    }

    @Test
    public void phoneTabRefusesEmptyOrMalformedPhone() {
        ForgetPasswordActivity a = start(ForgetPasswordActivity.class, "US");
        type(a, R.id.phone_number_et, "1");
        // The field is set and then cleared, so it is empty when the button is tapped.
        type(a, R.id.phone_number_et, "");
        tap(a, R.id.goto_reset_btn);
        assertToast(a, R.string.phone_number_empty);
        type(a, R.id.phone_number_et, "12ab");
        tap(a, R.id.goto_reset_btn);
        assertToast(a, R.string.phone_number_error);
        TestSupport.settle(300);
        // Exactly two toasts: each refusal shows one, and no background call adds another.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void accountTabSendsCodeAndResetsPassword() throws Exception {
        ForgetPasswordActivity a = start(ForgetPasswordActivity.class, "US");
        tap(a, R.id.account_tab_ly);
        // The US region preselects United States with +1.
        assertEquals("Country    United States  (+1)", text(a, R.id.title_tv));
        type(a, R.id.account_phone_et, "5550001");
        a.findViewById(R.id.send_code_tv).performClick();
        TestSupport.settleUntil(3000, () -> a.findViewById(R.id.error_tips_tv).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.code_sent), text(a, R.id.error_tips_tv));
        // One second into the countdown a second send is refused with the waiting toast.
        TestSupport.advance(1000);
        tap(a, R.id.send_code_tv);
        assertToast(a, R.string.send_is_waiting);
        // The code was issued under "1" joined to "5550001".
        type(a, R.id.code_et, code("15550001"));
        type(a, R.id.password_et, "new");
        type(a, R.id.confirm_password_et, "new");
        a.findViewById(R.id.goto_reset_btn).performClick();
        TestSupport.settleUntil(3000, a::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A login with the new password returns 0, so the reset reached the backend.
        assertEquals(0, Andbackend.login(2, "", "15550001", "new", ""));
    }

    @Test
    public void accountTabRefusesMissingCountryAccountCodeOrPassword() throws Exception {
        // ZZ gives no preselected country, so sending a code is refused on that first.
        ForgetPasswordActivity a = start(ForgetPasswordActivity.class, "ZZ");
        tap(a, R.id.account_tab_ly);
        type(a, R.id.account_phone_et, "5550001");
        tap(a, R.id.send_code_tv);
        assertToast(a, R.string.select_location_empty);
        a = start(ForgetPasswordActivity.class, "US");
        tap(a, R.id.account_tab_ly);
        tap(a, R.id.send_code_tv);
        assertToast(a, R.string.enter_account_rule);
        type(a, R.id.account_phone_et, "5550001");
        // The fields are filled one at a time, so each tap shows the refusal for the next missing
        // or bad item: code, then new password, then a matching confirmation.
        tap(a, R.id.goto_reset_btn);
        assertToast(a, R.string.verify_code_rule);
        type(a, R.id.code_et, "123456");
        tap(a, R.id.goto_reset_btn);
        assertToast(a, R.string.new_pwd_rule);
        type(a, R.id.password_et, "new");
        type(a, R.id.confirm_password_et, "now");
        tap(a, R.id.goto_reset_btn);
        assertToast(a, R.string.pwd_mismatch);
        TestSupport.settle(300);
        // None of these taps issued a code.
        assertNull(code("15550001"));
    }

    @Test
    public void sendErrorShowsAndCountsDown() {
        ForgetPasswordActivity a = start(ForgetPasswordActivity.class, "US");
        // No account uses this number, so the backend refuses the request and the error text
        // appears.
        type(a, R.id.phone_number_et, "19999999");
        a.findViewById(R.id.goto_reset_btn).performClick();
        TestSupport.settleUntil(3000, () -> a.findViewById(R.id.error_tips_tv).getVisibility() == View.VISIBLE);
        assertEquals("No account uses this phone number", text(a, R.id.error_tips_tv));
        TestSupport.advance(1000);
        // One second in, the 60 s countdown shows 59 on the account tab's send label.
        assertEquals("(59)s", text(a, R.id.send_code_tv));
        TestSupport.advance(60000);
        // After the full 60 s the label returns to its request text.
        assertEquals(a.getString(R.string.getmobileverifycode), text(a, R.id.send_code_tv));
    }

    @Test
    public void eyesToggleAndBackFinishes() {
        ForgetPasswordActivity a = start(ForgetPasswordActivity.class, "US");
        // Each eye is toggled once, so both password fields then show plain text.
        a.findViewById(R.id.second_eye_ly).performClick();
        a.findViewById(R.id.first_eye_ly).performClick();
        for (int id : new int[]{R.id.password_et, R.id.confirm_password_et}) {
            assertTrue(((EditText) a.findViewById(id)).getTransformationMethod() instanceof HideReturnsTransformationMethod);
        }
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }
}
