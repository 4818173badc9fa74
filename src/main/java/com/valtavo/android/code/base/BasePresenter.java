/*
 * Keeps the attached view in a volatile field, so worker threads and the main-thread handler see
 * its latest value.
 */
package com.valtavo.android.code.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the presenters. postToView runs an action on the main thread, and only while a view is
 * attached.
 */
public class BasePresenter<V> {
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private volatile V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
        // Dropping every pending post on detach stops queued actions from running after the screen
        // is gone.
        handler.removeCallbacksAndMessages(null);
    }

    public V getView() {
        return view;
    }

    protected void postToView(final ViewAction<V> action) {
        handler.post(() -> {
            // The view is read when the action runs, not when it was posted, so an action whose
            // view detached in between is skipped.
            V current = view;
            if (current != null) {
                action.run(current);
            }
        });
    }

    public interface ViewAction<V> {
        void run(V view);
    }
}
