package com.valtavo.code.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;

import com.valtavo.code.R;

/**
 * Asks a pro user to bind the account. Each time it shows, the cancel button stays disabled and
 * counts down the bind time in seconds, so the request is seen before it can be put off.
 */
public class BindDialog extends Dialog {

    private Handler handler;
    private long bindTime;
    private long secondsLeft;
    private String confirmText;
    private String cancelText;
    private Runnable confirmAction;
    private Runnable cancelAction;
    private Button cancelButton;

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            cancelButton.setEnabled(secondsLeft <= 0);
            cancelButton.setText(secondsLeft > 0 ? cancelText + " (" + secondsLeft + ")" : cancelText);
            if (secondsLeft-- > 0) {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    public BindDialog(Context context, Handler handler, long bindTime) {
        super(context, R.style.dialog_no_background);
        this.handler = handler;
        this.bindTime = bindTime;
    }

    /**
     * Texts and actions are kept until the views exist, which is at the first show.
     */
    public void setConfirmButton(String text, Runnable action) {
        confirmText = text;
        confirmAction = action;
    }

    public void setCancelButton(String text, Runnable action) {
        cancelText = text;
        cancelAction = action;
    }

    /**
     * Takes effect from the next show.
     */
    public void setBindTime(long bindTime) {
        this.bindTime = bindTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bind);
        setCanceledOnTouchOutside(false);
        Button confirmButton = findViewById(R.id.bind_confirm);
        cancelButton = findViewById(R.id.bind_cancel);
        confirmButton.setText(confirmText);
        confirmButton.setOnClickListener(v -> confirmAction.run());
        cancelButton.setOnClickListener(v -> cancelAction.run());
    }

    @Override
    protected void onStart() {
        super.onStart();
        secondsLeft = bindTime;
        countdown.run();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(countdown);
    }
}
