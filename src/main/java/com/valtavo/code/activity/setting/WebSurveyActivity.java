/*
 * A plain page in PageActivity's shared layout; it supplies only the survey title.
 */
package com.valtavo.code.activity.setting;

import com.valtavo.code.R;
import com.valtavo.code.activity.PageActivity;

/**
 * The user survey; opened from the drawer.
 */
public class WebSurveyActivity extends PageActivity {

    @Override
    protected int getTitleId() {
        return R.string.page_survey;
    }
}
