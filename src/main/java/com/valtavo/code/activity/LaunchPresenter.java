package com.valtavo.code.activity;

import com.valtavo.android.code.base.BasePresenter;

/**
 * Presenter of the launch screen. The screen runs its steps itself, so it holds nothing of its own.
 */
public class LaunchPresenter extends BasePresenter<LaunchActivity> {
}
