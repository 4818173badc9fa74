/*
 * Shows the network flow state from a ConfigStatus: remaining free flow, free and paid rates, a
 * status message, and the buttons that fit the case. onCreate binds the views and fills them from
 * the constructor's status and flowType, and updateState can later switch the state in place. OK
 * and retry both call the one action listener. The close icon and the upgrade link dismiss the
 * dialog and then pass the dialog list and mask to AccountUtils.updateMask.
 */
package com.valtavo.code.dialog;

import andbackend.ConfigStatus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valtavo.android.code.AppBus;
import com.valtavo.code.R;
import com.valtavo.code.utils.AccountUtils;

import java.util.List;

public class FlowDialog extends Dialog {

    private OnActionListener listener;
    private Context          context;
    private View             mask;
    private TextView         statusView;
    private TextView         freeRateView;
    private TextView         proRateView;
    private TextView         upgradeView;
    private TextView         flowView;
    private BulletinDialog bulletinDialog;
    private ImageButton    closeButton;
    private Button         okButton;
    private Button         retryButton;
    /**
     * Replaced by each updateState call; showFlow and openLink read whichever status is current.
     */
    private ConfigStatus status;
    /**
     * 1 is the case with flow left; any other value is handled as no flow.
     */
    private int             flowType = 0;
    private List<Dialog> dialogs;

    /**
     * status must not be null, because bindViews reads it right away. dialogs and mask are
     * only handed to AccountUtils.updateMask, and the bulletin dialog is only stored.
     */
    public FlowDialog(Context context, View mask, ConfigStatus status, BulletinDialog bulletinDialog, int flowType, List<Dialog> dialogs) {
        super(context, R.style.dialog_no_background);
        this.mask = mask;
        this.status = status;
        this.bulletinDialog = bulletinDialog;
        this.flowType = flowType;
        this.context = context;
        this.dialogs = dialogs;
    }

    private void bindViews() {
        okButton = findViewById(R.id.ok);
        retryButton = findViewById(R.id.retry);
        flowView = findViewById(R.id.flowView);
        freeRateView = findViewById(R.id.freeRate);
        proRateView = findViewById(R.id.proRate);
        upgradeView = findViewById(R.id.upgradeView);
        statusView = findViewById(R.id.title);
        closeButton = findViewById(R.id.close);
        // dismiss is not overridden here, so the mask is only handled through
        // AccountUtils.updateMask after the dialog closes.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
                AccountUtils.updateMask(dialogs, mask);
            }
        });
        // OK and retry are wired to the same callback, so the listener cannot tell which was
        // pressed. updateState decides which one is visible.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onAction();
                }
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onAction();
                }
            }
        });
        // Runs at bind time with the constructor's status, so the views hold its values before the
        // dialog is first drawn.
        showFlow(status.getFreeFlow());
        updateState(flowType, status);
        upgradeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The link opens before the dialog closes. With no link set, the dialog still
                // closes.
                openLink();
                dismiss();
                AccountUtils.updateMask(dialogs, mask);
            }
        });
    }

    /**
     * freeFlow is unboxed in the comparison, so a null value throws. Only a positive amount is
     * written; for example, 512 shows as 512MB, while zero or less keeps the previous text. Both
     * rates are always written with a KB/S suffix.
     */
    private void showFlow(Long freeFlow) {
        if (flowView != null) {
            if (freeFlow > 0) {
                flowView.setText(freeFlow + "MB");
            }
        }
        freeRateView.setText(status.getFreeRate() + "KB/S");
        proRateView.setText(status.getProRate() + "KB/S");
    }

    private void openLink() {
        String link = status.getNetworkVerySlowLink();
        if (!TextUtils.isEmpty(link)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            context.startActivity(intent);
        }
    }

    /**
     * Needs the views from bindViews, so it works only after onCreate. flowType 1 shows the
     * free-rate tip with close and OK. Otherwise retry shows, and the supportNoFlowUser flag picks
     * the text: 1 gives the warning and hides close and upgrade, and any other value gives the
     * no-flow text with the free rate and shows both.
     */
    public void updateState(int flowType, ConfigStatus status) {
        this.status = status;
        this.flowType = flowType;
        if (this.flowType == 1) {
            String format = AppBus.getString(R.string.server_status_detect_flow_have_tips);
            statusView.setText(String.format(format, this.status.getFreeRate()));
            closeButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            upgradeView.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
        } else {
            String text;
            // In this branch neither the close icon nor the upgrade link is visible, leaving retry
            // as the visible button.
            if (this.status.getSupportNoFlowUser() == 1) {
                text = String.format(AppBus.getString(R.string.server_status_detect_free_warn_tips));
                closeButton.setVisibility(View.GONE);
                upgradeView.setVisibility(View.GONE);
            } else {
                text = String.format(AppBus.getString(R.string.server_status_detect_flow_nil), this.status.getFreeRate());
                closeButton.setVisibility(View.VISIBLE);
                upgradeView.setVisibility(View.VISIBLE);
            }
            statusView.setText(text);
            okButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_network_connection);
        setCanceledOnTouchOutside(false);
        bindViews();
    }

    public interface OnActionListener {

        void onAction();
    }
}
