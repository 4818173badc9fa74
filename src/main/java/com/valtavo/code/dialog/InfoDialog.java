/*
 * Shows a title and message with a close icon, and hides the shared mask view whenever it closes.
 * The texts come from the constructor and are applied in onCreate, and setMessage can change the
 * message before or after that.
 */
package com.valtavo.code.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valtavo.code.R;

public class InfoDialog extends Dialog {

    private String      title;
    private String      message;
    private TextView    titleView;
    private TextView    messageView;
    private ImageButton closeButton;

    private View mask;

    public InfoDialog(Context context, View mask, String title, String message) {
        super(context, R.style.dialog_no_background);
        this.mask = mask;
        this.title = title;
        this.message = message;
    }

    /**
     * Null or empty values keep the layout's default text.
     */
    private void bindTexts() {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
    }

    private void bindViews() {
        closeButton = findViewById(R.id.close);
        messageView = findViewById(R.id.detailView);
        titleView = findViewById(R.id.title);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeDialog();
            }
        });
    }

    /**
     * Calls super.dismiss because dismiss is routed here. mask is optional.
     */
    private void closeDialog() {
        super.dismiss();
        if (mask != null) {
            if (mask.getVisibility() == View.VISIBLE) {
                mask.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shown at once when the dialog is already created, else when it is.
     */
    public void setMessage(String message) {
        this.message = message;
        // Unlike bindTexts, this writes even a null or empty message, which clears the view.
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    public void dismiss() {
        closeDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_detail);
        // An outside touch cancels the dialog, which ends in the overridden dismiss and hides the
        // mask.
        setCanceledOnTouchOutside(true);
        bindViews();
        bindTexts();
    }

}
