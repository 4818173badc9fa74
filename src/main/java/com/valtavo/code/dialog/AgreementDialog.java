package com.valtavo.code.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valtavo.code.R;

/**
 * The service agreement shown at first start: refuse, agree, or open the full text. It cannot be
 * cancelled, so only a choice closes it.
 */
public class AgreementDialog extends Dialog {

    private View splashView;
    private OnRefuseListener refuseListener;
    private OnAgreeListener agreeListener;
    private OnDetailListener detailListener;

    public AgreementDialog(Context context, View splashView) {
        super(context, R.style.dialog_no_background);
        this.splashView = splashView;
    }

    private void bindViews() {
        findViewById(R.id.refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (refuseListener != null) {
                    refuseListener.onRefuse();
                }
            }
        });
        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (agreeListener != null) {
                    agreeListener.onAgree();
                }
            }
        });
        findViewById(R.id.detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (detailListener != null) {
                    detailListener.onDetail();
                }
            }
        });
    }

    /**
     * Like the other dialogs, closing hides the view behind it (the splash).
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (splashView != null) {
            splashView.setVisibility(View.GONE);
        }
    }

    public void setOnRefuseListener(OnRefuseListener listener) {
        this.refuseListener = listener;
    }

    public void setOnAgreeListener(OnAgreeListener listener) {
        this.agreeListener = listener;
    }

    public void setOnDetailListener(OnDetailListener listener) {
        this.detailListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);
        setCancelable(false);
        bindViews();
    }

    public interface OnRefuseListener {

        void onRefuse();
    }

    public interface OnAgreeListener {

        void onAgree();
    }

    public interface OnDetailListener {

        void onDetail();
    }
}
