/*
 * Builds a drawer row in code: the constructor reads the icon and label from the layout attributes
 * into an ImageView and a TextView. It adds them in that order, so the icon sits left of the
 * label. setText later replaces only the label.
 */
package com.valtavo.code.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the side drawer: an icon and a label, taken from android:src and android:text in the layout.
 */
public class DrawerItemView extends LinearLayout {
    /**
     * Kept as a field so setText can change the label after construction; the icon view is not
     * needed again.
     */
    private final TextView textView;

    public DrawerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sorted attribute ids, as obtainStyledAttributes requires: src < text.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.text});
        ImageView iconView = new ImageView(context);
        // Index 0 and 1 follow the order of the id array passed above, so src gives the icon and
        // text gives the label.
        iconView.setImageDrawable(a.getDrawable(0));
        textView = new TextView(context);
        textView.setText(a.getText(1));
        // setPadding takes raw pixels, so the gap is 24 px whatever the screen density.
        textView.setPadding(24, 0, 0, 0);
        a.recycle();
        addView(iconView);
        addView(textView);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
