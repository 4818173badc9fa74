/*
 * Shows the backend's current user name in the account layout and opens LoginActivity when tapped.
 */
package com.valtavo.code.activity.account;

import andbackend.Andbackend;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valtavo.code.R;
import com.valtavo.code.activity.PageActivity;
import com.valtavo.code.activity.login.LoginActivity;

/**
 * The account: the user name and the way into LoginActivity, which nothing else opens.
 */
public class AccountActivity extends PageActivity {

    @Override
    protected int getTitleId() {
        return R.string.page_account;
    }

    /**
     * With this layout replacing the page layout, activity_account must itself contain pageTitle,
     * which PageActivity fills in onCreate.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_account;
    }

    /**
     * Read on every resume, so a login made meanwhile shows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.account_name)).setText(Andbackend.getUserName());
    }

    public void onLoginClick(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }
}
