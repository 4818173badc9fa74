/*
 * Drives the password-change screen through its three fields, submit button, eye toggles and back
 * button. It reads results from toasts, the finishing flag and the backend's login answers. setUp
 * seeds an account whose current password is "old" and then starts the screen. The success test
 * can pass only if that account is the signed-in one, since the backend's updatePassword answers
 * "Sign in first" otherwise.
 */
package com.valtavo.code.activity;

import android.text.method.HideReturnsTransformationMethod;
import android.widget.EditText;

import andbackend.Andbackend;

import com.valtavo.code.R;
import com.valtavo.code.TestSupport;
import com.valtavo.code.activity.login.UpdatePwdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.valtavo.code.activity.BindingActivityTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UpdatePwdActivityTest {
    private UpdatePwdActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        account("1", "5550002", "old");
        a = start(UpdatePwdActivity.class, "US");
    }

    /** Fills new, current and confirm, then taps submit. */
    private void submit(String newPassword, String current, String confirm) {
        type(a, R.id.newPasswordInput, newPassword);
        type(a, R.id.modifyPasswordInput, current);
        type(a, R.id.confirmPasswordInput, confirm);
        a.findViewById(R.id.submitButton).performClick();
    }

    @Test
    public void submitEnablesOnceAllFieldsHoldText() {
        assertEquals(a.getString(R.string.re_edit_pwd), text(a, R.id.pageTitle));
        type(a, R.id.newPasswordInput, "new");
        type(a, R.id.modifyPasswordInput, "old");
        // Two of the three fields filled is not enough: submit must stay disabled until confirm
        // holds text too.
        assertFalse(a.findViewById(R.id.submitButton).isEnabled());
        type(a, R.id.confirmPasswordInput, "new");
        assertTrue(a.findViewById(R.id.submitButton).isEnabled());
    }

    @Test
    public void mismatchIsShownAndTapsWithinTwoSecondsSendNothing() {
        submit("new", "old", "other");
        // A confirm that differs from the new password is asserted at once, with no settle step,
        // so the screen itself must catch the mismatch.
        assertToast(a, R.string.pwd_mismatch);
        // A second tap right away must add no toast, while a tap after 2000 ms must add another,
        // so repeated submits are held off for two seconds.
        a.findViewById(R.id.submitButton).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        TestSupport.advance(2000);
        a.findViewById(R.id.submitButton).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void wrongCurrentPasswordIsShown() {
        submit("new", "bad", "new");
        TestSupport.settleUntil(3000, () -> ShadowToast.shownToastCount() > 0);
        // This text is the backend's updatePassword answer when the old password does not match;
        // the screen must show it unchanged and stay open.
        assertEquals("Wrong current password", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void successChangesPasswordAndFinishes() {
        submit("new", "old", "new");
        TestSupport.settleUntil(3000, a::isFinishing);
        assertTrue(a.isFinishing());
        // Mode 2 logs in with the key as given, here the dialing code 1 followed by 5550002; the
        // old password must now fail and the new one succeed.
        assertEquals(Andbackend.LOGIN_FAILED, Andbackend.login(2, "", "15550002", "old", ""));
        assertEquals(Andbackend.LOGIN_OK, Andbackend.login(2, "", "15550002", "new", ""));
    }

    @Test
    public void eyesToggleAndBackFinishes() {
        a.findViewById(R.id.codeEyeLayout).performClick();
        a.findViewById(R.id.confirmEyeLayout).performClick();
        for (int id : new int[]{R.id.modifyPasswordInput, R.id.confirmPasswordInput}) {
            // HideReturnsTransformationMethod shows the typed characters, so both toggled fields
            // must now display plain text.
            assertTrue(((EditText) a.findViewById(id)).getTransformationMethod() instanceof HideReturnsTransformationMethod);
        }
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }
}
