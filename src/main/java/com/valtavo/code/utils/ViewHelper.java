package com.valtavo.code.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Holds the screen's handler and context for view work.
 */
public class ViewHelper {
    private final Handler handler;
    private final Context context;

    public ViewHelper(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }
}
