/*
 * Stores the chosen language code in the private "language" preferences and reads it back, falling
 * back to the device locale's language until one has been set.
 */
package com.valtavo.android.code;

import android.content.Context;

import java.util.Locale;

/**
 * Keeps the chosen language ("en", "zh", ...). Setting it posts a LanguageChangeEvent on AppBus.
 */
public class LanguageManager {

    public static String getLanguage() {
        return AppBus.getContext().getSharedPreferences("language", Context.MODE_PRIVATE)
                .getString("language", Locale.getDefault().getLanguage());
    }

    public static void setLanguage(String language) {
        AppBus.getContext().getSharedPreferences("language", Context.MODE_PRIVATE)
                .edit().putString("language", language).apply();
        // Subscribers hear of the change at once, even though the apply write may still be
        // pending; the event carries the new code.
        AppBus.post(new LanguageChangeEvent(language));
    }

    public static class LanguageChangeEvent {
        public final String language;

        public LanguageChangeEvent(String language) {
            this.language = language;
        }
    }
}
