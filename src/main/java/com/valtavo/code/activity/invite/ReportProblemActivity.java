/*
 * A plain page in PageActivity's shared layout; it supplies only the feedback title resource.
 */
package com.valtavo.code.activity.invite;

import com.valtavo.code.R;
import com.valtavo.code.activity.PageActivity;

/**
 * Reporting a problem; opened from the drawer and the header's link.
 */
public class ReportProblemActivity extends PageActivity {

    @Override
    protected int getTitleId() {
        return R.string.page_feedback;
    }
}
