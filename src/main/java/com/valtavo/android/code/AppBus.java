/*
 * Wraps the default greenrobot EventBus for posting and for registering or unregistering
 * subscribers, and holds the application context that the static string and version lookups read.
 * Every lookup dereferences the stored context, so calling one before init throws a
 * NullPointerException.
 */
package com.valtavo.android.code;

import android.content.Context;
import android.content.pm.PackageManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Application-wide event bus and access to the application context for strings and the version.
 * MyApplication calls init once at start.
 */
public class AppBus {
    private static Context context;

    public static void init(Context app) {
        // Keeping the application context rather than the one passed in avoids holding an Activity
        // for the life of the process.
        context = app.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    public static void register(Object subscriber) {
        // Checking first turns a repeated register into a no-op instead of an EventBusException.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
