/*
 * A plain page in PageActivity's shared layout; its only own part is the purchase title resource.
 */
package com.valtavo.code.activity.purchase;

import com.valtavo.code.R;
import com.valtavo.code.activity.PageActivity;

/**
 * Buying or renewing Pro; opened from the drawer, the menu button, renew and the flow dialog.
 */
public class PurchaseActivity extends PageActivity {

    @Override
    protected int getTitleId() {
        return R.string.page_purchase;
    }
}
