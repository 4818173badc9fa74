/*
 * Shows a progress fragment dialog through DialogFragmentUtils, under a tag prefixed with the
 * class name. The static helpers show, check and hide it by that prefixed tag. The cancel flags
 * travel in the arguments bundle, so a fragment recreated from them gets the same settings. An
 * optional cancel listener is held in a static map under the prefixed tag and called once when the
 * user cancels.
 */
package com.valtavo.code.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtavo.android.code.DialogFragmentUtils;
import com.valtavo.code.R;

import java.util.HashMap;
import java.util.Map;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * Both default to false when arguments are missing, which makes the dialog not cancelable.
     */
    private boolean                             cancelable        = false;
    private boolean                             cancelableOutside = false;
    private String                              tag;
    /**
     * Static and keyed by the full tag, so a listener stays reachable from a fragment instance
     * rebuilt from its arguments. An entry is removed on cancel and by hideProgress.
     */
    private static Map<String, OnCancelListener> cancelListeners  = new HashMap<>();

    /**
     * The tag is prefixed, so "upload" is shown and looked up as ProgressDialogFragmentupload. A
     * null listener adds no entry but leaves any entry stored earlier under the same key.
     */
    public static ProgressDialogFragment showProgress(String tag, Activity activity, boolean cancelable, boolean cancelableOutside, OnCancelListener listener) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("cancelable", cancelable);
        bundle.putBoolean("cancelable_outside", cancelableOutside);
        String addedTag = "ProgressDialogFragment" + tag;
        if (listener != null) {
            cancelListeners.put(addedTag, listener);
        }
        return (ProgressDialogFragment) DialogFragmentUtils.show(addedTag, activity, ProgressDialogFragment.class, bundle);
    }

    public static boolean isProgressShowing(String tag, Activity activity) {
        String addedTag = "ProgressDialogFragment" + tag;
        return DialogFragmentUtils.isShowing(addedTag, activity);
    }

    public static void hideProgress(String tag, Activity activity) {
        // Nothing is done when the dialog is not showing, so a stored listener for that tag then
        // stays in the map.
        if (isProgressShowing(tag, activity)) {
            String addedTag = "ProgressDialogFragment" + tag;
            DialogFragmentUtils.dismiss(addedTag, activity);
            cancelListeners.remove(addedTag);
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // The lookup uses the tag read from the arguments, so the listener is found only if
        // DialogFragmentUtils.getTag gives the same prefixed key used in showProgress. The entry
        // is removed after the call, so a listener runs at most once.
        if (cancelListeners.containsKey(tag)) {
            cancelListeners.get(tag).onCancel();
            cancelListeners.remove(tag);
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            tag = DialogFragmentUtils.getTag(arguments);
            cancelable = arguments.getBoolean("cancelable");
            cancelableOutside = arguments.getBoolean("cancelable_outside");
        }
        // setStyle comes before super.onCreate so the style applies to the dialog created later.
        setStyle(STYLE_NO_TITLE, R.style.dialog_no_dim);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applied here because the dialog exists by now. setCancelable covers the back key, and
        // the dialog flag covers touches outside.
        setCancelable(cancelable);
        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(cancelableOutside);
    }

    public interface OnCancelListener {

        void onCancel();
    }
}
