/*
 * Declares the callbacks MainPresenter uses to drive the main screen. They cover connection-state
 * changes, each carrying the backend state, and the replies to config, backend, version, account,
 * bind, bulletin and network requests. A few screen actions are included as well.
 */
package com.valtavo.code.activity;

import andbackend.ConfigStatus;

import android.arch.lifecycle.Lifecycle;

import com.valtavo.code.bean.AccountInfo;
import com.valtavo.code.bean.BackendInfo;
import com.valtavo.code.bean.BulletinModel;
import com.valtavo.code.bean.VerInfo;

import java.util.List;

/**
 * Contract between MainActivity and MainPresenter.
 */
public interface MainContract {

    /**
     * What MainPresenter tells the main screen.
     */
    interface MainView {
        /**
         * Each connection-state callback receives the backend state as a long.
         */
        void showDisconnected(long backendState);

        void showConnected(long backendState);

        void showConnecting(long backendState);

        void onConfigReceived(ConfigStatus configStatus);

        void onBackendInfo(BackendInfo backendInfo);

        void onVerInfo(VerInfo verInfo);

        void onAccountExpiration(AccountInfo accountInfo);

        void onBindResult(Boolean hasAccount);

        void onBulletins(List<BulletinModel> bulletins);

        void onStopResult(Boolean clearData);

        void onNetworkResult(Boolean connected);

        void onAccountPro(Boolean isPro);

        void onShowNonCancelable(Boolean cannotRestart);

        /**
         * Returns a Lifecycle, not a LifecycleOwner, whatever its name says.
         */
        Lifecycle getLifecycleOwner();

        void toggleDrawer();

        void onAccountChangeStop();

        void refreshLanguageTime();

        void onRefreshBind();

        void onDsChecked(Boolean ok);
    }
}
