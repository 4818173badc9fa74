package com.valtavo.code.activity.purchase;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtavo.android.code.base.BasePresenter;
import com.valtavo.code.R;
import com.valtavo.code.activity.BaseActivity;

/**
 * Buying or renewing Pro; opened from the drawer, the menu button, renew and the flow dialog.
 */
public class PurchaseActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_page;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ((TextView) findViewById(R.id.pageTitle)).setText(R.string.page_purchase);
    }

    public void OnLayoutBack(View view) {
        finish();
    }
}
