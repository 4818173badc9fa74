/*
 * Gives plain screens the shared page layout with a title; subclasses supply only the title
 * resource. A subclass that replaces the layout must keep a pageTitle view in it.
 */
package com.valtavo.code.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtavo.android.code.base.BasePresenter;
import com.valtavo.code.R;

/**
 * A screen with the common title bar: its title, back through OnLayoutBack, and no presenter.
 */
public abstract class PageActivity extends BaseActivity {

    protected abstract int getTitleId();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_page;
    }

    @Override
    public BasePresenter createPresenter() {
        // With a null presenter, BaseActivity skips attaching it and registering it on AppBus.
        return null;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ((TextView) findViewById(R.id.pageTitle)).setText(getTitleId());
    }

    public void OnLayoutBack(View view) {
        finish();
    }
}
