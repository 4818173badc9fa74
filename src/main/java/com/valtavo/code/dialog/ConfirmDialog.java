/*
 * Builds a confirmation popup whose texts and button layout are fixed at construction and applied
 * once in onCreate. The mode value chooses between a bar of primary and secondary buttons and a
 * single extra button. The buttons only forward clicks to listeners, which may be set any time
 * before the click. The close icon, dismiss and a back-press cancel all go through closeDialog,
 * which hides the shared mask view.
 */
package com.valtavo.code.dialog;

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

public class ConfirmDialog extends Dialog {

    private String            title;
    private String            message;
    private String            primaryText;
    private String            secondaryText;
    private TextView          titleView;
    private TextView          messageView;
    private Button            primaryButton;
    private Button            secondaryButton;
    private ImageButton       closeButton;
    private OnPrimaryListener primaryListener;
    private OnSecondaryListener secondaryListener;
    private View  mask;
    private LinearLayout  buttonBar;

    private Button            extraButton;
    private int               mode = 0; //0 两个按钮 1 一个按钮

    /**
     * mode 0 gives the two-button bar, and any other value, such as 1, gives the single extra
     * button. mask may be null, in which case closing only dismisses the dialog.
     */
    public ConfirmDialog(Context context, int mode, View mask, String title, String message, String primaryText, String secondaryText) {
        super(context, R.style.dialog_no_background);
        this.mask = mask;
        this.title = title;
        this.message = message;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.mode = mode;
    }

    /**
     * Needs bindViews to have run first. A null or empty title or message leaves the layout's own
     * text in place, but the button texts are set even when null.
     */
    private void bindTexts() {
        primaryButton.setText(primaryText);
        secondaryButton.setText(secondaryText);
        // The lone button shares the secondary text and, below, the secondary listener, so in
        // single-button mode it acts as the secondary choice.
        extraButton.setText(secondaryText);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        // Listeners are read at click time, so setPrimaryListener may be called after show. A
        // click does not close the dialog.
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (primaryListener != null) {
                    primaryListener.onPrimary();
                }
            }
        });
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (secondaryListener != null) {
                    secondaryListener.onSecondary();
                }
            }
        });
        extraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (secondaryListener != null) {
                    secondaryListener.onSecondary();
                }

            }
        });
    }

    private void bindViews() {
        closeButton = findViewById(R.id.close);
        messageView = findViewById(R.id.detailView);
        titleView = findViewById(R.id.title);
        primaryButton = findViewById(R.id.operationOk);
        secondaryButton = findViewById(R.id.operationCancel);
        buttonBar = findViewById(R.id.buttonBar);
        extraButton = findViewById(R.id.cancelAdapter);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeDialog();
            }
        });

        // Only one of the two button layouts is visible: a nonzero mode hides the bar, and zero
        // hides the extra button.
        if (mode !=0){
            extraButton.setVisibility(View.VISIBLE);
            buttonBar.setVisibility(View.GONE);
        } else {
            buttonBar.setVisibility(View.VISIBLE);
            extraButton.setVisibility(View.GONE);
        }
    }

    /**
     * Calls super.dismiss directly because dismiss is overridden to come here, so calling dismiss
     * would recurse.
     */
    private void closeDialog() {
        super.dismiss();
        if (mask != null) {
            if (mask.getVisibility() == View.VISIBLE) {
                mask.setVisibility(View.GONE);
            }
        }
    }

    public void setPrimaryListener(OnPrimaryListener listener) {
        this.primaryListener = listener;
    }

    public void setSecondaryListener(OnSecondaryListener listener) {
        this.secondaryListener = listener;
    }

    /**
     * Back-press cancels end here too, so the mask is hidden on every close.
     */
    @Override
    public void dismiss() {
        closeDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before bindViews looks up ids, and bindTexts relies on the
        // views that bindViews found.
        setContentView(R.layout.dialog_operation);
        setCanceledOnTouchOutside(false);
        bindViews();
        bindTexts();
    }

    public interface OnPrimaryListener {

        void onPrimary();
    }

    public interface OnSecondaryListener {

        void onSecondary();
    }

}
