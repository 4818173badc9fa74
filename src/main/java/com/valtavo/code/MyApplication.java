/*
 * Starts the process. onCreate first gives AppBus the application context, then loads the Pro and
 * login-type flags from PrefUtils. The other static fields are process-wide state that the screens
 * and presenters read and write. volatile makes each single write visible across threads, but a
 * read followed by a write, such as incrementing a counter, is not atomic.
 */
package com.valtavo.code;

import android.app.Application;

import com.valtavo.android.code.AppBus;
import com.valtavo.code.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The application. Its static flags are shared by the screens and presenters; the defaults are
 * those of a fresh start.
 */
public class MyApplication extends Application {
    /**
     * These are defaults for the moment before reloadData runs; onCreate overwrites this flag and
     * loginTypeFlag from PrefUtils.
     */
    public static volatile boolean isPro = false;
    public static volatile boolean loginTypeFlag = false;
    public static volatile boolean initialized = true;
    public static volatile boolean pollingPending = true;
    public static volatile boolean pollingEnabled = true;
    public static volatile boolean connectAllowed = true;
    public static volatile boolean accountDirty = true;
    public static volatile boolean showBulletins = true;
    public static volatile boolean freeUserDialogState = true;
    public static volatile boolean startupDone = false;
    public static volatile boolean verDialogShown = false;
    public static volatile boolean dsReachable = false;
    public static volatile boolean switchProxyPending = false;
    public static volatile boolean reconnectAfterSwitch = false;
    public static volatile boolean pendingConnectAnim = false;
    public static volatile boolean accountChanged = false;
    public static volatile boolean loginStateChanged = false;
    public static volatile boolean refreshUserInfo = false;
    public static volatile boolean refreshConfig = false;
    public static volatile boolean isLoggedOut = false;
    public static volatile boolean loggedIn = false;
    public static volatile boolean needRefresh = false;
    public static volatile boolean guestMode = true;
    public static volatile int connectingCount = 0;
    public static volatile int bindDialogCount = 0;
    public static volatile long bindHintCount = 0;
    public static volatile long usedFlow = 0;
    public static volatile String location = "";
    public static final List<Object> cacheList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // init must come first, because everything that uses AppBus's context or strings depends
        // on the context it stores.
        AppBus.init(this);
        reloadData();
    }

    /**
     * Re-reads what PrefUtils keeps.
     */
    public void reloadData() {
        // Only these two flags come from storage; every other field keeps its current value.
        isPro = PrefUtils.isPro(this);
        loginTypeFlag = PrefUtils.getLoginType(this);
    }
}
