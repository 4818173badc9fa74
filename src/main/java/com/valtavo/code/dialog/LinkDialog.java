/*
 * Holds a link and shows close and open buttons. Open starts a view intent for the link, and both
 * buttons then dismiss, which also hides the mask view when it is showing.
 */
package com.valtavo.code.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.valtavo.code.R;

/**
 * Offers to open a link. Both close and open dismiss the dialog, which hides the mask.
 */
public class LinkDialog extends Dialog {

    private View        mask;
    private Context     context;
    private ImageButton closeButton;
    private Button      openButton;
    private String      link;

    /**
     * context must be an Activity, since openLink casts it before starting the intent.
     */
    public LinkDialog(Context context, String link, View mask) {
        super(context, R.style.dialog_no_background);
        this.link = link;
        this.mask = mask;
        this.context = context;
    }

    private void bindViews() {
        closeButton = findViewById(R.id.close);
        openButton = findViewById(R.id.open);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The intent is started before dismiss. With a null or empty link nothing opens,
                // and the dialog still closes.
                openLink();
                dismiss();
            }
        });
    }

    private void openLink() {
        if (!TextUtils.isEmpty(link)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            ((Activity) context).startActivity(intent);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // mask is optional and is hidden only if it is currently visible.
        if (mask != null) {
            if (mask.getVisibility() == View.VISIBLE) {
                mask.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_link);
        setCanceledOnTouchOutside(false);
        bindViews();
    }

}
