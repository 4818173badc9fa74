/*
 * Fills a notice layout with title, message and detail text once in onCreate, and forwards confirm
 * clicks to a listener. The close icon, dismiss and cancel all run closeDialog. Confirm leaves
 * closing to the listener.
 */
package com.valtavo.code.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valtavo.code.R;

/**
 * Notice popup with a title, message, detail text and a confirm button. Every way of closing it
 * also hides the mask.
 */
public class NoticeDialog extends Dialog {

    private String     titleText;
    private String     detailText;
    private String     messageText;
    private TextView   titleView;
    private TextView   detailView;
    private TextView   messageView;
    private ImageButton closeButton;
    private Button      confirmButton;
    private OnConfirmListener listener;
    private Context           context;
    private View    mask;

    /**
     * mask may be null. The three texts are kept until onCreate applies them.
     */
    public NoticeDialog(Context context, View mask, String title, String message, String detail) {
        super(context, R.style.dialog_no_background);
        this.mask = mask;
        this.titleText = title;
        this.messageText = message;
        this.context = context;
        this.detailText = detail;
    }

    /**
     * Each text is written only if it is non-empty, so a null or empty value keeps the layout's
     * default.
     */
    private void fillTexts() {
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }
        if (!TextUtils.isEmpty(messageText)) {
            messageView.setText(messageText);
        }
        if (!TextUtils.isEmpty(detailText)) {
            detailView.setText(detailText);
        }
    }

    private void bindViews() {
        closeButton = findViewById(R.id.close);
        messageView = findViewById(R.id.message);
        titleView = findViewById(R.id.title);
        detailView = findViewById(R.id.detailView);
        confirmButton = findViewById(R.id.confirm);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeDialog();
            }
        });
        // Confirm does not close the dialog, and with no listener set the click does nothing.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }

        });
    }

    // Dismisses the dialog and hides the mask if it is showing
    private void closeDialog() {
        // super.dismiss is called because the overridden dismiss would come straight back here.
        super.dismiss();
        if (mask != null) {
            if (mask.getVisibility() == View.VISIBLE) {
                mask.setVisibility(View.GONE);
            }
        }
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Dialog.cancel ends in dismiss, so a back-press also hides the mask through
     * closeDialog.
     */
    @Override
    public void dismiss() {
        closeDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notice);
        setCanceledOnTouchOutside(false);
        // Views are found before fillTexts writes into them.
        bindViews();
        fillTexts();
    }

    public interface OnConfirmListener {

        void onConfirm();
    }
}
