/*
 * Shows short toasts, from a string resource or from text, using the application context that
 * AppBus keeps.
 */
package com.valtavo.android.code;

import android.widget.Toast;

public class ToastUtils {

    public static void show(int resId) {
        show(AppBus.getString(resId));
    }

    public static void show(String message) {
        Toast.makeText(AppBus.getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
