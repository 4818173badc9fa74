package com.valtavo.code.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.valtavo.android.code.AppBus;
import com.valtavo.android.code.DeviceUtils;
import com.valtavo.code.MyApplication;
import com.valtavo.code.R;
import com.valtavo.code.bean.VerInfo;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class AccountUtils {
    private static final long MINUTE = 60, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /**
     * A new main screen shows the account state from preferences until the backend answers.
     */
    public static void initAccount(Context context) {
        MyApplication.accountDirty = true;
    }

    /**
     * External storage folder of the app, or null when no external storage is mounted.
     */
    public static String getStoragePath() {
        return getExternalPath();
    }

    public static String getExternalPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = AppBus.getContext().getExternalFilesDir(null);
        return dir == null ? null : dir.getAbsolutePath();
    }

    public static String getDataPath(Context context) {
        File dir = new File(context.getFilesDir(), "data");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getChannel(Context context) {
        return context.getString(R.string.channel);
    }

    public static String getDeviceId(Context context) {
        return DeviceUtils.getDeviceUuid().toString();
    }

    /**
     * {name, dialing code} of the device's region from the country list, or an empty array when
     * the region is not listed.
     */
    public static String[] getDefaultCountry(Context context) {
        String region = Locale.getDefault().getCountry();
        for (String entry : context.getResources().getStringArray(R.array.countries)) {
            String[] parts = entry.split("\\|");
            if (parts[0].equalsIgnoreCase(region)) {
                return new String[]{parts[1], parts[2]};
            }
        }
        return new String[0];
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * 5 to 15 digits, optionally led by "+".
     */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("\\+?\\d{5,15}");
    }

    /**
     * Closes every showing dialog of the list and hides the mask.
     */
    public static void dismissDialogs(List<Dialog> dialogs, View mask) {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        if (mask != null) {
            mask.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the mask while a dialog of the list is showing, hides it otherwise.
     */
    public static void updateMask(List<Dialog> dialogs, View mask) {
        boolean showing = false;
        for (Dialog dialog : dialogs) {
            showing |= dialog.isShowing();
        }
        if (mask != null) {
            mask.setVisibility(showing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Seconds as {days, hours, minutes}.
     */
    public static long[] splitTime(long seconds) {
        return new long[]{seconds / DAY, seconds % DAY / HOUR, seconds % HOUR / MINUTE};
    }

    /**
     * A balance in MB: "512MB" below 1 GB, "1.50GB" from there.
     */
    public static String formatFlow(long mb) {
        if (mb < 1024) {
            return mb + "MB";
        }
        return String.format(Locale.US, "%.2fGB", mb / 1024.0);
    }

    /**
     * Used traffic in bytes, in the usage format of the language index (0 Chinese, 1 English).
     */
    public static String formatUsage(long bytes, int languageIndex) {
        String[] formats = AppBus.getContext().getResources().getStringArray(R.array.usage_formats);
        return String.format(Locale.US, formats[languageIndex], bytes / (1024.0 * 1024.0));
    }

    /**
     * True when the offered version is newer than the installed one, compared part by part.
     */
    public static boolean needUpdate(VerInfo info) {
        if (info == null || TextUtils.isEmpty(info.getVer())) {
            return false;
        }
        String[] offered = info.getVer().split("\\.");
        String[] installed = AppBus.getVersionName().split("\\.");
        for (int i = 0; i < Math.max(offered.length, installed.length); i++) {
            int a = i < offered.length ? parse(offered[i]) : 0;
            int b = i < installed.length ? parse(installed[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Flag drawable "flag_" + country code, the Hong Kong flag when there is none.
     */
    public static int getFlagResId(String code) {
        Context context = AppBus.getContext();
        int id = context.getResources().getIdentifier("flag_" + code.toLowerCase(Locale.US), "drawable", context.getPackageName());
        return id != 0 ? id : R.drawable.flag_hk;
    }
}
