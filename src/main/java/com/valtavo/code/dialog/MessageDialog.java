package com.valtavo.code.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtavo.code.R;
import com.valtavo.code.utils.AccountUtils;

import java.util.List;

/**
 * A message with no buttons. Built with a mask and a dialog list, closing it updates the mask
 * through AccountUtils.updateMask.
 */
public class MessageDialog extends Dialog {

    private String message;
    private TextView messageView;
    private View mask;
    private List<Dialog> dialogs;

    public MessageDialog(Context context, boolean cancelable) {
        super(context, R.style.dialog_no_background);
        setCancelable(cancelable);
    }

    public MessageDialog(Context context, View mask, List<Dialog> dialogs) {
        super(context, R.style.dialog_no_background);
        this.mask = mask;
        this.dialogs = dialogs;
    }

    /**
     * Shown at once when the dialog is already created, else when it is.
     */
    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (dialogs != null) {
            AccountUtils.updateMask(dialogs, mask);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_message);
        setCanceledOnTouchOutside(false);
        messageView = findViewById(R.id.message);
        messageView.setText(message);
    }
}
