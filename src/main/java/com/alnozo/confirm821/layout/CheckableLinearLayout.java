/*
 * Lets a LinearLayout serve as a Checkable row, exposing its checked flag as the standard checked
 * drawable state so selector drawables on the layout can react to it.
 */
package com.alnozo.confirm821.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public final class CheckableLinearLayout extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked = false;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so the checked state can be merged into the returned array
        // without overflowing it.
        int[] drawableStates = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableStates, CHECKED_STATE_SET);
        }
        return drawableStates;
    }

    @Override
    public void setChecked(boolean checked) {
        // Drawable state is refreshed only when the value actually changes, so repeated calls with
        // the same value cost nothing.
        if (checked != mChecked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

}
