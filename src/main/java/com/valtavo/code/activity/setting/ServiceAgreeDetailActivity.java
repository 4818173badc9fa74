package com.valtavo.code.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtavo.android.code.base.BasePresenter;
import com.valtavo.code.R;
import com.valtavo.code.activity.BaseActivity;

/**
 * The full text of the service agreement; back returns to the screen that opened it.
 */
public class ServiceAgreeDetailActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_service_agree_detail;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ((TextView) findViewById(R.id.pageTitle)).setText(R.string.agreement_title);
    }

    public void OnLayoutBack(View view) {
        finish();
    }
}
