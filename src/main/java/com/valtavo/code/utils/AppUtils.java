package com.valtavo.code.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.regex.Pattern;

public class AppUtils {
    private static final Pattern PACKAGE = Pattern.compile("[a-zA-Z][\\w]*(\\.[a-zA-Z][\\w]*)+");

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The id the app check knows this app by: its package name.
     */
    public static String getAppCheckId(Context context) {
        return context.getPackageName();
    }

    /**
     * SHA-256 of the app's signing certificate in hex, or "" when the package has none.
     */
    @SuppressWarnings("deprecation")
    public static String getAppCheckCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String[] entries(String list) {
        return list.trim().split("[,;\\s]+");
    }

    /**
     * True when a package named in the comma or line separated list is installed on the device.
     */
    public static boolean matchesPbList(Context context, String list) {
        PackageManager manager = context.getPackageManager();
        for (String name : entries(list)) {
            try {
                if (!TextUtils.isEmpty(name)) {
                    manager.getPackageInfo(name, 0);
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    /**
     * True when every entry of the list is a well-formed package name.
     */
    public static boolean isPbListValid(Context context, String list) {
        for (String name : entries(list)) {
            if (!PACKAGE.matcher(name).matches()) {
                return false;
            }
        }
        return true;
    }
}
