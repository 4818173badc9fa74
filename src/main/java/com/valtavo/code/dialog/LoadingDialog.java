/*
 * Shows a spinner image that loops an animation while the dialog is open and stops it on dismiss.
 */
package com.valtavo.code.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.valtavo.code.R;

public class LoadingDialog extends Dialog {

    private ImageView spinnerView;

    public LoadingDialog(Context context) {
        super(context, R.style.dialog_no_background);
    }

    private void bindViews() {
        spinnerView = findViewById(R.id.spinner);
        startAnimation();
    }

    /**
     * Only when the image does not already hold an AnimationDrawable does this load the
     * single_spinner resource, which the cast expects to be one, and start it looping. An image
     * that already holds one is left as it is and is not started here.
     */
    private void startAnimation() {
        Drawable drawable = spinnerView.getDrawable();
        if (!(drawable instanceof AnimationDrawable)) {
            spinnerView.setImageResource(R.drawable.single_spinner);
            AnimationDrawable animationDrawable = (AnimationDrawable) spinnerView.getDrawable();
            if (!animationDrawable.isRunning()) {
                animationDrawable.setOneShot(false);
                animationDrawable.start();
            }
        }
    }

    /**
     * Leaves any other drawable alone and only stops a running animation.
     */
    private void stopAnimation() {
        Drawable drawable = spinnerView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
        }
    }

    @Override
    public void dismiss() {
        // The animation is stopped after the window is gone. spinnerView is set in onCreate, so
        // this relies on the dialog having been created.
        super.dismiss();
        stopAnimation();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
        bindViews();
    }
}
