package com.valtavo.code.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtavo.android.code.LanguageManager;
import com.valtavo.android.code.base.BasePresenter;
import com.valtavo.code.R;
import com.valtavo.code.activity.BaseActivity;
import com.valtavo.code.activity.MainActivity;

/**
 * Settings: the language. Choosing one makes the main screen finish; a new one is opened in its
 * place.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ((TextView) findViewById(R.id.pageTitle)).setText(R.string.page_settings);
    }

    /**
     * The row's tag is the language code.
     */
    public void onLanguageClick(View view) {
        LanguageManager.setLanguage((String) view.getTag());
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void OnLayoutBack(View view) {
        finish();
    }
}
