/*
 * Exercises the app's dialogs on a bare AppCompatActivity host: ExitDialog and ConfirmDialog
 * modes, listeners and mask handling, ReportProgressDialog's percent rules and status states,
 * ProgressDialogFragment lookup by tag, and LoadingDialog's spinner. Each test starts from
 * TestSupport.reset() and a fresh host.
 */
package com.valtavo.code.dialog;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavo.code.R;
import com.valtavo.code.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        activity = host();
    }

    private static AppCompatActivity host() {
        // setup() takes the activity through its whole lifecycle so dialogs have a live window;
        // each call gives a separate activity whose finishing state is independent.
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void exitDialogModesListenersAndCloseFinishHost() {
        View mask = new View(activity);
        // Mode 0 with a mask and no message: the content area stays hidden, and cancelling must
        // both finish the host and hide the mask.
        ExitDialog plain = new ExitDialog(activity, mask, 0, null);
        plain.show();
        assertEquals(View.GONE, plain.findViewById(R.id.content).getVisibility());
        plain.cancel();
        assertTrue(activity.isFinishing());
        assertEquals(View.GONE, mask.getVisibility());

        // A fresh host is needed because the first one is already finishing.
        Activity other = host();
        ExitDialog full = new ExitDialog(other, null, 1, "bye");
        int[] calls = new int[2];
        full.setConfirmListener(() -> calls[0]++);
        full.setCancelListener(() -> calls[1]++);
        full.show();
        assertEquals(View.VISIBLE, full.findViewById(R.id.content).getVisibility());
        assertEquals("bye", text(full, R.id.detailView));
        // Exit and cancel must each run their listener once and leave the host running; only close
        // finishes it and dismisses the dialog.
        full.findViewById(R.id.exit).performClick();
        full.findViewById(R.id.cancel).performClick();
        assertArrayEquals(new int[]{1, 1}, calls);
        assertFalse(other.isFinishing());
        full.findViewById(R.id.close).performClick();
        assertTrue(other.isFinishing());
        assertFalse(full.isShowing());
    }

    @Test
    public void reportProgressRulesStatesAndDots() {
        ReportProgressDialog d = new ReportProgressDialog(activity, null);
        d.show();
        d.updateProgress(40, 3);
        assertEquals("40%", text(d, R.id.percent));
        // The test expects 100% for a second argument of 6 even with a percent of 40, and a
        // percent above 100 to be capped at 100%.
        d.updateProgress(40, 6);
        assertEquals("100%", text(d, R.id.percent));
        d.updateProgress(201, 3);
        assertEquals("100%", text(d, R.id.percent));

        String loading = activity.getString(R.string.user_report_status_loading);
        d.scheduleDotUpdate();
        TestSupport.advance(2100);
        // 2100 ms after scheduling, four dots follow the loading text; 500 ms later there are two,
        // so the dot count cycles rather than growing.
        assertEquals(loading + "....", text(d, R.id.reportStatus));
        TestSupport.advance(500);
        assertEquals(loading + "..", text(d, R.id.reportStatus));

        d.showError(1);
        // The test lets 1000 ms pass after showError before it expects the fail text, a visible
        // retry button and a hidden progress row.
        TestSupport.advance(1000);
        assertEquals(activity.getString(R.string.user_report_status_fail), text(d, R.id.reportStatus));
        assertEquals(View.VISIBLE, d.findViewById(R.id.reportRetry).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.progressLayout).getVisibility());

        // resumeAnimation undoes the error state: the plain loading text with no dots, retry
        // hidden and the progress row back.
        d.resumeAnimation();
        assertEquals(loading, text(d, R.id.reportStatus));
        assertEquals(View.GONE, d.findViewById(R.id.reportRetry).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.progressLayout).getVisibility());

        // showFailed shows the cancel text but keeps the progress row visible; a tap on retry then
        // dismisses the dialog.
        d.showFailed();
        assertEquals(activity.getString(R.string.user_report_status_cancel), text(d, R.id.reportStatus));
        assertEquals(View.VISIBLE, d.findViewById(R.id.progressLayout).getVisibility());
        d.findViewById(R.id.reportRetry).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void progressFragmentByTagAndCancelListenerOnce() {
        int[] cancels = {0};
        ProgressDialogFragment f = ProgressDialogFragment.showProgress("load", activity, true, false, () -> cancels[0]++);
        // The fragment is found by its tag, so the same activity asked with another tag reports
        // nothing showing.
        assertTrue(ProgressDialogFragment.isProgressShowing("load", activity));
        assertFalse(ProgressDialogFragment.isProgressShowing("other", activity));
        f.getDialog().cancel();
        TestSupport.advance(0);
        assertEquals(1, cancels[0]);
        assertFalse(ProgressDialogFragment.isProgressShowing("load", activity));

        // A second show with a null listener must not call the first listener again: the count
        // stays at 1 after cancelling.
        f = ProgressDialogFragment.showProgress("load", activity, true, false, null);
        f.getDialog().cancel();
        TestSupport.advance(0);
        assertEquals(1, cancels[0]);

        ProgressDialogFragment.showProgress("load", activity, false, false, null);
        ProgressDialogFragment.hideProgress("load", activity);
        assertFalse(ProgressDialogFragment.isProgressShowing("load", activity));
    }

    @Test
    public void confirmDialogModesAndCloseHidesMask() {
        int[] calls = new int[2];
        ConfirmDialog two = new ConfirmDialog(activity, 0, null, "T", "M", "Yes", "No");
        two.setPrimaryListener(() -> calls[0]++);
        two.show();
        // Mode 0 shows the two-button bar and hides the single cancelAdapter button; operationOk
        // runs the primary listener.
        assertEquals(View.VISIBLE, two.findViewById(R.id.buttonBar).getVisibility());
        assertEquals(View.GONE, two.findViewById(R.id.cancelAdapter).getVisibility());
        two.findViewById(R.id.operationOk).performClick();

        View mask = new View(activity);
        ConfirmDialog one = new ConfirmDialog(activity, 2, mask, "T", "M", "Yes", "Ok");
        one.setSecondaryListener(() -> calls[1]++);
        one.show();
        // Mode 2 hides the bar and leaves only cancelAdapter, labelled with the last text
        // argument; tapping it runs the secondary listener, and close dismisses the dialog and
        // hides the mask.
        assertEquals(View.GONE, one.findViewById(R.id.buttonBar).getVisibility());
        assertEquals("Ok", text(one, R.id.cancelAdapter));
        one.findViewById(R.id.cancelAdapter).performClick();
        assertArrayEquals(new int[]{1, 1}, calls);
        one.findViewById(R.id.close).performClick();
        assertFalse(one.isShowing());
        assertEquals(View.GONE, mask.getVisibility());
    }

    @Test
    public void loadingSpinnerRunsUntilDismiss() {
        LoadingDialog d = new LoadingDialog(activity);
        d.show();
        AnimationDrawable spin = (AnimationDrawable) ((ImageView) d.findViewById(R.id.spinner)).getDrawable();
        // The spinner's AnimationDrawable must run while the dialog shows and stop on dismiss.
        assertTrue(spin.isRunning());
        d.dismiss();
        assertFalse(spin.isRunning());
    }
}
