package com.valtavo.code.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("valtavo", Context.MODE_PRIVATE);
    }

    public static boolean shouldShowAgreement(Context context) {
        return prefs(context).getBoolean("show_agreement", true);
    }

    public static void setShowAgreement(Context context, boolean show) {
        prefs(context).edit().putBoolean("show_agreement", show).apply();
    }

    public static boolean isPro(Context context) {
        return prefs(context).getBoolean("pro", false);
    }

    public static void setPro(Context context, boolean pro) {
        prefs(context).edit().putBoolean("pro", pro).apply();
    }

    public static boolean getLoginType(Context context) {
        return prefs(context).getBoolean("login_type", false);
    }

    public static void saveLoginType(Context context, boolean flag) {
        prefs(context).edit().putBoolean("login_type", flag).apply();
    }
}
