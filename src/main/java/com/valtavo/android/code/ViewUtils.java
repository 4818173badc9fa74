/*
 * Sets every given view to VISIBLE or to GONE; unlike INVISIBLE, GONE also frees the view's space
 * in the layout.
 */
package com.valtavo.android.code;

import android.view.View;

public class ViewUtils {

    public static void show(View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void hide(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }
}
