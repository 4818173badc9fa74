package com.valtavo.code.activity.invite;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtavo.android.code.base.BasePresenter;
import com.valtavo.code.R;
import com.valtavo.code.activity.BaseActivity;

/**
 * Reporting a problem; opened from the drawer and the header's link.
 */
public class ReportProblemActivity extends BaseActivity {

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
        ((TextView) findViewById(R.id.pageTitle)).setText(R.string.page_feedback);
    }

    public void OnLayoutBack(View view) {
        finish();
    }
}
