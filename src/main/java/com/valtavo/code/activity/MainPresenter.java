/*
 * Drives the main screen from backend state, using runnables posted on the presenter's handler for
 * three timers. One polls the connection state every second. Another re-checks the data server
 * until it answers. The third asks the view to refresh its binding every three seconds while
 * polling is enabled. One-shot queries (version, pro status, expiration, config, bulletins, local
 * time, environment reload) run through TaskRunner: doInBackground calls Andbackend and onResult
 * hands the result to the view with postToView. EventBus handlers clear the shown backend info on
 * login, on service start and, after a delay, on payment. startChecking must run first, since it
 * stores the context that the poll's network check reads.
 */
package com.valtavo.code.activity;

import andbackend.Andbackend;
import andbackend.ConfigStatus;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valtavo.android.code.AppBus;
import com.valtavo.android.code.DeviceUtils;
import com.valtavo.android.code.JsonUtils;
import com.valtavo.android.code.TaskRunner;
import com.valtavo.android.code.base.BasePresenter;
import com.valtavo.code.MyApplication;
import com.valtavo.code.bean.BackendInfo;
import com.valtavo.code.bean.BulletinModel;
import com.valtavo.code.bean.AccountInfo;
import com.valtavo.code.bean.VerInfo;
import com.valtavo.code.bus.EventManager;
import com.valtavo.code.bus.event.CheckVerRetEvent;
import com.valtavo.code.bus.event.LoginEvent;
import com.valtavo.code.bus.event.LoginSuccessEvent;
import com.valtavo.code.bus.event.PaySuccessEvent;
import com.valtavo.code.bus.event.ServiceStartedEvent;
import com.valtavo.code.utils.LogUtils;
import com.valtavo.code.utils.LoginType;
import com.valtavo.code.utils.NetworkUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

public class MainPresenter extends BasePresenter<MainContract.MainView> implements LifecycleObserver {
    private static volatile int sharedCounter;

    public Context context;

    private boolean loggedIn = false;

    private boolean enabled = true;

    private TaskRunner.Task<Long> pendingTask;
    private volatile boolean busy = false;
    /**
     * Each run polls once, and pollBackend reposts this same runnable. startChecking therefore
     * removes it before posting, so a repeated call does not start a second chain.
     */
    private Runnable backendCheckRunnable = new Runnable() {
        @Override
        public void run() {
            pollBackend();
        }
    };
    /**
     * Counts runs of pollRunnable since the last startPolling, which resets it to 0.
     */
    volatile int pollCount = 0;
    /**
     * Reposts itself every 3000 ms only while MyApplication.pollingEnabled is true, so clearing
     * the flag ends the chain even during a run. After startPolling, runs fall at about 1000, 4000
     * and 7000 ms.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollCount++;
            postToView((view) -> {

                view.onRefreshBind();

            });
            if (MyApplication.pollingEnabled) {
                handler.postDelayed(this, 3000);
            }
        }
    };
    /**
     * Each run starts one background check of the data server; verifyDs reposts this runnable when
     * the check fails.
     */
    Runnable dsCheckRunnable = new Runnable() {
        @Override
        public void run() {
            verifyDs();
        }
    };
    /**
     * Passed to checkDSIsOk; setDsCredentials sets both before it schedules the first check.
     */
    String dsHost;
    String dsKey;

    /**
     * Returns false when reloadEnv throws; the exception is logged.
     */
    final boolean reloadEnvironment(String envName, String paymentConfigs, String appId,
                                    String apiHost) {
        // When called from reloadEnv this runs inside a TaskRunner background task, with the
        // device model and device UUID added to the caller's values.
        try {
            String deviceId = DeviceUtils.getDeviceUuid().toString();
            Andbackend.reloadEnv(Build.MODEL, paymentConfigs, deviceId, appId,
                    apiHost);

        } catch (Exception e) {
            LogUtils.log("Andbackend.reloadEnv--" + e.getMessage());
            return false;
        }
        return true;
    }

    private void attachToView(MainContract.MainView view) {
        view.getLifecycleOwner().addObserver(this);
    }

    /**
     * Backend info is fetched only when the network is available, but the state check and the
     * one-second reschedule run on every call, so polling continues while offline.
     */
    private void pollBackend() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            BackendInfo backendInfo = loadBackendInfo();

