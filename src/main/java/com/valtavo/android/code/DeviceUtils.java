/*
 * Returns a random UUID made on the first call and kept in the private "device" preferences under
 * "uuid", so later calls return the same id until the app's data is cleared.
 */
package com.valtavo.android.code;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device id is made once per install and kept in preferences.
 */
public class DeviceUtils {

    public static UUID getDeviceUuid() {
        SharedPreferences prefs = AppBus.getContext().getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = prefs.getString("uuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", id).apply();
        }
        return UUID.fromString(id);
    }
}
