/*
 * Builds each screen in a fixed order: onCreate inflates getLayoutId's layout into rootView, sets
 * it as the content, then creates the presenter and attaches this screen to it. Subclasses call
 * initBase themselves to join AppBus. onDestroy undoes all of it: it unregisters both, detaches
 * the presenter and clears the handler's queue.
 */
package com.valtavo.code.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.valtavo.android.code.AppBus;
import com.valtavo.android.code.base.BasePresenter;

import org.greenrobot.eventbus.EventBusException;

/**
 * Base of the screens: the layout from getLayoutId, a presenter from createPresenter attached to
 * this screen, and a main-thread handler.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected BasePresenter presenter;
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected View rootView;

    protected abstract int getLayoutId();

    public abstract BasePresenter createPresenter();

    /**
     * The raw presenter type accepts this screen as its view without a check, so the subclass must
     * implement the presenter's view type.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating with a null parent gives subclasses rootView directly, but the root's own
        // layout params are ignored.
        rootView = getLayoutInflater().inflate(getLayoutId(), null);
        setContentView(rootView);
        presenter = createPresenter();
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Registers this screen and its presenter on AppBus, each only when it has @Subscribe methods.
     */
    protected void initBase() {
        register(this);
        register(presenter);
    }

    private static void register(Object subscriber) {
        try {
            // A null presenter, as every PageActivity has, is skipped.
            if (subscriber != null) {
                AppBus.register(subscriber);
            }
        } catch (EventBusException e) {
            // No @Subscribe methods: nothing to register.
        }
    }

    /**
     * Asks the screen to load again after a failure of the given kind.
     */
    protected void onRetry(String type) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // AppBus checks registration first, so these calls do nothing when initBase was never
        // called.
        AppBus.unregister(this);
        if (presenter != null) {
            AppBus.unregister(presenter);
            presenter.detachView();
        }
        // Clears posts still queued on this screen's handler, so none of them runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }
}
