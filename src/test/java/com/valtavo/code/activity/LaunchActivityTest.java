/*
 * Tests the launch screen's startup flow: the agreement dialog, the storage permission request and
 * its answers, and the installed-package block list. It also covers refusing, and opening the
 * agreement detail and coming back. launch() builds the activity from a launcher intent, and
 * agreement() and message() read the latest dialog. answer() replies to the pending permission
 * request by feeding back the result intent the system's permission screen returns. Outcomes are
 * checked through the message dialog's text against string resources.
 */
package com.valtavo.code.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import andbackend.Andbackend;

import com.valtavo.code.R;
import com.valtavo.code.TestSupport;
import com.valtavo.code.activity.setting.ServiceAgreeDetailActivity;
import com.valtavo.code.dialog.AgreementDialog;
import com.valtavo.code.dialog.MessageDialog;
import com.valtavo.code.utils.AppUtils;
import com.valtavo.code.utils.PrefUtils;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * The only permission the flow requests in these tests.
     */
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the screen as the launcher does and returns it with its agreement dialog showing. */
    private ActivityController<LaunchActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // setup runs create, start and resume, so the agreement dialog is already showing when
        // this returns.
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup();
    }

    private static AgreementDialog agreement() {
        // The latest dialog shown anywhere in the test, cast directly, so a newer dialog of
        // another type fails with ClassCastException.
        return (AgreementDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Requires the latest dialog to be showing, so a dialog that was closed cannot supply the
        // text.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /** Answers the pending permission request the way the system's permission screen does. */
    private static void answer(Activity activity, int result) {
        ShadowActivity shadow = shadowOf(activity);
        // The next intent started for a result must be the permission request.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // The permission names and results go in the extras the platform uses for a permission
        // answer, so the activity receives WRITE with the given result.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void agreeDeniedForGoodEndsAtAppCheckMessage() {
        Activity activity = launch().get();
        AgreementDialog dialog = agreement();
        assertTrue(dialog.isShowing());
        // The dialog's width is 90% of the screen width, for example 972 for a 1080 px screen.
        assertEquals(AppUtils.getScreenWidth(activity) * 9 / 10, dialog.getWindow().getAttributes().width);
        dialog.findViewById(R.id.agree).performClick();
        // Agreeing is stored at once, so the dialog is not offered at the next start.
        assertFalse(PrefUtils.shouldShowAgreement(activity));
        // The permission request uses request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // Advancing 600 ms runs the delayed messages posted after the answer, which end at the
        // message dialog.
        TestSupport.advance(600);
        // The message text is compared by resource id; the granted path in the next test ends at
        // the same id.
        assertEquals(activity.getString(2131558660), message());
    }

    @Test
    public void deniedWithRationaleAsksAgainThenGrantedGoesOn() {
        ActivityController<LaunchActivity> controller = launch();
        Activity activity = controller.get();
        agreement().findViewById(R.id.agree).performClick();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // With the rationale flag set, a denial makes the screen request again instead of ending.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // A different request object shows that the permission was requested a second time.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        TestSupport.advance(600);
        // The latest dialog is still the agreement, so no message dialog has appeared yet.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AgreementDialog);
        shadowOf(app).grantPermissions(WRITE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // Back from the system's permission screen: the resume starts no second round.
        controller.pause().resume();
        TestSupport.advance(600);
        assertEquals(activity.getString(2131558660), message());
        // Exactly one message dialog over the whole test.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MessageDialog).count());
    }

    @Test
    public void listedInstalledPackageBlocks() {
        // A comma-separated list; the app's own package is installed and matches, while the other
        // entry does not.
        Andbackend.setPBList("com.example.none," + app.getPackageName());
        // Granted beforehand, so agreeing moves on without an answer() call.
        shadowOf(app).grantPermissions(WRITE);
        Activity activity = launch().get();
        agreement().findViewById(R.id.agree).performClick();
        TestSupport.advance(600);
        // This path ends at a different message id than the permission paths, with the view iv
        // visible.
        assertEquals(activity.getString(2131558659), message());
        assertTrue(activity.findViewById(R.id.iv).isShown());
    }

    @Test
    public void refuseExits() {
        Activity activity = launch().get();
        // Refusing calls System.exit, which exits() traps, and the activity is finishing.
        assertTrue(TestSupport.exits(() -> agreement().findViewById(R.id.refuse).performClick()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailAndBackShowsDialogAgain() {
        ActivityController<LaunchActivity> controller = launch();
        AgreementDialog dialog = agreement();
        // The detail link starts the agreement detail screen, which is then built from that same
        // intent.
        dialog.findViewById(R.id.detail).performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ServiceAgreeDetailActivity.class.getName(), next.getComponent().getClassName());
        // Pause and stop, as happens when the detail screen covers the launch screen.
        controller.pause().stop();
        Activity detail = Robolectric.buildActivity(ServiceAgreeDetailActivity.class, next).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // The detail screen shows the agreement text in exactly one view.
        detail.getWindow().getDecorView().findViewsWithText(found, detail.getString(R.string.agreement_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        detail.findViewById(R.id.back).performClick();
        assertTrue(detail.isFinishing());
        // hidden while away, so the resume has to show it
        dialog.hide();
        // Restart and resume show the same dialog instance again rather than a new one.
        controller.restart().resume();
        assertSame(dialog, agreement());
        assertTrue(dialog.isShowing());
    }
}
