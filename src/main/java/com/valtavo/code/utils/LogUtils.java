package com.valtavo.code.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "valtavo";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
