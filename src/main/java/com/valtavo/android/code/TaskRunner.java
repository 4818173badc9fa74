/*
 * Runs tasks on an unbounded cached thread pool and delivers each result through a Handler bound
 * to the main looper.
 */
package com.valtavo.android.code;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and hands its result to onResult on the main thread,
 * unless the task was cancelled meanwhile.
 */
public class TaskRunner {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static <T> void execute(final Task<T> task) {
        EXECUTOR.execute(() -> {
            // An exception thrown here is not caught, so onResult is never called for that task.
            final T result = task.doInBackground();
            MAIN.post(() -> {
                // cancel only stops delivery; doInBackground has already run to its end.
                if (!task.cancelled) {
                    task.onResult(result);
                }
            });
        });
    }

    public abstract static class Task<T> {
        /**
         * volatile, so a cancel made from any thread is seen by the check on the main thread.
         */
        private volatile boolean cancelled = false;

        public abstract T doInBackground();

        public abstract void onResult(T data);

        public void cancel() {
            cancelled = true;
        }
    }
}
