/*
 * A plain page in the shared layout whose only own part is the invite title.
 */
package com.valtavo.code.activity.invite;

import com.valtavo.code.R;
import com.valtavo.code.activity.PageActivity;

/**
 * Inviting friends; opened from the drawer.
 */
public class InviteActivity extends PageActivity {

    @Override
    protected int getTitleId() {
        return R.string.page_invite;
    }
}
