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
 * also hides the anchor view.
 */
public class NoticeDialog extends Dialog {

    private String     titleView;
    private String     detailView;
    private String     messageView;
    private TextView   title;
    private TextView   detail;
    private TextView   message;
    private ImageButton closeButton;
    private Button      confirmButton;
    private OnConfirmListener listener;
    private Context           context;
    private View    anchorView;

    public NoticeDialog(Context context, View anchorView, String title, String message, String detail) {
        super(context, R.style.dialog_no_background);
        this.anchorView = anchorView;
        this.titleView = title;
        this.messageView = message;
        this.context = context;
        this.detailView = detail;
    }

    /**
     * Empty or null texts are skipped, so the layout's own text stays. This must run after
     * bindViews, which sets the TextView fields.
     */
    private void fillTexts() {
        if (!TextUtils.isEmpty(titleView)) {
            title.setText(titleView);
        }
        if (!TextUtils.isEmpty(messageView)) {
            message.setText(messageView);
        }
        if (!TextUtils.isEmpty(detailView)) {
            detail.setText(detailView);
        }
    }

    private void bindViews() {
        closeButton = (ImageButton) findViewById(R.id.close);
        message = (TextView) findViewById(R.id.message);
        title = (TextView) findViewById(R.id.title);
        detail = (TextView) findViewById(R.id.detailView);
        confirmButton = (Button) findViewById(R.id.confirm);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeDialog();
            }
        });
        // Confirm does not dismiss the dialog. The listener has to close it if needed, and with no
        // listener the button does nothing.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }

        });
    }

    // Dismisses the dialog and hides the anchor view if it is showing
    private void closeDialog() {
        // This calls super.dismiss, not dismiss: the override below routes back here, so calling
        // it would recurse.
        super.dismiss();
        if (anchorView != null) {
            if (anchorView.getVisibility() == View.VISIBLE) {
                anchorView.setVisibility(View.GONE);
            }
        }
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Dialog.cancel ends in dismiss, so a back-press also hides the anchor view through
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
        // bindViews must run before fillTexts; otherwise the TextView fields are still null.
        bindViews();
        fillTexts();
    }

    public interface OnConfirmListener {

        void onConfirm();
    }
}
