/*
 * Shows, checks and dismisses dialog fragments by their FragmentManager tag. show stores the tag
 * in the arguments so the fragment can read it back through getTag(Bundle). It then shows the
 * fragment synchronously, so isShowing and dismiss can find it by the same tag straight after.
 */
package com.valtavo.android.code;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Shows dialog fragments by tag through the activity's support FragmentManager. The activity must
 * be a FragmentActivity.
 */
public class DialogFragmentUtils {

    private static final String KEY_TAG = "dialog_fragment_tag";

    private static FragmentManager manager(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager();
    }

    /**
     * Builds the fragment with args (the tag stored in them) and shows it at once.
     */
    public static DialogFragment show(String tag, Activity activity, Class<? extends DialogFragment> cls, Bundle args) {
        // args must not be null; this same bundle is changed and becomes the fragment's arguments.
        args.putString(KEY_TAG, tag);
        DialogFragment fragment = (DialogFragment) Fragment.instantiate(activity, cls.getName(), args);
        // showNow commits immediately, so findFragmentByTag finds the fragment as soon as this
        // returns.
        fragment.showNow(manager(activity), tag);
        return fragment;
    }

    public static boolean isShowing(String tag, Activity activity) {
        Fragment fragment = manager(activity).findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            Dialog dialog = ((DialogFragment) fragment).getDialog();
            // A fragment whose dialog has not been made yet, or is already hidden, counts as not
            // showing.
            return dialog != null && dialog.isShowing();
        }
        return false;
    }

    public static void dismiss(String tag, Activity activity) {
        Fragment fragment = manager(activity).findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
    }

    public static String getTag(Bundle args) {
        return args.getString(KEY_TAG);
    }
}
