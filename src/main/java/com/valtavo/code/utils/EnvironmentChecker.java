package com.valtavo.code.utils;

import android.content.Context;
import android.os.Debug;

import java.io.File;

/**
 * Checks of the device the app runs on.
 */
public class EnvironmentChecker {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    /**
     * True when a debugger is attached or a su binary sits in one of the usual places.
     */
    public boolean isAbnormal(Context context) {
        if (Debug.isDebuggerConnected()) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
