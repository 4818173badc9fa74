/*
 * Runs the launch screen that decides whether the user reaches MainActivity. Until the agreement
 * is accepted, every resume shows the agreement dialog over the splash view. Accepting starts the
 * storage permission step once; finishing that step posts message 1 to the handler. Message 1 sets
 * delayElapsed and schedules message 2 after 500 ms, which runs the block-list, app and
 * environment checks. Passing all checks opens MainActivity and finishes; any failure shows a
 * message dialog over the splash instead.
 */
package com.valtavo.code.activity;

import andbackend.Andbackend;

import android.Manifest;
import android.content.Intent;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.valtavo.android.code.base.BasePresenter;
import com.valtavo.code.MyApplication;
import com.valtavo.code.R;
import com.valtavo.code.activity.setting.ServiceAgreeDetailActivity;
import com.valtavo.code.dialog.AgreementDialog;
import com.valtavo.code.dialog.MessageDialog;
import com.valtavo.code.utils.AccountUtils;
import com.valtavo.code.utils.AppUtils;
import com.valtavo.code.utils.EnvironmentChecker;
import com.valtavo.code.utils.PermissionCallback;
import com.valtavo.code.utils.PermissionHelper;
import com.valtavo.code.utils.PrefUtils;

public class LaunchActivity extends BaseActivity implements PermissionCallback {
    private static String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private MyApplication app;
    private String dataPath;
    /**
     * Both flags must be true before the checks are scheduled; delayElapsed is set only by message
     * 1, and allowNavigate starts true.
     */
    private volatile boolean delayElapsed = false;
    private volatile boolean allowNavigate = true;
    /**
     * Set when the permission step begins so that later resumes do not start it again.
     */
    private boolean permissionStepStarted = false;
    /**
     * Created on first use and reused, so repeated resumes show the same dialog instance.
     */
    private AgreementDialog agreementDialog = null;
    private View splashView;
    private String storagePath;
    // what 1: permission step finished; what 2: run the startup checks
    private Handler handler = new Handler(new Callback() {
        // The Handler is built with only a Callback, so it uses the creating thread's Looper and
        // these messages run on that thread; returning false lets Handler's own handleMessage run
        // afterwards.
        public boolean handleMessage(Message message) {
            if (message.what == 2) {
                LaunchActivity.this.checkAndEnterMain();
            } else if (message.what == 1) {
                LaunchActivity.this.delayElapsed = true;
                LaunchActivity.this.proceedIfReady();
            }
            return false;
        }
    });
    private PermissionHelper permissionHelper;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launch;
    }

    public LaunchPresenter createLaunchPresenter() {
        return new LaunchPresenter();
    }

    @Override
    public BasePresenter createPresenter() {
        return createLaunchPresenter();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
            finish();
        }
        Intent intent = getIntent();
        // A launcher start into a task whose root is another activity finishes here, so that task
        // is brought back rather than the startup flow being run again.
        if (!isTaskRoot() && intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        this.splashView = findViewById(R.id.iv);
        String storagePath = AccountUtils.getStoragePath();
        // Falls back to the app's internal files directory when no storage path is returned.
        this.storagePath = storagePath == null ? getFilesDir().getAbsolutePath() : storagePath;
        this.dataPath = AccountUtils.getDataPath(this);
        this.app = (MyApplication) getApplication();
    }

    private void showAgreementDialog() {
        if (this.agreementDialog == null) {
            this.agreementDialog = new AgreementDialog(this, this.splashView);
        }
        this.agreementDialog.setOnRefuseListener(new AgreementDialog.OnRefuseListener() {
            @Override
            public void onRefuse() {
                // Refusing closes the dialog, finishes the screen and ends the whole process with
                // exit code 0.
                LaunchActivity.this.agreementDialog.dismiss();
                LaunchActivity.this.finish();
                System.exit(0);
            }
        });
        this.agreementDialog.setOnAgreeListener(new AgreementDialog.OnAgreeListener() {
            @Override
            public void onAgree() {
                LaunchActivity.this.agreementDialog.dismiss();
                // Stores the acceptance first, so later resumes skip the dialog and go to the
                // permission step.
                PrefUtils.setShowAgreement(LaunchActivity.this, false);
                LaunchActivity.this.requestPermissionOrProceed();
            }
        });
        this.agreementDialog.setOnDetailListener(new AgreementDialog.OnDetailListener() {
            @Override
            public void onDetail() {
                LaunchActivity.this.startActivity(new Intent(LaunchActivity.this, ServiceAgreeDetailActivity.class));
            }
        });
        // The splash stays visible behind the dialog.
        if (this.splashView.getVisibility() == View.GONE) {
            this.splashView.setVisibility(View.VISIBLE);
        }
        // Guards against calling show on a dialog that is already open, which can happen on a
        // repeated resume.
        if (!this.agreementDialog.isShowing()) {
            this.agreementDialog.show();
        }
        // The window is resized and given a transparent background after show, on the dialog's
        // live window.
        LayoutParams attributes = this.agreementDialog.getWindow().getAttributes();
        // The dialog is 90% of the screen width, for example 1080 px gives 972 px, and wraps the
        // content's height.
        attributes.width = (AppUtils.getScreenWidth(this) * 9) / 10;
        attributes.height = LayoutParams.WRAP_CONTENT;
        this.agreementDialog.getWindow().setAttributes(attributes);
        this.agreementDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The helper exists only when requestPermissionOrProceed ran on API 23 or above, the only
        // levels where runtime permission results are delivered.
        this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void requestPermissionOrProceed() {
        this.permissionStepStarted = true;
        // Below API 23 permissions are granted at install, so the step ends right away by posting
        // message 1 after 1 ms.
        if (VERSION.SDK_INT < VERSION_CODES.M) {
            Message message = new Message();
            message.what = 1;
            this.handler.sendMessageDelayed(message, 1);
            return;
        }
        this.permissionHelper = new PermissionHelper(this, this);
        // Request code 1 is the code the helper reports back through the PermissionCallback
        // methods.
        this.permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the return from the agreement detail screen, so the
        // dialog reappears until it is agreed to. Otherwise the permission step starts once; the
        // resume after the system's permission screen does not start it again.
        if (PrefUtils.shouldShowAgreement(this)) {
            showAgreementDialog();
        } else if (!this.permissionStepStarted) {
            requestPermissionOrProceed();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending message 2 so checkAndEnterMain cannot run after the activity is
        // destroyed.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void proceedIfReady() {
        if (this.delayElapsed && this.allowNavigate) {
            Message message = new Message();
            message.what = 2;
            // The 500 ms delay keeps the splash on screen for at least that long after the
            // permission step ends.
            this.handler.sendMessageDelayed(message, 500);
        }
    }

    private void checkAndEnterMain() {
        // The checks run in order: block list, then app check, then environment check; only when
        // all three pass does the app open MainActivity.
        String code = AppUtils.getAppCheckCode(this);
        boolean blocked = false;
        String pBList = Andbackend.getPBList(AppUtils.getAppCheckId(this), code);
        // A null or empty list counts as not blocked, and matchesPbList is not called.
        if (!TextUtils.isEmpty(pBList)) {
            blocked = AppUtils.matchesPbList(this, pBList);
        }
        if (blocked) {
            MessageDialog messageDialog = new MessageDialog(this, false);
            // The block-list and environment failures share this message; a failed app check uses
            // a different one.
            messageDialog.setMessage(getString(2131558659));
            messageDialog.show();
            // The activity is not finished on failure, so the user stays on the splash behind the
            // dialog.
            this.splashView.setVisibility(View.VISIBLE);
        } else if (Andbackend.appCheck(AppUtils.getAppCheckId(this), code)) {
            EnvironmentChecker environmentChecker = new EnvironmentChecker();
            if (environmentChecker.isAbnormal(this)) {
                MessageDialog messageDialog = new MessageDialog(this, false);
                messageDialog.setMessage(getString(2131558659));
                messageDialog.show();
                this.splashView.setVisibility(View.VISIBLE);
            } else {
                startActivity(new Intent(this, MainActivity.class));
                // Finishing removes the launch screen from the back stack, so Back from
                // MainActivity does not return here.
                finish();
            }
        } else {
            MessageDialog messageDialog = new MessageDialog(this, false);
            messageDialog.setMessage(getString(2131558660));
            messageDialog.show();
            this.splashView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPermissionSkipped(int requestCode) {
        // A skipped permission still continues startup, posting message 1 the same way as the
        // pre-API-23 path.
        Message message = new Message();
        message.what = 1;
        this.handler.sendMessageDelayed(message, 1);
    }

    @Override
    public void onPermissionRetry(int requestCode) {
        // A retry repeats the same request with the same code, so the result returns through the
        // same callbacks.
        this.permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
    }
}