            // An empty backend info skips the rest of this branch; the state check and the repost
            // below still run.
            if (backendInfo != null) {
                // loggedIn is refreshed only when backend info came back. The view receives the
                // info only when logged in, while the danger flag is forwarded either way.
                loggedIn = Andbackend.isLogin();

                if (loggedIn) {
                    postToView((view) -> {

                        view.onBackendInfo(backendInfo);

                    });
                }

                boolean userMarkDanger = Andbackend.isUserMarkDanger();
                postToView(view -> {
                    view.onShowNonCancelable(userMarkDanger);
                });
            }
        }

        // connectingCount grows by one for each poll spent CONNECTING and resets on any other
        // listed state; three CONNECTING polls in a row give 3. ERROR is shown with the
        // disconnected view. Any other value shows nothing and leaves the count as it was.
        long backState = Andbackend.getBackendState();
        LogUtils.log("backState=" + backState);
        if (backState == LoginType.CONNECTED) {
            MyApplication.connectingCount = 0;

            postToView((view) -> view.showConnected(backState));

        } else if (backState == LoginType.CONNECTING) {
            MyApplication.connectingCount = MyApplication.connectingCount + 1;
            postToView(view -> view.showConnecting(backState));


        } else if (backState == LoginType.DISCONNECTED) {
            MyApplication.connectingCount = 0;
            postToView(view -> view.showDisconnected(backState));

        } else if (backState == LoginType.ERROR) {
            MyApplication.connectingCount = 0;
            postToView((view) -> {
                view.showDisconnected(backState);
            });
        }
        // Keeps polling the backend state every second
        handler.postDelayed(backendCheckRunnable, 1000);

        // Runs on every poll, so the language/time display refreshes about once a second.
        postToView(view -> view.refreshLanguageTime());
    }

    /**
     * Stores the outcome in MyApplication.dsReachable on the background thread. On success the
     * view is told and the checks stop; on failure the check is retried after 1000 ms, with no
     * limit on attempts.
     */
    private void verifyDs() {
        TaskRunner.execute(new TaskRunner.Task<Boolean>() {
            @Override
            public Boolean doInBackground() {
                MyApplication.dsReachable = Andbackend.checkDSIsOk(dsHost, dsKey);
                return MyApplication.dsReachable;
            }

            @Override
            public void onResult(Boolean data) {
                if (data) {
                    postToView(view -> {
                        view.onDsChecked(data);
                    });
                } else {
                    handler.postDelayed(dsCheckRunnable, 1000);
                }

            }
        });
    }

    /**
     * Target of the 20-second post in onPaySuccess.
     */
    private void delayedReset() {
        resetBackendInfo();
    }

    /**
     * A null tells the view to clear the displayed info until a later poll supplies fresh info
     * while logged in.
     */
    private void resetBackendInfo() {
        postToView((view) -> {

            view.onBackendInfo(null);

        });
    }

    /**
     * Stores the context for the network check, then starts polling one second later.
     */
    public void startChecking(Context context) {
        this.context = context;
        handler.removeCallbacks(backendCheckRunnable);
        handler.postDelayed(backendCheckRunnable, 1000);
    }

    @Override
    public void attachView(MainContract.MainView view) {
        super.attachView(view);

        // Registration goes through postToView, so it happens only for a view the presenter can
        // post to.
        postToView((mainView) -> {

            attachToView(mainView);

        });
    }

    /**
     * Runs the NTP check against the given servers in the background and passes the boolean to
     * onNetworkResult.
     */
    public void checkLocalTime(String ntpServers) {

        TaskRunner.execute(new TaskRunner.Task<Boolean>() {
            @Override
            public Boolean doInBackground() {
                return Andbackend.isLocalTimeCorrect(ntpServers);
            }

            @Override
            public void onResult(Boolean data) {
                postToView(view -> view.onNetworkResult(data));

            }
        });

    }

    /**
     * Replaces the credentials and restarts the check after 1000 ms; removing the pending runnable
     * first keeps a single retry chain.
     */
    public void setDsCredentials(String dsHost, String dsKey) {
        this.dsHost = dsHost;
        this.dsKey = dsKey;
        handler.removeCallbacks(dsCheckRunnable);
        handler.postDelayed(dsCheckRunnable, 1000);
    }

    /**
     * The view receives false through onStopResult when the reload threw, otherwise true.
     */
    public void reloadEnv(String envName, String paymentConfigs, String appId, String apiHost) {
        TaskRunner.execute(new TaskRunner.Task<Boolean>() {
            @Override
            public Boolean doInBackground() {
                return reloadEnvironment(envName, paymentConfigs, appId, apiHost);
            }

            @Override
            public void onResult(Boolean data) {

                postToView((view) -> view.onStopResult(data));

            }
        });

    }

    /**
     * Clearing the flag stops a run already underway from reposting, and removeCallbacks drops the
     * one that is queued.
     */
    public void stopPolling() {
        MyApplication.pollingEnabled = false;
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * Resets the counter and enables the flag before posting, so the first refresh comes after
     * 1000 ms and the chain keeps going.
     */
    public void startPolling() {
        pollCount = 0;
        MyApplication.pollingEnabled = true;
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 1000);
    }

    /**
     * An empty response, or JSON without a version, is filled with the installed version name, so
     * the view receives a VerInfo with a version set.
     */
    public void checkVersion() {
        TaskRunner.execute(new TaskRunner.Task<VerInfo>() {
            @Override
            public VerInfo doInBackground() {
                String data = Andbackend.checkVer();
                VerInfo res = new VerInfo();
                if (TextUtils.isEmpty(data)) {
                    res.setVer(AppBus.getVersionName());
                    return res;
                }

                VerInfo verReturn = JsonUtils.fromJson(data, VerInfo.class);
                if (TextUtils.isEmpty(verReturn.getVer())) {
                    verReturn.setVer(AppBus.getVersionName());

                }

                return verReturn;
            }

            @Override
            public void onResult(VerInfo verInfo) {
                if (verInfo != null) {
                    postToView((mainView) -> {
                        mainView.onVerInfo(verInfo);
                    });
                }
            }
        });
    }

    /**
     * Returns null for an empty response, otherwise the parsed JSON. pollBackend calls it directly
     * on the handler, not inside a TaskRunner task.
     */
    public BackendInfo loadBackendInfo() {
        String ret = Andbackend.backendInfo();
        if (TextUtils.isEmpty(ret)) {
            return null;
        }
        return JsonUtils.fromJson(ret, BackendInfo.class);
    }

    /**
     * Expiration is fetched only for an active or trial account. Other states return null, and
     * onResult then skips the view.
     */
    public void checkProStatus() {
        TaskRunner.execute(new TaskRunner.Task<AccountInfo>() {
            @Override
            public AccountInfo doInBackground() {
                AccountInfo expiration = null;
                long pro = Andbackend.isPro().longValue();

                if (pro == LoginType.PRO_STATE_ACTIVE || pro == LoginType.PRO_STATE_TRIAL) {
                    expiration = JsonUtils.fromJson(Andbackend.expiration(), AccountInfo.class);
                }
                return expiration;
            }

            @Override
            public void onResult(AccountInfo status) {
                if (status != null) {
                    postToView((mainView) -> {
                        mainView.onAccountExpiration(status);
                    });
                }
            }
        });
    }

    /**
     * Runs two independent tasks whose results may reach the view in either order. An empty
     * expiration string counts as not expired.
     */
    public void checkExpirationAndConfig() {
        TaskRunner.execute(new TaskRunner.Task<Boolean>() {
            @Override
            public Boolean doInBackground() {
                String expiration = Andbackend.expiration();
                if (!TextUtils.isEmpty(expiration)) {
                    return JsonUtils.fromJson(expiration, AccountInfo.class).isExpired();
                }
                return false;
            }

            @Override
            public void onResult(Boolean expired) {
                if (expired != null) {
                    postToView((mainView) -> {
                        mainView.onShowNonCancelable(expired);
                    });
                }

            }
        });

        TaskRunner.execute(new TaskRunner.Task<ConfigStatus>() {
            @Override
            public ConfigStatus doInBackground() {
                return Andbackend.getConfigStatus();
            }

            @Override
            public void onResult(ConfigStatus status) {
                if (status != null) {
                    postToView((mainView) -> {
                        mainView.onConfigReceived(status);
                    });
                }

            }
        });
    }

    public void loadBulletins() {
        TaskRunner.execute(new TaskRunner.Task<List<BulletinModel>>() {
            @Override
            public List<BulletinModel> doInBackground() {
                String bulletins = Andbackend.getAllBulletinLists();
                List<BulletinModel> res = new ArrayList<>();
                // An empty response gives an empty list rather than null, so onBulletins always
                // receives a list.
                if (!TextUtils.isEmpty(bulletins)) {
                    // The TypeToken keeps the element type, so Gson builds BulletinModel objects
                    // rather than generic maps.
                    List<BulletinModel> temp = new Gson().fromJson(bulletins, new TypeToken<List<BulletinModel>>() {
                    }.getType());
                    res.addAll(temp);
                }
                return res;
            }

            @Override
            public void onResult(List<BulletinModel> data) {
                postToView((mainView) -> {
                    mainView.onBulletins(data);
                });
            }
        });
    }

    /**
     * Cancels and forgets the pending task; does nothing when none is set.
     */
    public void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerRet(CheckVerRetEvent event) {
        postToView((mainView) -> {
            mainView.onVerInfo(event.getVerInfo());
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogin(LoginEvent event) {
        resetBackendInfo();
    }

    /**
     * A login or bind changed the account: clears the shown backend info first, then lets the view
     * stop a connection made under the old account.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(LoginSuccessEvent event) {
        resetBackendInfo();

        postToView((mainView) -> {
            mainView.onAccountChangeStop();
        });
    }

    /**
     * Clears the backend info 20000 ms after a payment, through the handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaySuccess(PaySuccessEvent event) {
        handler.postDelayed(() -> delayedReset(), 20000);
    }

    /**
     * Called through the lifecycle registration made in attachToView.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        EventManager.getInstance().onAppResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceStarted(ServiceStartedEvent event) {
        resetBackendInfo();
    }
}
