/*
 * Shows the agreement layout under the agreement title; that layout must contain pageTitle,
 * because PageActivity sets its text in onCreate.
 */
package com.valtavo.code.activity.setting;

import com.valtavo.code.R;
import com.valtavo.code.activity.PageActivity;

/**
 * The full text of the service agreement; back returns to the screen that opened it.
 */
public class ServiceAgreeDetailActivity extends PageActivity {

    @Override
    protected int getTitleId() {
        return R.string.agreement_title;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_service_agree_detail;
    }
}
