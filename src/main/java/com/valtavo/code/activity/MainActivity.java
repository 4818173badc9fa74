package com.valtavo.code.activity;

import andbackend.Andbackend;
import andbackend.ConfigStatus;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavo.android.code.AppBus;
import com.valtavo.android.code.LanguageManager;
import com.valtavo.android.code.ToastUtils;
import com.valtavo.android.code.ViewUtils;
import com.valtavo.android.code.base.BasePresenter;
import com.valtavo.code.MyApplication;
import com.valtavo.code.R;
import com.valtavo.code.activity.account.AccountActivity;
import com.valtavo.code.activity.invite.GetPCVersionActivity;
import com.valtavo.code.activity.invite.InviteActivity;
import com.valtavo.code.activity.invite.ReportProblemActivity;
import com.valtavo.code.activity.login.BindingActivity;
import com.valtavo.code.activity.login.UpdatePwdActivity;
import com.valtavo.code.activity.purchase.PurchaseActivity;
import com.valtavo.code.activity.setting.SettingActivity;
import com.valtavo.code.activity.setting.WebSurveyActivity;
import com.valtavo.code.activity.switchroute.SwitchRouteActivity;
import com.valtavo.code.bean.AccountInfo;
import com.valtavo.code.bean.BackendInfo;
import com.valtavo.code.bean.BulletinModel;
import com.valtavo.code.bean.VerInfo;
import com.valtavo.code.dialog.BindDialog;
import com.valtavo.code.dialog.BulletinDialog;
import com.valtavo.code.dialog.FlowDialog;
import com.valtavo.code.dialog.InfoDialog;
import com.valtavo.code.dialog.LinkDialog;
import com.valtavo.code.dialog.LoadingDialog;
import com.valtavo.code.dialog.MessageDialog;
import com.valtavo.code.dialog.NoticeDialog;
import com.valtavo.code.dialog.UpdateDialog;
import com.valtavo.code.service.ForegroundService;
import com.valtavo.code.service.MyVpnService;
import com.valtavo.code.utils.AccountUtils;
import com.valtavo.code.utils.AppUtils;
import com.valtavo.code.utils.LogUtils;
import com.valtavo.code.utils.LoginType;
import com.valtavo.code.utils.NetworkUtils;
import com.valtavo.code.utils.PrefUtils;
import com.valtavo.code.utils.ProxyUtils;
import com.valtavo.code.utils.ViewHelper;
import com.valtavo.code.widget.DrawerItemView;
import com.valtavo.code.widget.WaveView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements View.OnClickListener, MainContract.MainView {
    static {
        // Runs once when the class loads, before any layout of this activity is inflated, so
        // AppCompat can load vector drawables that resources refer to.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private DrawerLayout drawerLayout;
    private LinearLayout drawerContent;
    private ImageView avatarImage;
    private TextView accountNameText;
    private WaveView waveView;

    private boolean firstRun = true;
    /**
     * Set only by the drawer bulletin item; while it is false, onBulletins silently drops an empty
     * list instead of opening the bulletin dialog.
     */
    private volatile boolean bulletinRequested = false;
    /**
     * Null until the first onConfigReceived; showFlowDialog, showBindDialog and
     * showCheckTimeDialog do nothing while it is null, and onConnectClick then asks for a time
     * check with an empty server string.
     */
    private volatile ConfigStatus configStatus = null;
    /**
     * -1 for pro accounts or before any account report, otherwise the free balance last reported;
     * 0 makes onConfigReceived open the flow dialog, and a pro account close to expiry also sets
     * it to 0.
     */
    private volatile long freeBalance = -1L;
    /**
     * 1 for a pro account and 0 for a free one, set by onAccountExpiration, onAccountPro and
     * onAccountChangeStop, and passed to FlowDialog.
     */
    private volatile int accountType = 0;
    /**
     * Threshold from the config: a pro account whose first splitTime component is below it gets
     * the renew strip and flow dialog; it stays 1 until a config arrives.
     */
    private volatile long renewInterval = 1L;
    /**
     * Guard that makes startConnect ignore a second request while one is in flight; it is cleared
     * by delayed runnables (1, 2 or 3 seconds later) and directly by showDisconnected when a route
     * switch reconnects.
     */
    private volatile boolean connectBusy = false;
    /**
     * True from the moment switchVpn stops a connected tunnel until showDisconnected sees the
     * backend DISCONNECTED and starts the connection again; while set, switchVpn ignores further
     * calls.
     */
    private volatile boolean switchingVpn = false;
    private LoadingDialog initDialog;
    private volatile FlowDialog flowDialog;
    private BulletinDialog bulletinDialog;
    private MessageDialog loadingDialog;
    private MessageDialog connectingDialog;
    private MessageDialog nonCancelableDialog;
    private InfoDialog replyDialog;
    private LinkDialog antiLostDialog;
    private NoticeDialog checkTimeDialog;
    /**
     * Reply type whose InfoDialog was last shown; dispatchReplyType will not show the same type
     * again, so a repeated type 2 report stays silent while a later type 3 still appears.
     */
    private volatile int replyType = 0;
    private BindDialog bindDialog;
    private View dialogMask;

    /**
     * -1 until the first showConnected, showConnecting or showDisconnected call stores a backend
     * state.
     */
    private volatile long connectState = -1L;
    private TextView versionText;
    private DrawerItemView purchaseItem;
    private DrawerItemView bindingItem;
    private DrawerItemView inviteItem;
    private DrawerItemView updatePwdItem;
    private DrawerItemView problemItem;

    /**
     * Flag code last applied by setCountryFlag, so an unchanged code does not reload the image
     * resource.
     */
    private volatile String countryIcon = null;
    /**
     * Link from the latest config; the drawer problem item opens it, or asks for the config again
     * while it is empty.
     */
    private volatile String commonProblemLink = null;
    private Vibrator vibrator = null;
    /**
     * 90% of the screen width, computed in onCreate before any dialog is built; every dialog
     * window here takes this width.
     */
    private int dialogWidth = 0;
    /**
     * Keeps startWave and hideWave paired, so repeated connected or disconnected callbacks neither
     * restart nor re-hide the wave.
     */
    private volatile boolean waveRunning = false;

    /**
     * Request code for SwitchRouteActivity; onActivityResult tells it apart from 1, which is used
     * for VPN consent.
     */
    private final int switchRouteRequestCode = 123;
    private LinearLayout checkUpdateLayout;
    private LinearLayout purchaseLayout;
    private RelativeLayout proUserLayout;
    private RelativeLayout freeUserLayout;
    private LinearLayout flowLayout;
    private LinearLayout bindLayout;
    private LinearLayout connectLayout;
    private ImageView powerIcon;
    private ImageView connectAnimIcon;
    private ImageView disconnectIcon;
    private ImageView connectingIcon;
    private Button connectButton;
    private Button menuButton;
    private Button renewButton;
    private AppCompatImageView countryFlag;
    private LinearLayout connectedLayout;
    private TextView locationText;
    private TextView balanceText;
    private TextView connectHintText;
    private TextView expireText;
    private TextView tipTitle;
    private TextView tipDetail;
    private TextView expireDetailText;
    private TextView freeTipText;
    private TextView expireTimeText;
    private TextView accountTypeText;
    private TextView proStatusText;
    private TextView renewText;
    private TextView statusText;
    private TextView usageText;
    private TextView tipText;
    private TextView marqueeText;
    private TextView stateTitleText;
    private TextView subStateText;
    private TextView deviceLimitText;
    private TextView freeTimeText;
    private TextView freeStatusText;

    private ViewHelper viewHelper;
    /**
     * Route chosen in SwitchRouteActivity; the next start sends it to MyVpnService as the "GUID"
     * extra and then sets it to "".
     */
    private volatile String proxyGuid = null;

    /**
     * setupDrawer makes this activity the click listener of each of these ids that exists in the
     * layout; onClick routes them.
     */
    private int[] clickableIds = {
            R.id.drawer_purchase, R.id.drawer_account, R.id.drawer_update_pwd, R.id.drawer_invite,
            R.id.drawer_pc_version, R.id.drawer_check_update, R.id.drawer_settings, R.id.drawer_logo,
            R.id.btn_renew, R.id.drawer_header, R.id.drawer_web_survey, R.id.drawer_bulletin,
            R.id.drawer_binding, R.id.drawer_problem, R.id.drawer_feedback, R.id.header_user_url
    };
    /**
     * Shared with the dialogs and with AccountUtils.dismissDialogs so they can be closed along
     * with the mask; onCreate clears it for a fresh activity.
     */
    private List<Dialog> dialogs = new ArrayList<>();

    /**
     * 1 when the current language is "en", otherwise 0; set in onResume and passed to
     * AccountUtils.formatUsage.
     */
    private int languageIndex = 0;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Time of the back press that showed the exit toast; a second press within 2000 ms of it
     * exits.
     */
    private long lastBackPress = 0L;
    /**
     * Set by the drawer check-update item so onVerInfo shows the version dialog even when no
     * update is needed.
     */
    private volatile boolean verDialogPending = false;
    private MyApplication app;

    /**
     * Non-null from the time this activity starts ForegroundService until stopForegroundService,
     * which keeps starts and stops paired across repeated connected and disconnected callbacks.
     */
    private Intent foregroundIntent = null;
    /**
     * 1 after onAccountPro has run; onAccountExpiration shows the bind dialog only then, and
     * onAccountChangeStop and onCreate set it back to 0.
     */
    private volatile int accountSynced = 0;
    /**
     * 1 after onConfigReceived has stored a config; onAccountExpiration raises the renew prompt
     * only then, and onAccountChangeStop sets it back to 0.
     */
    private volatile int configSynced = 0;

    /**
     * Hides the connect animation icon and stops its frame animation if it is running; the
     * drawable stays set on the view.
     */
    private void stopConnectAnimation() {
        connectAnimIcon.setVisibility(View.INVISIBLE);
        Drawable current = connectAnimIcon.getDrawable();
        if (current instanceof AnimationDrawable) {
            AnimationDrawable currentFrame = (AnimationDrawable) current;
            if (currentFrame.isRunning()) {
                currentFrame.stop();
            }
        }
    }

    /**
     * Stops the wave only if startWaveIfIdle started it, and clears the flag first so a second
     * call does nothing.
     */
    private void stopWaveIfRunning() {
        if (waveRunning) {
            waveRunning = false;
            hideWave();
        }
    }

    /**
     * Starts the wave only on the first connected callback after a stop, so repeated showConnected
     * calls do not restart the animation.
     */
    private void startWaveIfIdle() {
        if (!waveRunning) {
            waveRunning = true;
            startWave();
        }
    }

    /**
     * Sets every wave parameter before each start: 5000 ms duration, filled and stroked style,
     * speed 600 and the waves colour, with a decelerating interpolator.
     */
    private void startWave() {
        LogUtils.log("MainActivity WaveView===>start");
        waveView.setVisibility(View.VISIBLE);
        waveView.setDuration(5000L);
        waveView.setStyle(Paint.Style.FILL_AND_STROKE);
        waveView.setSpeed(600);
        waveView.setColor(R.color.colorWaves);
        waveView.setInterpolator(new LinearOutSlowInInterpolator());
        waveView.start();
    }

    private void hideWave() {
        LogUtils.log("MainActivity WaveView===>stop");
        // The view is hidden at once, while stop() runs 100 ms later through the view's message
        // queue.
        waveView.setVisibility(View.INVISIBLE);
        waveView.postDelayed(new Runnable() {
            @Override
            public void run() {
                waveView.stop();
            }
        }, 100L);
    }

    /**
     * Starts ForegroundService at most once while foregroundIntent is set; any exception from
     * startService is swallowed so showConnected carries on.
     */
    private void startForegroundService() {
        try {
            if (foregroundIntent == null) {
                foregroundIntent = new Intent(this, ForegroundService.class);
                startService(foregroundIntent);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Stops the service only if this activity started it, and clears the intent so the next
     * showConnected can start it again.
     */
    private void stopForegroundService() {
        if (foregroundIntent != null) {
            stopService(foregroundIntent);
            foregroundIntent = null;
        }
    }


    /**
     * Acts only when the backend is in a settled state. For example, a transitional state clears
     * connectBusy and shows the validating toast; CONNECTED with connectBusy false sets the flag
     * and stops the VPN; DISCONNECTED or ERROR with connectBusy false starts the VPN when a
     * network is present, otherwise it shows the no-network toast and leaves connectBusy set until
     * a delayed runnable clears it.
     */
    private void startConnect() {
        long backendState = Andbackend.getBackendState();
        if (backendState != LoginType.DISCONNECTED && backendState != LoginType.CONNECTED && backendState != LoginType.ERROR) {
            connectBusy = false;
            ToastUtils.show(R.string.connection_validating);
        } else if (!connectBusy) {
            connectBusy = true;
            // Inside this branch the state is DISCONNECTED, CONNECTED or ERROR, so this inner test
            // reduces to CONNECTED.
            if (backendState != LoginType.DISCONNECTED && backendState != LoginType.ERROR) {
                if (backendState == LoginType.CONNECTED) {
                    stopVpn();
                }
            } else if (NetworkUtils.isNetworkAvailable(this)) {
                startVpn();
            } else {
                ToastUtils.show(getResources().getString(R.string.connect_no_network));
            }
        }
    }

    /**
     * VpnService.prepare returns null when the user has already given VPN consent, so
     * onActivityResult is called at once with RESULT_OK and code 1; otherwise the system consent
     * screen opens and its result comes back with the same code.
     */
    private void startVpn() {
        showConnectAnimation();
        LogUtils.log("MainActivity 开启 startVpn....");
        Intent intent = VpnService.prepare(MainActivity.this);
        if (intent != null) {
            startActivityForResult(intent, 1);
        } else {
            onActivityResult(1, RESULT_OK, null);
        }
        // The status texts switch to the connecting state right away, before the service reports
        // anything.
        stateTitleText.setVisibility(View.VISIBLE);
        subStateText.setText(R.string.status_vpn_connecting);
    }

    /**
     * Stops the wave, shows the stopping UI and sends the STOP action to MyVpnService; the
     * disconnected UI comes later, when showDisconnected is called.
     */
    private void stopVpn() {
        LogUtils.log("MainActivity 关闭 disconnect....");
        stopWaveIfRunning();
        this.showConnectAnimation();
        this.showStopping(LoginType.STOPPING);
        Intent intent = new Intent(this, MyVpnService.class);
        intent.setAction("com.valtavo.code.STOP");
        startService(intent);
    }

    /**
     * A first press, or one more than 2000 ms after the last toast, only shows the exit hint; a
     * second press inside that window finishes and ends the process, which also resets the static
     * MyApplication flags.
     */
    private void exitOnDoubleBack() {
        if (System.currentTimeMillis() - lastBackPress > 2000L) {
            ToastUtils.show(R.string.exit_app_tip);
            lastBackPress = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * Runs only while MyApplication.freeUserDialogState is true and a config exists, and clears
     * that flag at once, so the dialog appears once until onCreate or a positive free balance sets
     * it again.
     */
    private void showFlowDialog() {
        if (MyApplication.freeUserDialogState && this.configStatus != null) {
            MyApplication.freeUserDialogState = false;
            if (flowDialog == null) {
                flowDialog = new FlowDialog(this, dialogMask, configStatus, bulletinDialog, accountType, dialogs);
                dialogs.add(flowDialog);
            } else {
                flowDialog.updateState(accountType, configStatus);
            }

            // The listener is set again on every call, so it always reads the current
            // configStatus. With supportNoFlowUser 0 the purchase action also closes the dialog
            // and the mask; with 1 the dialog stays up.
            flowDialog.setListener(() -> {
                startActivityIfNetwork(PurchaseActivity.class);
                if (configStatus.getSupportNoFlowUser() == 0L) {
                    flowDialog.dismiss();
                    AccountUtils.dismissDialogs(dialogs, dialogMask);
                }
            });

            if (dialogMask.getVisibility() == View.GONE) {
                dialogMask.setVisibility(View.VISIBLE);
            }
            if (!flowDialog.isShowing()) {
                // With supportNoFlowUser 1 the dialog cannot be cancelled, so buying is the only
                // way forward.
                if (configStatus.getSupportNoFlowUser() == 1L) {
                    flowDialog.setCancelable(false);
                }
                flowDialog.show();
            }
            // As with every dialog in this activity, the window size and transparent background
            // are set after show().
            WindowManager.LayoutParams params = flowDialog.getWindow().getAttributes();
            params.width = dialogWidth;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            flowDialog.getWindow().setAttributes(params);
            flowDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Shown when the account fetch fails. Each time it shows, the UI is forced to disconnected and
     * a connected tunnel is stopped; the first instance is also added to dialogs so it can be
     * closed with the others.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new MessageDialog(this, dialogMask, dialogs);
            loadingDialog.setMessage(getResources().getString(R.string.dialog_init_loading));
            loadingDialog.show();
            dialogMask.setVisibility(View.VISIBLE);
            showDisconnected(LoginType.DISCONNECTED);
            stopIfDisconnected();
            WindowManager.LayoutParams params = loadingDialog.getWindow().getAttributes();
            params.width = dialogWidth;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            loadingDialog.getWindow().setAttributes(params);
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogs.add(loadingDialog);
        } else if (!loadingDialog.isShowing()) {
            loadingDialog.show();
            dialogMask.setVisibility(View.VISIBLE);
            showDisconnected(LoginType.DISCONNECTED);
            stopIfDisconnected();
        }
    }

    /**
     * Unlike the other message dialogs, this one is built without the mask or the dialogs list,
     * cannot be cancelled and is never added to dialogs, so dismissDialogs leaves it open. Showing
     * it also forces the disconnected UI and stops a connected tunnel.
     */
    private void showNonCancelableDialog() {
        if (nonCancelableDialog == null) {
            nonCancelableDialog = new MessageDialog(this, false);
            nonCancelableDialog.setMessage(getResources().getString(R.string.dialog_reloading));
            nonCancelableDialog.setCancelable(false);
            nonCancelableDialog.show();
            dialogMask.setVisibility(View.VISIBLE);
            showDisconnected(LoginType.DISCONNECTED);
            stopIfDisconnected();
            WindowManager.LayoutParams params = nonCancelableDialog.getWindow().getAttributes();
            params.width = dialogWidth;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            nonCancelableDialog.getWindow().setAttributes(params);
            nonCancelableDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } else if (!nonCancelableDialog.isShowing()) {
            nonCancelableDialog.show();
            dialogMask.setVisibility(View.VISIBLE);
            showDisconnected(LoginType.DISCONNECTED);
            stopIfDisconnected();
        }
    }

    /**
     * Shown while the presenter checks the local time before a first connect; onNetworkResult
     * dismisses it and hides the mask.
     */
    private void showConnectingDialog() {
        if (connectingDialog == null) {
            connectingDialog = new MessageDialog(this, dialogMask, dialogs);
            connectingDialog.setMessage(getResources().getString(R.string.dialog_initializing));
            connectingDialog.show();
            dialogMask.setVisibility(View.VISIBLE);
            WindowManager.LayoutParams params = connectingDialog.getWindow().getAttributes();
            params.width = dialogWidth;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            connectingDialog.getWindow().setAttributes(params);
            connectingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogs.add(connectingDialog);
        } else if (!connectingDialog.isShowing()) {
            connectingDialog.show();
            dialogMask.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the VPN when the backend reports CONNECTED and does nothing in any other state.
     */
    private void stopIfDisconnected() {
        long backendState = Andbackend.getBackendState();
        if (backendState == LoginType.CONNECTED) {
            stopVpn();
        }
    }

    /**
     * Opens the bind prompt only for a pro account with bind status 0, a stored config and
     * MyApplication.pollingPending set; it clears pollingPending and stops presenter polling so
     * the prompt is not raised again by the same cycle.
     */
    private void showBindDialog() {
        long bindState = Andbackend.getUserBindStatus();

        if (this.configStatus != null && bindState == 0 && MyApplication.pollingPending && MyApplication.isPro) {
            MyApplication.pollingPending = false;
            ((MainPresenter) presenter).stopPolling();
            // A negative bind dialog time from the config becomes 0, so -5 is passed on as 0 and
            // 30 as 30.
            long bindTime = 0;
            if (this.configStatus == null || this.configStatus.getBindDialogTime() < 0) {
                bindTime = 0;
            } else {
                bindTime = this.configStatus.getBindDialogTime();
            }

            if (bindDialog == null) {
                bindDialog = new BindDialog(this, handler, bindTime);
                dialogs.add(bindDialog);
                bindDialog.setConfirmButton(getResources().getString(R.string.bind_account), () -> {
                    bindDialog.dismiss();
                    Intent intent = new Intent(MainActivity.this, BindingActivity.class);
                    startActivity(intent);
                    AccountUtils.dismissDialogs(dialogs, dialogMask);
                });
                bindDialog.setCancelButton(getResources().getString(R.string.dialog_cancel), () -> {
                    bindDialog.dismiss();
                    AccountUtils.dismissDialogs(dialogs, dialogMask);
                });
            } else {
                bindDialog.setBindTime(bindTime);
            }
            bindDialog.show();
            WindowManager.LayoutParams params = bindDialog.getWindow().getAttributes();
            params.width = dialogWidth;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            bindDialog.getWindow().setAttributes(params);
            bindDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogMask.setVisibility(View.VISIBLE);

            // Resets the shared bind prompt counter each time the dialog is shown.
            MyApplication.bindDialogCount = 0;
        }
        // The invite label is refreshed on every call, even when no dialog is shown.
        if (MyApplication.isPro) {
            inviteItem.setText(AppBus.getString(R.string.drawer_invite_pro));
        } else {
            inviteItem.setText(AppBus.getString(R.string.drawer_invite_free));
        }
    }

    /**
     * The link dialog is built with the URL read on the first call; later calls reuse that
     * instance and only show it again and resize it.
     */
    private void showAntiLostDialog() {
        String url = Andbackend.getAntiLostUrl();
        LogUtils.log("dispatchBackendInfo antiLostUrl=" + url);
        if (antiLostDialog == null) {
            antiLostDialog = new LinkDialog(this, url, dialogMask);
        }
        if (dialogMask.getVisibility() == View.GONE) {
            dialogMask.setVisibility(View.VISIBLE);
        }
        if (!antiLostDialog.isShowing()) {
            antiLostDialog.show();
        }
        WindowManager.LayoutParams params = antiLostDialog.getWindow().getAttributes();
        params.width = dialogWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        antiLostDialog.getWindow().setAttributes(params);
        antiLostDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Type 1 opens the anti-lost link dialog; types 2 and 3 set the created or updated message on
     * a shared InfoDialog, and any other type keeps the message already set. The dialog opens only
     * when it is hidden and the type differs from replyType.
     */
    private void dispatchReplyType(int type) {
        LogUtils.log("dispatchBackendInfo type=" + type);
        if (type == 1) {
            showAntiLostDialog();
        } else {
            if (replyDialog == null) {
                replyDialog = new InfoDialog(this, dialogMask, getResources().getString(R.string.info_user), getResources().getString(R.string.info_affirm));
                dialogs.add(replyDialog);
            }
            if (type == 2) {
                replyDialog.setMessage(getResources().getString(R.string.info_free_created));
            } else if (type == 3) {
                replyDialog.setMessage(getResources().getString(R.string.info_free_updated));
            }
            if (!replyDialog.isShowing() && replyType != type) {
                replyDialog.show();
                replyType = type;
                dialogMask.setVisibility(View.VISIBLE);
                WindowManager.LayoutParams params = replyDialog.getWindow().getAttributes();
                params.width = dialogWidth;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                replyDialog.getWindow().setAttributes(params);
                replyDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
    }


    /**
     * Each run sets one of the two tips and posts the next run with the flag flipped 3000 ms
     * later, so the tip keeps alternating between the switch and connect texts for as long as the
     * handler runs.
     */
    private void scheduleTipToggle(boolean showFirst) {
        if (showFirst) {
            tipText.setText(R.string.status_switch);
        } else {
            tipText.setText(R.string.status_connect);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleTipToggle(!showFirst);
            }
        }, 3000L);
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden items take no space in the drawer; ids not found
     * in the layout are skipped.
     */
    private void setViewsVisible(boolean visible, int... ids) {
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * An empty code falls back to "hk". The image is reloaded only when the code differs from
     * countryIcon, and the code is also stored as the view tag so onBackendInfo can compare it
     * without reading countryIcon.
     */
    private void setCountryFlag(String iconCode) {
        String country = TextUtils.isEmpty(iconCode) ? "hk" : iconCode;
        if (!TextUtils.isEmpty(country) && !country.equals(countryIcon)) {
            countryIcon = country;
            countryFlag.setTag(country);
            int flagRes = AccountUtils.getFlagResId(country);
            countryFlag.setImageResource(flagRes);
        }
    }

    /**
     * Must run before anything that touches these fields. The drawer is 618/1000 of the screen
     * width with integer arithmetic, so a 1080 px screen gives 1080 * 618 / 1000 = 667 px.
     */
    private void initViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerContent = findViewById(R.id.drawer_content);

        ViewGroup.LayoutParams layoutParams = drawerContent.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = AppUtils.getScreenWidth(this) * 618 / 1000;
        drawerContent.setLayoutParams(layoutParams);
        avatarImage = findViewById(R.id.drawer_header_image);
        balanceText = findViewById(R.id.drawer_header_balance);
        powerIcon = findViewById(R.id.ne_power_button);
        connectHintText = findViewById(R.id.ne_disconnecting_layout);
        connectedLayout = findViewById(R.id.ne_connected_layout);
        countryFlag = findViewById(R.id.ne_notice_flag);
        locationText = findViewById(R.id.ne_notice_text);
        connectAnimIcon = findViewById(R.id.ne_connecting_anim_icon);
        disconnectIcon = findViewById(R.id.ne_disconnect_icon);
        connectingIcon = findViewById(R.id.ne_connecting_icon);
        stateTitleText = findViewById(R.id.ne_status_title);
        statusText = findViewById(R.id.ne_status_text);
        subStateText = findViewById(R.id.ne_status_switch);
        accountTypeText = findViewById(R.id.status_account);
        connectButton = findViewById(R.id.btn_connect);
        proUserLayout = findViewById(R.id.pro_user_layout);
        expireTimeText = findViewById(R.id.status_expire_time);
        proStatusText = findViewById(R.id.status_expire_time_status);
        renewText = findViewById(R.id.status_renew);
        renewButton = findViewById(R.id.btn_renew);
        freeUserLayout = findViewById(R.id.free_user_layout);
        freeTimeText = findViewById(R.id.status_free_time);
        freeStatusText = findViewById(R.id.status_free_status);
        menuButton = findViewById(R.id.btn_menu);
        connectLayout = findViewById(R.id.btn_connect_layout);
        accountNameText = findViewById(R.id.header_account_name);
        dialogMask = findViewById(R.id.dialog_mask);
        versionText = findViewById(R.id.drawer_version);
        checkUpdateLayout = findViewById(R.id.drawer_check_update);
        updatePwdItem = findViewById(R.id.drawer_update_pwd);
        bindLayout = findViewById(R.id.bind_strip);
        purchaseLayout = findViewById(R.id.purchase_strip);
        marqueeText = findViewById(R.id.marquee_text);
        purchaseItem = findViewById(R.id.drawer_purchase);
        bindingItem = findViewById(R.id.drawer_binding);
        problemItem = findViewById(R.id.drawer_problem);
        usageText = findViewById(R.id.ne_status_time);
        tipTitle = findViewById(R.id.free_tip_title);
        tipDetail = findViewById(R.id.free_tip_detail);
        freeTipText = findViewById(R.id.status_free_tip);
        expireText = findViewById(R.id.pro_expire_text);
        expireDetailText = findViewById(R.id.pro_expire_details);
        flowLayout = findViewById(R.id.free_user_flow_layout);
        deviceLimitText = findViewById(R.id.device_limit_text);
        inviteItem = findViewById(R.id.drawer_invite);

        // ViewHelper shares the activity handler.
        viewHelper = new ViewHelper(handler, this);
        tipText = findViewById(R.id.ne_status_tip);

        waveView = findViewById(R.id.wave);
    }

    /**
     * Asks the presenter to reload its environment with the external storage path, or the app
     * files directory when that is null, plus the channel, package and device name, and keeps the
     * LoadingDialog up over the mask until onStopResult(true) calls hideSetupDialog.
     */
    private void showSetupDialog() {
        String rootPath = AccountUtils.getExternalPath();
        if (rootPath == null) {
            rootPath = getFilesDir().getAbsolutePath();
        }

        String deviceName = AppUtils.getDeviceName(this);
        ((MainPresenter) presenter).reloadEnv(rootPath, AccountUtils.getChannel(this), AppUtils.getPackageName(this), deviceName);

        if (initDialog == null) {
            initDialog = new LoadingDialog(this);
        }

        if (dialogMask.getVisibility() == View.GONE) {
            dialogMask.setVisibility(View.VISIBLE);
        }
        if (!initDialog.isShowing()) {
            initDialog.show();
        }
        WindowManager.LayoutParams params = initDialog.getWindow().getAttributes();
        params.width = dialogWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        initDialog.getWindow().setAttributes(params);
        initDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Assumes showSetupDialog has already created initDialog; after closing it and the mask, it
     * starts the one-time startup checks.
     */
    private void hideSetupDialog() {
        if (initDialog.isShowing()) {
            initDialog.dismiss();
        }
        if (dialogMask.getVisibility() == View.VISIBLE) {
            dialogMask.setVisibility(View.GONE);
        }

        initPresenterOnce();
    }

    /**
     * initViews runs before setupDrawer and the click wiring because both need the views it looks
     * up; the menu button opens the purchase screen instead of the drawer.
     */
    private void initUi() {
        initViews();
        initBase();

        setupDrawer();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        menuButton.setOnClickListener(v -> {
            onPurchaseClick(v);
        });
        connectButton.setOnClickListener(MainActivity.this);
        connectLayout.setOnClickListener(MainActivity.this);

        versionText.setText(String.format(getString(R.string.drawer_version), AppBus.getVersionName()));
        bindLayout.setOnClickListener(MainActivity.this);

        showTipDelayed();
    }

    /**
     * Shows the connect tip first, then after 3000 ms starts the alternation with the switch tip.
     */
    private void showTipDelayed() {
        this.tipText.setText(R.string.status_connect);

        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleTipToggle(true);
            }
        }, 3000L);
    }

    /**
     * The static startupDone flag makes the checking, expiration/config, bulletin and version
     * requests run once per process, whether hideSetupDialog or onDsChecked gets here first;
     * onBulletins also sets the flag.
     */
    private void initPresenterOnce() {
        if (!MyApplication.startupDone) {
            LogUtils.log("MainAcitivity mDS_Meek================ ok");
            MyApplication.startupDone = true;
            ((MainPresenter) presenter).startChecking(this);
            ((MainPresenter) presenter).checkExpirationAndConfig();
            ((MainPresenter) presenter).loadBulletins();
            ((MainPresenter) presenter).checkVersion();
        }
    }

    /**
     * The check result is not examined; any callback triggers the one-time startup requests.
     */
    @Override
    public void onDsChecked(Boolean ok) {
        initPresenterOnce();
    }

    /**
     * The hamburger indicator is turned off and a custom drawable set instead; every id in
     * clickableIds that exists is wired to onClick.
     */
    private void setupDrawer() {
        drawerToggle = new ActionBarDrawerToggle(MainActivity.this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.lotus_power);
        drawerLayout.addDrawerListener(drawerToggle);
        this.drawerLayout.setScrimColor(getResources().getColor(R.color.colorOpacity));
        for (int id : clickableIds) {
            View clickView = findViewById(id);
            if (clickView != null) {
                clickView.setOnClickListener(MainActivity.this);
            }
        }
    }

    /**
     * Bind status 0 shows the free-user label and the binding item; any other value shows the user
     * name and hides the binding item. The change-password item is visible only for status 1, and
     * the strips and labels are refreshed afterwards.
     */
    private void refreshBindState() {
        long state = Andbackend.getUserBindStatus();
        setViewsVisible(true, R.id.drawer_account, R.id.drawer_invite);
        if (state != 0) {
            bindingItem.setVisibility(View.GONE);
            accountNameText.setText(Andbackend.getUserName());
        } else {
            accountNameText.setText(getString(R.string.bind_user_free));
            bindingItem.setVisibility(View.VISIBLE);
        }
        setViewsVisible(state == 1, R.id.drawer_update_pwd);
        refreshAccountView();
    }

    /**
     * For a pro account with bind status 0 the bind strip appears and showBindDialog is tried,
     * which still checks its own conditions; free accounts get the purchase strip, and both drawer
     * labels follow isPro.
     */
    private void refreshAccountView() {
        long bindStatus = Andbackend.getUserBindStatus();
        if (MyApplication.isPro && bindStatus == 0) {
            this.bindLayout.setVisibility(View.VISIBLE);
            showBindDialog();
        } else {
            this.bindLayout.setVisibility(View.GONE);
        }

        if (!MyApplication.isPro) {
            this.purchaseLayout.setVisibility(View.VISIBLE);
        } else {
            this.purchaseLayout.setVisibility(View.GONE);
        }

        if (MyApplication.isPro) {
            purchaseItem.setText(AppBus.getString(R.string.drawer_purchase_pro));
            inviteItem.setText(AppBus.getString(R.string.drawer_invite_pro));
        } else {
            purchaseItem.setText(AppBus.getString(R.string.drawer_purchase_free));
            inviteItem.setText(AppBus.getString(R.string.drawer_invite_free));
        }
    }

    /**
     * Runs only when MyApplication.accountDirty is set and clears it; it fills the pro or free
     * layout from the cached isPro with loading placeholders until onAccountExpiration supplies
     * the real values.
     */
    private void refreshAccountStatus() {
        if (MyApplication.accountDirty) {
            MyApplication.accountDirty = false;
            if (MyApplication.isPro) {
                accountTypeText.setText(R.string.status_account_pro);
                balanceText.setText(R.string.usage_unlimited);
                purchaseLayout.setVisibility(View.GONE);

                ViewUtils.show(proUserLayout, balanceText);
                ViewUtils.hide(freeUserLayout, freeTipText);
                LogUtils.log("onCheckAccountStatus 专业版用户 ===MyApplication.FreeUserDialogState=" + MyApplication.freeUserDialogState);
                expireTimeText.setText(R.string.status_loading);
                proStatusText.setText(R.string.yes);
                expireText.setText(R.string.expire_until);
                expireDetailText.setText(R.string.status_loading);
                if (Andbackend.getUserBindStatus() == 0) {
                    bindLayout.setVisibility(View.VISIBLE);
                } else {
                    bindLayout.setVisibility(View.GONE);
                }
            } else {
                expireText.setText(R.string.expire_until_none);
                expireDetailText.setText(R.string.expire_checkout_new);
                tipTitle.setText(R.string.free_new_tip);
                tipDetail.setText(R.string.free_tip_detail);
                accountTypeText.setText(R.string.status_account_free);
                accountType = 0;
                purchaseLayout.setVisibility(View.VISIBLE);
                ViewUtils.show(freeUserLayout, flowLayout, freeTipText, balanceText);
                ViewUtils.hide(proUserLayout);
                freeTimeText.setText(R.string.status_loading);
                freeStatusText.setText(R.string.status_yes);
            }
        }
    }


    /**
     * With the backend CONNECTED, or once MyApplication.connectAllowed is false, the tap goes
     * straight to startConnect with a 2000 ms button lock. Otherwise a running proxy also goes
     * straight there and clears connectAllowed; with a network the presenter first checks the
     * local time against the config's NTP servers, and without one a toast is shown.
     */
    private void onConnectClick() {
        long backendState = Andbackend.getBackendState();
        LogUtils.log("TimeUtils 点击链接VPN 按钮.." + "time = backendState=" + backendState + "==UIConnect=" + connectState);

        if (backendState == LoginType.CONNECTED || !MyApplication.connectAllowed) {
            // The button stays disabled for 2000 ms and connectBusy is cleared at the end of that
            // time, so quick repeated taps cannot start or stop twice.
            synchronized (this) {
                connectButton.setEnabled(false);
                startConnect();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectButton.setEnabled(true);
                        connectBusy = false;
                    }
                }, 2000L);
            }
        } else {
            if (ProxyUtils.isProxyRunning(this)) {
                MyApplication.connectAllowed = false;
                synchronized (this) {
                    connectButton.setEnabled(false);
                    startConnect();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectButton.setEnabled(true);
                            connectBusy = false;
                        }
                    }, 2000L);
                }
            } else if (NetworkUtils.isNetworkAvailable(this)) {
                // The connecting dialog is shown only when NTP servers are configured; with an
                // empty server string the check runs without it.
                if (configStatus != null && !TextUtils.isEmpty(configStatus.getNtpServers())) {
                    showConnectingDialog();
                    ((MainPresenter) presenter).checkLocalTime(configStatus.getNtpServers());
                } else {
                    ((MainPresenter) presenter).checkLocalTime("");
                }
            } else {
                ToastUtils.show(getResources().getString(R.string.connect_no_network));
            }
        }
    }

    /**
     * Shown when the time check fails and no proxy runs; the OK action closes the dialogs and
     * opens the config's tutorial link in a viewer when that link is not empty. Nothing happens
     * while configStatus is null.
     */
    private void showCheckTimeDialog() {
        if (configStatus != null) {
            if (this.checkTimeDialog == null) {
                this.checkTimeDialog = new NoticeDialog(this, dialogMask, getString(R.string.dialog_ok), getString(R.string.dialog_cancel), configStatus.getCheckTimeTutorial());
                dialogs.add(checkTimeDialog);
            }
            this.checkTimeDialog.setListener(() -> {
                checkTimeDialog.dismiss();
                AccountUtils.dismissDialogs(dialogs, dialogMask);
                if (!TextUtils.isEmpty(configStatus.getCheckTimeTutorial())) {
                    Uri uri = Uri.parse(configStatus.getCheckTimeTutorial());
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            });

            if (dialogMask.getVisibility() == View.GONE) {
                dialogMask.setVisibility(View.VISIBLE);
            }
            if (!checkTimeDialog.isShowing()) {
                checkTimeDialog.show();
            }

            WindowManager.LayoutParams params = checkTimeDialog.getWindow().getAttributes();
            params.width = dialogWidth;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            checkTimeDialog.getWindow().setAttributes(params);
            checkTimeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Acts only when the backend is CONNECTED and no switch is already running; it disables both
     * connect controls and stops the tunnel, and showDisconnected restarts it once the backend
     * reaches DISCONNECTED.
     */
    private void switchVpn() {
        long backendState = Andbackend.getBackendState();
        LogUtils.log("changeVPN----------------------切换 VPN---------------------------start------");
        LogUtils.log("changeVPN backendState = " + backendState);
        if (backendState == LoginType.CONNECTED) {
            if (switchingVpn) {
                return;
            }

            if (backendState == LoginType.CONNECTED) {
                LogUtils.log("changeVPN 关闭连接 disconnect()= " + backendState);
                connectLayout.setEnabled(false);
                connectButton.setEnabled(false);
                stopVpn();
                switchingVpn = true;
            } else {
                ToastUtils.show(R.string.connection_validating);
            }
        }
    }

    /**
     * Loads and starts the looping connect animation only when the icon does not already hold an
     * AnimationDrawable; otherwise it just makes the icon visible.
     */
    private void showConnectAnimation() {
        connectAnimIcon.setVisibility(View.VISIBLE);
        if (!(connectAnimIcon.getDrawable() instanceof AnimationDrawable)) {
            connectAnimIcon.setImageResource(R.drawable.connect_anim);
            AnimationDrawable animation = (AnimationDrawable) connectAnimIcon.getDrawable();
            if (!animation.isRunning()) {
                animation.setOneShot(false);
                animation.start();
            }
        }
    }

    /**
     * Stores the state and resets the UI to disconnected. During a route switch, a backend that is
     * now DISCONNECTED has connectBusy cleared first so startConnect passes its guard and
     * reconnects with the stored proxyGuid.
     */
    @Override
    public void showDisconnected(long backendState) {
        stopConnectAnimation();
        stopWaveIfRunning();
        this.connectState = backendState;
        ViewUtils.hide(connectedLayout);
        ViewUtils.show(connectHintText);
        powerIcon.setSelected(false);

        this.stateTitleText.setVisibility(View.VISIBLE);
        this.usageText.setVisibility(View.GONE);
        this.subStateText.setVisibility(View.GONE);

        this.stateTitleText.setText(R.string.status_disconnect);
        this.statusText.setText(R.string.status_vpn_disconnected);
        this.statusText.setTextSize(30.0F);

        if (switchingVpn) {
            long state = Andbackend.getBackendState();
            if (state == LoginType.DISCONNECTED) {
                LogUtils.log("changeVPN 切换：需要再次连接");
                connectBusy = false;
                switchingVpn = false;
                connectButton.setEnabled(true);
                startConnect();
            }
        }

        // connectBusy is also cleared 3000 ms later so taps work again after a stop that needed no
        // reconnect.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectBusy = false;
            }
        }, 3000L);
        stopForegroundService();
    }

    /**
     * Stores the config and copies the renew interval and device limit. The problem item is shown
     * only when a link is given, and the flow dialog opens here if the account report already
     * showed a zero free balance.
     */
    @Override
    public void onConfigReceived(ConfigStatus configStatus) {
        LogUtils.log(" respConfig(ConfigStatus configStatus)");
        this.configStatus = configStatus;

        renewInterval = configStatus.getRenewInterval();
        MyApplication.bindHintCount = configStatus.getLimitDevices();
        String commonProblemLink = configStatus.getCommonProblemLink();
        if (!TextUtils.isEmpty(commonProblemLink)) {
            this.commonProblemLink = commonProblemLink;
            problemItem.setVisibility(View.VISIBLE);
        } else {
            problemItem.setVisibility(View.GONE);
        }
        //免费过期弹框
        if (MyApplication.freeUserDialogState && freeBalance == 0L) {
            showFlowDialog();
        }
        if (!MyApplication.isPro) {
            balanceText.setText(String.format(AppBus.getString(R.string.dashboard_usage_g), this.configStatus.getFreeRate()));
        }
        //设置 设备限制数
        if (configStatus != null && configStatus.getLimitDevices() > 0L) {
            deviceLimitText.setText(String.format(AppBus.getString(R.string.account_device_bind), configStatus.getLimitDevices()));
        } else {
            deviceLimitText.setText(String.format(AppBus.getString(R.string.account_device_bind), 3));
        }

        // Set last so that onAccountExpiration only raises the renew prompt once a config is
        // present.
        configSynced = 1;
    }

    /**
     * Reply type above 0 goes to dispatchReplyType; 0 or below closes any open reply or anti-lost
     * dialog. Status 1 updates the location label, prefixed by the free or pro network type, and
     * the flag; then the presenter is asked for the pro status, which arrives in onAccountPro.
     */
    @Override
    public void onBackendInfo(BackendInfo backendInfo) {
        setViewsVisible(true, R.id.drawer_account, R.id.drawer_invite);
        if (backendInfo != null) {
            LogUtils.log("MainAcitivty updateAccountViews getReplyType=" + backendInfo.getReplyType());
            if (backendInfo.getReplyType() > 0) {
                dispatchReplyType(backendInfo.getReplyType());
            } else {
                if (replyDialog != null && replyDialog.isShowing()) {
                    replyDialog.dismiss();
                }
                if (antiLostDialog != null && antiLostDialog.isShowing()) {
                    antiLostDialog.dismiss();
                }
            }

            if (backendInfo.getStatus() == 1) {
                String type = getString(R.string.network_type_free) + "-";
                if (MyApplication.isPro) {
                    type = getString(R.string.network_type_pro) + "-";
                }
                locationText.setText(type + backendInfo.getLocation());
                MyApplication.location = backendInfo.getLocation();
                // The flag tag holds the code last set, so the image is replaced only when the
                // backend reports a different icon code.
                Object flagTag = countryFlag.getTag();
                if ((flagTag instanceof String)) {
                    if (!((String) flagTag).equals(backendInfo.getIcon())) {
                        setCountryFlag(backendInfo.getIcon());
                    }
                } else {
                    setCountryFlag(backendInfo.getIcon());
                }
            }
        }
        ((MainPresenter) presenter).checkProStatus();

        // Same drawer rules as refreshBindState, but without refreshing the strips.
        long bindState = Andbackend.getUserBindStatus();
        if (bindState != 0) {
            bindingItem.setVisibility(View.GONE);

            accountNameText.setText(Andbackend.getUserName());

        } else {
            accountNameText.setText(getString(R.string.bind_user_free));
            bindingItem.setVisibility(View.VISIBLE);
        }
        setViewsVisible(bindState == 1, R.id.drawer_update_pwd);
    }

    /**
     * If no update is needed, the dialog appears only after the user asks from the drawer
     * (verDialogPending). If an update is needed, it is shown once per process, because
     * verDialogShown is reset only by that drawer item.
     */
    @Override
    public void onVerInfo(VerInfo verInfo) {
        LogUtils.log("========MainActivity====showVerDialog=====");
        if (!AccountUtils.needUpdate(verInfo)) {
            if (verDialogPending) {
                verDialogPending = false;
                MyApplication.verDialogShown = true;
                UpdateDialog.show(this, verInfo);
            }
        } else if (!MyApplication.verDialogShown) {
            MyApplication.verDialogShown = true;
            UpdateDialog.show(this, verInfo);
        }

    }

    /**
     * A report that is not successful shows the loading dialog and stops there. A pro report fills
     * the expiry texts and may raise the renew prompt; a free report stores the balance and shows
     * either the remaining-flow marquee or the out-of-flow marquee plus the flow dialog.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onAccountExpiration(AccountInfo accountInfo) {
        LogUtils.log("MainPresenter Andbackend.expiration() " + Andbackend.getUserName() + "== " + accountInfo.isPro() + "==userExpirationReply=" + accountInfo.getFreeBalance());

        if (accountInfo != null) {
            if (!accountInfo.isSuccess()) {
                showLoadingDialog();
                return;
            }
            if (accountInfo.isPro()) {
                MyApplication.isPro = accountInfo.isPro();
                accountType = 1;
                freeBalance = -1L;
                accountTypeText.setText(R.string.status_account_pro);
                balanceText.setText(R.string.usage_unlimited);
                purchaseLayout.setVisibility(View.GONE);
                ViewUtils.show(proUserLayout, balanceText);
                ViewUtils.hide(freeUserLayout, freeTipText);
                LogUtils.log("onCheckAccountStatus 专业版用户 ===MyApplication.FreeUserDialogState=" + MyApplication.freeUserDialogState);
                // A remaining time of 0 or less leaves the expiry text empty and marks the pro
                // status as no.
                long remainingTime = accountInfo.getRemainingTime();
                if (remainingTime > 0) {
                    long[] timeArray = AccountUtils.splitTime(remainingTime);
                    String expDate = String.format(AppBus.getString(R.string.drawer_expirary_date), timeArray[0], timeArray[1], timeArray[2]);
                    expireTimeText.setText(expDate);
                    proStatusText.setText(R.string.yes);
                    expireText.setText(R.string.expire_until);
                    expireDetailText.setText(expDate);
                    //提醒即将过期
                    if (configSynced > 0 && timeArray[0] < renewInterval) {
                        renewText.setVisibility(View.VISIBLE);
                        renewButton.setVisibility(View.VISIBLE);
                        freeBalance = 0L;
                        //提示充值
                        if (configSynced > 0) {
                            showFlowDialog();
                        }
                        flowLayout.setVisibility(View.VISIBLE);
                        tipTitle.setText(R.string.expire_expirate_tip);
                        tipDetail.setText(R.string.expire_alert);
                    } else {
                        LogUtils.log("onCheckAccountStatus 专业版用户 === freeUserFlowDialog=");
                        flowLayout.setVisibility(View.GONE);
                        renewText.setVisibility(View.GONE);
                        renewButton.setVisibility(View.GONE);
                        if (flowDialog != null && flowDialog.isShowing()) {
                            flowDialog.dismiss();
                        }
                        AccountUtils.dismissDialogs(dialogs, dialogMask);
                    }
                } else {
                    expireTimeText.setText("");
                    proStatusText.setText(AppBus.getString(R.string.status_no));
                }

                if (Andbackend.getUserBindStatus() == 0) {
                    bindLayout.setVisibility(View.VISIBLE);
                } else {
                    bindLayout.setVisibility(View.GONE);
                }
                // The bind prompt waits until onAccountPro has run at least once since the last
                // reset.
                if (accountSynced > 0) {
                    showBindDialog();
                }
            } else {
                MyApplication.isPro = accountInfo.isPro();
                expireText.setText(R.string.expire_until_none);
                expireDetailText.setText(R.string.expire_checkout_new);
                tipTitle.setText(R.string.free_new_tip);
                tipDetail.setText(R.string.free_tip_detail);
                accountTypeText.setText(R.string.status_account_free);
                accountType = 0;
                purchaseLayout.setVisibility(View.VISIBLE);
                ViewUtils.show(freeUserLayout, flowLayout, freeTipText, balanceText);
                ViewUtils.hide(proUserLayout);
                LogUtils.log("onCheckAccountStatus 免费用户 = " + accountInfo.getFreeBalance() + "===MyApplication.FreeUserDialogState=" + MyApplication.freeUserDialogState);
                freeBalance = accountInfo.getFreeBalance();
                // A positive balance sets the flow-dialog flag again, so the dialog can appear
                // once more if the balance later reaches 0.
                if (accountInfo.getFreeBalance() > 0L) {
                    if (!MyApplication.freeUserDialogState) {
                        MyApplication.freeUserDialogState = true;
                    }
                    freeTimeText.setText(AccountUtils.formatFlow(accountInfo.getFreeBalance().longValue()));
                    freeStatusText.setText(R.string.status_yes);
                    //显示跑马灯
                    String message = AppBus.getString(R.string.free_user_flow);
                    showMarquee(message);
                } else {
                    freeTimeText.setText("");
                    freeStatusText.setText(AppBus.getString(R.string.status_no));

                    //显示跑马灯
                    String message = AppBus.getString(R.string.free_user_flow_out);
                    showMarquee(message);
                    //弹框
                    showFlowDialog();
                }
                if (configStatus != null) {
                    balanceText.setText(String.format(AppBus.getString(R.string.dashboard_usage_g), configStatus.getFreeRate()));
                }
            }
            // The pro flag is stored in preferences when it changed, so the next onCreate starts
            // from the latest known account type.
            if (PrefUtils.isPro(MainActivity.this) != MyApplication.isPro) {
                PrefUtils.setPro(MainActivity.this, MyApplication.isPro);
            }
        } else {
            LogUtils.log("账户信息异常");
            if (accountInfo != null && !accountInfo.isSuccess()) {
                showLoadingDialog();
            }
        }
    }

    /**
     * Without an account the setup dialog and environment reload start; with one, the app data is
     * reloaded, MyApplication.initialized is set for onResume, the drawer is refreshed and the
     * presenter gets the package and device name.
     */
    @Override
    public void onBindResult(Boolean hasAccount) {
        if (!hasAccount) {
            showSetupDialog();
        } else {
            app.reloadData();
            MyApplication.initialized = true;
            refreshBindState();
            String deviceName = AppUtils.getDeviceName(this);
            ((MainPresenter) presenter).setDsCredentials(AppUtils.getPackageName(this), deviceName);
        }
    }

    /**
     * A retry request only cancels the presenter's pending task.
     */
    @Override
    protected void onRetry(String type) {
        ((MainPresenter) presenter).cancelPendingTask();
    }

    /**
     * Marks startup done. An empty list is ignored unless the user asked from the drawer, and the
     * one-shot showBulletins flag lets only one call show the dialog.
     */
    @Override
    public void onBulletins(List<BulletinModel> respBulletinLists) {
        LogUtils.log("respBulletinLists...." + respBulletinLists.size());
        MyApplication.startupDone = true;

        if (!bulletinRequested && respBulletinLists.size() == 0) {

            LogUtils.log(" 第一次 无 respBulletinLists...." + respBulletinLists.size());
            return;
        }

        if (MyApplication.showBulletins) {
            MyApplication.showBulletins = false;
            // The dialog is built from the first list received and is reused later; its height is
            // 618/1000 of the screen height, so an 1920 px screen gives 1186 px.
            if (bulletinDialog == null) {
                bulletinDialog = new BulletinDialog(this, dialogMask, respBulletinLists, flowDialog, dialogs);
                if (dialogMask.getVisibility() == View.GONE) {
                    dialogMask.setVisibility(View.VISIBLE);
                }
                bulletinDialog.show();
                WindowManager.LayoutParams params = bulletinDialog.getWindow().getAttributes();
                params.width = dialogWidth;
                params.height = AppUtils.getScreenHeight(this) * 618 / 1000;
                bulletinDialog.getWindow().setAttributes(params);
                bulletinDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialogs.add(bulletinDialog);
            } else {
                if (dialogMask.getVisibility() == View.GONE) {
                    dialogMask.setVisibility(View.VISIBLE);
                }
                bulletinDialog.show();
            }
        }
    }


    /**
     * Stores the state and shows the connecting icon and text; the connect animation is left as it
     * is.
     */
    @Override
    public void showConnecting(long backendState) {
        this.connectState = backendState;
        LogUtils.log("changeVPN ---showConnecting()");
        ViewUtils.hide(connectedLayout);
        ViewUtils.show(connectHintText, connectingIcon);
        powerIcon.setSelected(false);

        this.stateTitleText.setVisibility(View.VISIBLE);
        this.subStateText.setVisibility(View.GONE);
        this.usageText.setVisibility(View.GONE);
        this.statusText.setText(R.string.status_vpn_connecting);
        this.statusText.setTextSize(30.0F);
    }

    /**
     * A true result closes the setup dialog, which also starts the one-time startup requests.
     */
    @Override
    public void onStopResult(Boolean clearData) {
        if (clearData) {
            hideSetupDialog();
        }
    }

    /**
     * The text is replaced only when it differs from the trimmed current text, so the same message
     * does not restart the scroll; requesting focus lets the TextView marquee run.
     */
    public void showMarquee(String message) {
        String current = this.marqueeText.getText().toString().trim();
        if (!current.equals(message)) {
            LogUtils.log("respMarquee 跑马灯文案:" + message);
            this.marqueeText.setText(message);
            this.marqueeText.requestFocus();
        }
    }

    /**
     * The presenter comes from newPresenter, so one method decides its type.
     */
    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }


    /**
     * Stores the state and shows the connected layout, the flow texts and the wave; connectBusy is
     * cleared and the route button re-enabled and tagged 1000 ms later.
     */
    @Override
    public void showConnected(long backendState) {
        this.connectState = backendState;
        ViewUtils.hide(connectHintText);
        ViewUtils.show(connectedLayout, connectingIcon);
        powerIcon.setSelected(true);

        this.statusText.setVisibility(View.VISIBLE);
        this.subStateText.setVisibility(View.VISIBLE);
        this.usageText.setVisibility(View.VISIBLE);
        this.statusText.setText(R.string.status_vpn_connected);
        this.statusText.setTextSize(22.0F);
        this.subStateText.setText(R.string.status_flow);
        this.stateTitleText.setText(R.string.status_connected);
        stopConnectAnimation();
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectLayout.setEnabled(true);
                connectLayout.setTag("1");
                connectBusy = false;
                ViewUtils.show(connectLayout);
            }
        }, 1000L);

        startWaveIfIdle();
        // With a network and a pending proxy switch, the switch runs once now; without a network
        // the switch is marked pending so the next connected callback with a network performs it.
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (LoginType.CONNECTED == Andbackend.getBackendState() && MyApplication.switchProxyPending) {
                LogUtils.log("showConnected---------------------- 已连接,网络可用--切换一次代理---");
                switchVpn();
                MyApplication.switchProxyPending = false;

            }
        } else {
            LogUtils.log("showConnected---------------------- 已连接,网络不可用---");
            MyApplication.switchProxyPending = true;
        }
        // The foreground service starts only while connected and stops in showDisconnected and
        // onDestroy.
        startForegroundService();
    }

    /**
     * Closes the connecting dialog first. A true result or a running proxy clears connectAllowed,
     * so later taps skip the time check, and starts the connection with the 2000 ms button lock;
     * otherwise the check-time dialog opens.
     */
    @Override
    public void onNetworkResult(Boolean connected) {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
            if (dialogMask.getVisibility() == View.VISIBLE) {
                dialogMask.setVisibility(View.GONE);
            }
        }
        if (connected || ProxyUtils.isProxyRunning(this)) {
            MyApplication.connectAllowed = false;
            synchronized (this) {
                connectButton.setEnabled(false);
                startConnect();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectButton.setEnabled(true);
                        connectBusy = false;
                    }
                }, 2000L);
            }
        } else {
            showCheckTimeDialog();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Shows the closing texts without storing the state; connectBusy is cleared 3000 ms later in
     * case no disconnected callback arrives.
     */
    public void showStopping(long backendState) {

        ViewUtils.hide(connectedLayout);
        ViewUtils.show(connectHintText, connectingIcon);
        powerIcon.setSelected(false);

        this.stateTitleText.setVisibility(View.VISIBLE);
        this.subStateText.setVisibility(View.GONE);
        this.usageText.setVisibility(View.GONE);
        this.stateTitleText.setText(R.string.status_disconnect);
        this.subStateText.setText(R.string.status_closing);
        this.statusText.setText(R.string.status_closing);
        this.statusText.setTextSize(30.0F);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectBusy = false;
            }
        }, 3000L);
    }

    /**
     * Records the pro flag and marks the account as synced, which lets onAccountExpiration show
     * the bind prompt, then refreshes the strips and labels.
     */
    @Override
    public void onAccountPro(Boolean isPro) {
        MyApplication.isPro = isPro;
        accountSynced = 1;
        MyApplication.accountChanged = false;
        if (isPro) {
            accountType = 1;
        } else {
            accountType = 0;
        }
        refreshAccountView();
    }

    /**
     * Always returns a new MainPresenter, which the casts to MainPresenter in this class depend
     * on.
     */
    public MainPresenter newPresenter() {
        return new MainPresenter();
    }

    /**
     * Only a true value shows the reload dialog that cannot be closed.
     */
    @Override
    public void onShowNonCancelable(Boolean cannotRestart) {
        if (cannotRestart) {
            showNonCancelableDialog();
        }
    }

    @Override
    public Lifecycle getLifecycleOwner() {
        return getLifecycle();
    }

    /**
     * Opens the start drawer when it is closed and closes every drawer when it is open.
     */
    @Override
    public void toggleDrawer() {
        if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawers();
        } else {
            this.drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Resets both sync flags and the account type so prompts wait for fresh config and account
     * data; a connected tunnel is stopped and the presenter's checking restarted.
     */
    @Override
    public void onAccountChangeStop() {
        long backendState = Andbackend.getBackendState();
        accountSynced = 0;
        configSynced = 0;
        this.accountType = 0;
        MyApplication.accountChanged = true;
        if (backendState == LoginType.CONNECTED) {
            LogUtils.log("Main respAcountChangeStopConnect");
            stopVpn();
            ((MainPresenter) presenter).startChecking(this);
        }
    }

    /**
     * Formats the shared used-flow figure in the language chosen in onResume.
     */
    @Override
    public void refreshLanguageTime() {
        this.usageText.setText(AccountUtils.formatUsage(MyApplication.usedFlow, languageIndex));
    }

    /**
     * Only forwards to refreshBindState.
     */
    @Override
    public void onRefreshBind() {
        refreshBindState();
    }

    /**
     * A result other than RESULT_OK, such as a declined VPN consent, shows the backend's current
     * state as disconnected UI; backing out of the route list changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                String deviceName = AppUtils.getDeviceName(this);
                String packageName = AppUtils.getPackageName(this);
                Intent service = new Intent(this, MyVpnService.class);
                service.setAction("com.valtavo.code.START");
                // The extras carry the chosen route, the package name and the device name for the
                // service.
                service.putExtra("GUID", proxyGuid);
                service.putExtra("PNANE", packageName);
                service.putExtra("MNAME", deviceName);
                startService(service);
                // Clearing the route after each start means a later plain connect sends "" rather
                // than the old route.
                proxyGuid = "";
            } else if (requestCode == 0) {
                LogUtils.log("MainActivity 开启 reqVpnAuthority....onActivityResult");
            } else if (switchRouteRequestCode == requestCode) {
                // A route result with a non-empty id switches a connected tunnel, which reconnects
                // through showDisconnected, or starts a new connection through onConnectClick.
                proxyGuid = data.getStringExtra("PROXY_GUID");
                LogUtils.log("MainActivity SwitchRouteActivity mProxyGuid = " + proxyGuid);
                if (!TextUtils.isEmpty(proxyGuid)) {
                    long backendState = Andbackend.getBackendState();
                    if (backendState == LoginType.CONNECTED) {
                        switchVpn();
                    } else {
                        onConnectClick();
                    }
                }
            }
        } else if (requestCode != switchRouteRequestCode) {
            showDisconnected(Andbackend.getBackendState());
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            exitOnDoubleBack();
        }
    }

    /**
     * Called on the main thread when the language changes and finishes the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeLanguage(LanguageManager.LanguageChangeEvent event) {
        finish();
    }

    /**
     * Routes each wired view id; most drawer items open their screen only when a network is
     * available.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_connect:
                onConnectClick();
                break;
            case R.id.btn_renew:
                startActivityIfNetwork(PurchaseActivity.class);
                break;
            case R.id.drawer_pc_version:
                startActivityIfNetwork(GetPCVersionActivity.class);
                break;
            case R.id.drawer_header:
                startActivityIfNetwork(AccountActivity.class);
                break;
            case R.id.bind_strip:
                startActivityIfNetwork(BindingActivity.class);
                break;
            // The route list opens for a result so that onActivityResult can read the chosen
            // route.
            case R.id.btn_connect_layout:
                if (NetworkUtils.isNetworkAvailable(this)) {
                    startActivityForResult(new Intent(this, SwitchRouteActivity.class), switchRouteRequestCode);
                } else {
                    ToastUtils.show(getResources().getString(R.string.connect_no_network));
                }
                break;
            case R.id.header_user_url:
                startActivityIfNetwork(ReportProblemActivity.class);
                break;
            case R.id.drawer_account:
                startActivityIfNetwork(AccountActivity.class);
                break;
            case R.id.drawer_binding:
                startActivityIfNetwork(BindingActivity.class);
                break;
            // Sets both flags so the next onBulletins shows the dialog even for an empty list.
            case R.id.drawer_bulletin:
                drawerLayout.closeDrawers();
                bulletinRequested = true;
                MyApplication.showBulletins = true;
                ((MainPresenter) presenter).loadBulletins();
                break;
            // Resets the shown flag and marks the request pending so onVerInfo shows the dialog
            // whether or not an update is needed.
            case R.id.drawer_check_update:
                drawerLayout.closeDrawers();
                verDialogPending = true;
                MyApplication.verDialogShown = false;
                ((MainPresenter) presenter).checkVersion();
                break;
            // Opens the known help link; without one, asks for the expiration and config again so
            // the link can arrive.
            case R.id.drawer_problem:
                drawerLayout.closeDrawers();
                if (!TextUtils.isEmpty(commonProblemLink)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(commonProblemLink));
                    startActivity(intent);
                } else {
                    ((MainPresenter) presenter).checkExpirationAndConfig();
                }
                break;
            case R.id.drawer_logo:
                drawerLayout.closeDrawers();
                break;
            case R.id.drawer_invite:
                startActivityIfNetwork(InviteActivity.class);
                break;
            case R.id.drawer_feedback:
                startActivityIfNetwork(ReportProblemActivity.class);
                break;
            case R.id.drawer_settings:
                startActivityIfNetwork(SettingActivity.class);
                break;
            case R.id.drawer_update_pwd:
                startActivityIfNetwork(UpdatePwdActivity.class);
                break;
            case R.id.drawer_purchase:
                startActivityIfNetwork(PurchaseActivity.class);
                break;
            case R.id.drawer_web_survey:
                startActivityIfNetwork(WebSurveyActivity.class);
                break;
            default:
                break;
        }
    }

    private void onPurchaseClick(View view) {
        startActivityIfNetwork(PurchaseActivity.class);
    }

    /**
     * Closes the drawer before opening the screen; without a network only the no-network toast is
     * shown.
     */
    private void startActivityIfNetwork(Class<?> targetClass) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            drawerLayout.closeDrawers();
            startActivity(new Intent(MainActivity.this, targetClass));
        } else {
            ToastUtils.show(getResources().getString(R.string.connect_no_network));
        }
    }

    /**
     * Forwards the change to the drawer toggle so its indicator stays in step.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The flow-dialog flag is set for each new activity so the first out-of-flow report shows the
     * dialog, and dialogWidth is computed before any dialog. With a valid policy list a loading
     * dialog is shown, otherwise the setup dialog starts the environment reload; isPro is then
     * read from preferences before refreshAccountStatus uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();
        MyApplication.freeUserDialogState = true;
        accountSynced = 0;
        dialogs.clear();
        this.dialogWidth = AppUtils.getScreenWidth(this) * 9 / 10;
        AccountUtils.initAccount(this);
        initUi();
        String deviceName = AppUtils.getDeviceName(this);
        String policy = Andbackend.getPBList(AppUtils.getPackageName(this), deviceName);
        boolean hasAccount = !TextUtils.isEmpty(policy) && AppUtils.isPbListValid(this, policy);

        if (hasAccount) {
            // This policy dialog is kept in no field and not added to dialogs.
            MessageDialog policyDialog = new MessageDialog(this, false);
            policyDialog.setMessage(getString(R.string.policy_loading));
            policyDialog.show();
            dialogMask.setVisibility(View.VISIBLE);
        } else {
            showSetupDialog();
        }
        MyApplication.isPro = PrefUtils.isPro(this);
        LogUtils.log("MyApplication.mPro ==" + MyApplication.isPro);

        refreshAccountStatus();
    }

    /**
     * Stops the foreground service this activity started, if any.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopForegroundService();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Synchronises the drawer toggle with the drawer after the view state is restored.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Refreshes the language index and usage text. With a network and an initialized app, it
     * restarts presenter polling or refreshes the bind state, reconnects once after a user switch,
     * and shows the connect animation once if it was left pending; without a network it only shows
     * a toast.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.languageIndex = LanguageManager.getLanguage().equals("en") ? 1 : 0;

        this.refreshLanguageTime();

        if (NetworkUtils.isNetworkAvailable(this)) {
            if (MyApplication.initialized) {
                if (MyApplication.pollingPending) {
                    ((MainPresenter) presenter).startPolling();
                } else {
                    refreshBindState();
                }
                if (MyApplication.reconnectAfterSwitch) {
                    MyApplication.reconnectAfterSwitch = false;
                    LogUtils.log("用户切换需要重链VPN");
                    onConnectClick();
                }
                if (MyApplication.pendingConnectAnim) {
                    MyApplication.pendingConnectAnim = false;
                    showConnectAnimation();
                }
            }
        } else {
            ToastUtils.show(getResources().getString(R.string.connect_no_network));
        }
    }
}
