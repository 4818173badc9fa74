/*
 * Drives the app from launch to the main screen inside a Robolectric test and records what each
 * screen shows. start() resets shared state and runs LaunchActivity from the launcher intent. It
 * accepts the agreement dialog when one is present, then builds MainActivity, letting looper work
 * and timed messages run between steps. show() lays out and draws the activity window, plus any
 * showing dialog built on that activity, onto one 1080x1920 bitmap. It prints the visible texts
 * through texts() and saves the PNG.
 */
package com.valtavo.code;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavo.code.activity.LaunchActivity;
import com.valtavo.code.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (Robolectric is the host here): opens LaunchActivity by the manifest's launcher intent
 * and lets its startup flow run, then MainActivity, which stands behind the licence check. Each
 * screen is written to target/screens/ as a PNG and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Reset comes first so flags and backend state left by earlier tests in the same JVM do
        // not change the flow.
        TestSupport.reset();
        // This is the intent the manifest's launcher entry resolves to, so the activity starts
        // with the same action and category it gets from a home screen.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        TestSupport.settle(300);
        show("launch", launch);
        // The user agrees; the system grants the storage permission it asks for.
        Dialog agreement = ShadowDialog.getLatestDialog();
        // When there is no dialog or no agree button, the agreement step is skipped and only the
        // launch and main captures are made.
        View agree = agreement == null ? null : agreement.findViewById(R.id.agree);
        if (agree != null) {
            // Granted before the click, so the permission check that follows agreeing finds it
            // already held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
            agree.performClick();
            // Advances the looper clock to run the delayed messages posted after agreeing, then
            // gives real time to the background work they start.
            TestSupport.advance(1000);
            TestSupport.settle(300);
            show("launch-checked", launch);
        }
        // Built directly, whatever screen the launch flow ended on.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settle, advance, then settle: first real time for background tasks, then looper time for
        // delayed messages, then real time again for what those messages started.
        TestSupport.settle(1500);
        TestSupport.advance(1500);
        TestSupport.settle(500);
        show("main", main);
    }

    private static void show(String name, Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Measured EXACTLY and laid out by hand at a fixed size, so the capture does not depend on
        // the default display size.
        int w = 1080, h = 1920;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        texts(decor);
        // getShownDialogs holds every dialog shown in the test so far. Only those still showing
        // and built on this activity are drawn and printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ownedBy(dialog, activity)) {
                View d = dialog.getWindow().getDecorView();
                // The dialog gets 90% of the width (972 px) and at most the screen height.
                // Translating by w/20 (54 px) centres it horizontally, and (h minus its height)/2
                // centres it vertically, drawn over the activity on the same bitmap.
                d.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
                canvas.save();
                canvas.translate(w / 20f, (h - d.getMeasuredHeight()) / 2f);
                d.draw(canvas);
                canvas.restore();
                System.out.println("  [dialog " + dialog.getClass().getSimpleName() + "]");
                texts(d);
            }
        }
        // The path is relative to the test run's working directory; mkdirs leaves an existing
        // directory as it is.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The dialog was built on the activity: its context, unwrapped from the theme wrapper. */
    private static boolean ownedBy(Dialog dialog, Activity activity) {
        Context context = dialog.getContext();
        // A dialog's context may wrap the activity one or more times, for example for its theme.
        // The loop unwraps base contexts until it reaches the activity or a context that is not a
        // wrapper.
        while (context != activity && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    private static void texts(View view) {
        // Views that are not VISIBLE are skipped with their whole subtree, and TextViews with
        // empty text print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
