package com.valtavo.code.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.text.TextUtils;

/**
 * Tells whether a system HTTP proxy is set.
 */
public class ProxyUtils {

    public static boolean isProxyRunning(Context context) {
        if (!TextUtils.isEmpty(System.getProperty("http.proxyHost"))) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ProxyInfo proxy = cm == null ? null : cm.getDefaultProxy();
        return proxy != null && !TextUtils.isEmpty(proxy.getHost());
    }
}
