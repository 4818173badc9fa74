/*
 * Shows an exit prompt with a message, an optional content section, and confirm and cancel buttons
 * that call back to listeners. Every way the dialog can close runs closeDialog: the close icon,
 * dismiss, or a back-press cancel. closeDialog hides the mask view and finishes the activity
 * passed as context.
 */
package com.valtavo.code.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.code.R;

public class ExitDialog extends Dialog {

    private String          message;
    private TextView        messageView;
    private Button          confirmButton;
    private Button          cancelButton;
    private ImageButton     closeButton;
    private OnCancelListener cancelListener;
    private View  mask;
    private Context           context;
    private int mode = 0;
    private LinearLayout contentLayout;
    private OnConfirmListener confirmListener;

    /**
     * context must be an Activity, since closing casts it to one.
     */
    public ExitDialog(Context context, View mask, int mode, String message) {
        super(context, R.style.dialog_no_background);
        this.mask = mask;
        this.context = context;
        this.mode = mode;
        this.message = message;
    }

    private void updateContent() {
        // Only mode 1 shows the content layout; for example, mode 0 or 2 leaves it gone.
        if (mode == 1) {
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.GONE);
        }

        // A null or empty message keeps the layout's default text.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

    }

    private void bindViews() {
        closeButton = findViewById(R.id.close);
        confirmButton = findViewById(R.id.exit);
        cancelButton = findViewById(R.id.cancel);
        messageView = findViewById(R.id.detailView);
        contentLayout = findViewById(R.id.content);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeDialog();
            }
        });
    }

    /**
     * Neither button closes the dialog; the listeners decide that. If a listener is not yet set,
     * its click does nothing.
     */
    private void bindButtons() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });
    }

    // Closing this dialog also finishes the host activity
    private void closeDialog() {
        // super.dismiss avoids looping back through the overridden dismiss.
        super.dismiss();
        if (mask != null) {
            if (mask.getVisibility() == View.VISIBLE) {
                mask.setVisibility(View.GONE);
            }
        }
        ((Activity) context).finish();
    }

    public void setCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
    }

    /**
     * Routes every dismiss, including a cancel from a back-press, into closeDialog.
     */
    @Override
    public void dismiss() {
        closeDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_exittime);
        setCanceledOnTouchOutside(false);
        // bindViews must run first because updateContent and bindButtons use the views it finds.
        bindViews();
        updateContent();
        bindButtons();
    }

    public interface OnCancelListener {

        void onCancel();
    }

    public interface OnConfirmListener {

        void onConfirm();
    }
}
