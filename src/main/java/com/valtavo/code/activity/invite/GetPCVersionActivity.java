/*
 * A plain page in PageActivity's shared layout; its only own part is the PC version title.
 */
package com.valtavo.code.activity.invite;

import com.valtavo.code.R;
import com.valtavo.code.activity.PageActivity;

/**
 * Where the PC client is offered; opened from the drawer.
 */
public class GetPCVersionActivity extends PageActivity {

    @Override
    protected int getTitleId() {
        return R.string.page_pc_version;
    }
}
