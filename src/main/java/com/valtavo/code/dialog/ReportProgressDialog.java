/*
 * Shows the progress of a problem report: a percentage bar, a status line with animated dots, an
 * icon, and retry and close buttons. A Handler on the creating thread's looper drives the dots.
 * Each scheduled message calls updateDots, which rewrites the status and schedules the next tick
 * while the animating flag is set. showError, showFailed, resumeAnimation and resetProgress switch
 * the visible parts between the running, error and cancelled looks. dismiss hides the mask and
 * stops further dot ticks.
 */
package com.valtavo.code.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtavo.android.code.AppBus;
import com.valtavo.code.R;
import com.valtavo.code.utils.LogUtils;

import java.util.Random;

public class ReportProgressDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView    percentView;
    private TextView    statusView;
    private ImageButton closeButton;
    private Button      retryButton;
    private ImageView   iconView;

    /**
     * dotCount and dotsText hold the dot cycle and keep their values across pauses, so a resumed
     * cycle continues where it stopped.
     */
    private volatile int     dotCount  = 0;
    private volatile String  dotsText  = "";
    private volatile boolean animating = true;
    private          int     progress  = 0;
    /**
     * Uses the constructing thread's Looper. Message 1 is the dot tick, and other codes are
     * ignored.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message message) {
            if (message.what == 1) {
                updateDots();
            }
            return false;
        }
    });
    private Random random = new Random();
    private View mask;
    private LinearLayout progressLayout;

    public ReportProgressDialog(Context context, View mask) {
        super(context, R.style.dialog_no_background);
        this.mask = mask;
    }

    private void bindViews() {
        progress = 0;
        progressBar = findViewById(R.id.progress);
        percentView = findViewById(R.id.percent);
        statusView = findViewById(R.id.reportStatus);
        progressLayout = findViewById(R.id.progressLayout);
        retryButton = findViewById(R.id.reportRetry);
        closeButton = findViewById(R.id.close);
        iconView = findViewById(R.id.icon);
        progressBar.setMax(100);
        // Needs progressBar, percentView, retryButton and progressLayout, so it runs after they
        // are found.
        resetProgress();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
    }

    private void updateDots() {
        if (animating) {
            String loading = getContext().getString(R.string.user_report_status_loading);
            // 设置省略号变化
            if (dotCount < 4) {
                dotCount++;
                dotsText += ".";
            } else {
                dotCount = 0;
                dotsText = "..";
            }
            // 更新 TextView
            String text = loading + dotsText;
            statusView.setText(text);
            // 模拟动态添加打点方法
            scheduleDotUpdate();
        }
    }

    /**
     * Apart from the reschedule inside updateDots, the first tick must come from a caller. Each
     * call queues its own chain of ticks.
     */
    public void scheduleDotUpdate() {
        Message message = new Message();
        message.what = 1;
        handler.sendMessageDelayed(message, 500);
    }

    public void showError(long errorCode) {
        // Stops the dot ticks before the status text is replaced, so a pending tick does not
        // overwrite the failure text.
        pauseAnimation();
        retryButton.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        statusView.setText(AppBus.getString(R.string.user_report_status_fail));
        iconView.setBackgroundResource(R.drawable.user_report_icon_error);
    }

    public void updateProgress(long value, long duration) {
        LogUtils.debug("reqReportProblem setProgressBarValue " + value);
        // Values outside 1 to 200 are ignored. With a duration under 6 the value is used as is, so
        // 42 shows 42%; at 6 or more the bar goes to 100. The bar's max is 100, so a value such as
        // 150 fills the bar while the text reads 150%.
        if (value > 0 && value <= 200L) {
            if (duration < 6L) {
                progress = (int) value;
            } else {
                progress = 100;
            }
            progressBar.setProgress(progress);
            percentView.setText(progress + "%");
        }
    }

    public void pauseAnimation() {
        animating = false;
    }

    public void resetProgress() {
        progressBar.setProgress(0);
        percentView.setText("0%");
        retryButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the flag only. If the dot loop has already stopped, scheduleDotUpdate must be called
     * again to restart it.
     */
    public void resumeAnimation() {
        animating = true;
        retryButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        statusView.setText(AppBus.getString(R.string.user_report_status_loading));
        iconView.setBackgroundResource(R.drawable.user_report_icon_loading);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mask != null) {
            if (mask.getVisibility() == View.VISIBLE) {
                mask.setVisibility(View.GONE);
            }
        }
        // Clearing the flag makes the next queued tick return without rescheduling.
        animating = false;
    }

    /**
     * Unlike showError, this keeps the progress section visible and hides retry.
     */
    public void showFailed() {
        pauseAnimation();
        retryButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        statusView.setText(AppBus.getString(R.string.user_report_status_cancel));
        iconView.setBackgroundResource(R.drawable.user_report_icon_cancle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_report_progress);
        setCanceledOnTouchOutside(false);
        bindViews();
    }
}
