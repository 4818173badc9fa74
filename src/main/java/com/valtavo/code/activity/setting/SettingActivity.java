/*
 * Applies the language chosen from a tapped row, then restarts the main flow.
 */
package com.valtavo.code.activity.setting;

import android.content.Intent;
import android.view.View;

import com.valtavo.android.code.LanguageManager;
import com.valtavo.code.MyApplication;
import com.valtavo.code.R;
import com.valtavo.code.activity.PageActivity;
import com.valtavo.code.activity.MainActivity;

/**
 * Settings: the language. Choosing one makes the main screen finish; a new one is opened in its
 * place and runs its start (poll, config) again.
 */
public class SettingActivity extends PageActivity {

    @Override
    protected int getTitleId() {
        return R.string.page_settings;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    /**
     * The row's tag is the language code.
     */
    public void onLanguageClick(View view) {
        // A row without a tag removes the stored choice, so the device locale's language applies
        // again.
        LanguageManager.setLanguage((String) view.getTag());
        // Cleared before MainActivity starts; this flag is what lets the new main screen run its
        // startup again.
        MyApplication.startupDone = false;
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps the settings screen off the back stack above the new main screen.
        finish();
    }
}
