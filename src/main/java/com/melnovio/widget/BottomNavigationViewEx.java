package com.melnovio.widget;

import android.content.Context;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovio.aeeduo.R;

/**
 * The design library's bottom navigation with label sizes and selection by position.
 */
public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Label size in sp of the items that are not selected. */
    public void setSmallTextSize(float sp) {
        setLabelSize(this, R.id.smallLabel, sp);
    }

    /** Label size in sp of the selected item. */
    public void setLargeTextSize(float sp) {
        setLabelSize(this, R.id.largeLabel, sp);
    }

    private static void setLabelSize(View view, int labelId, float sp) {
        if (view instanceof TextView && view.getId() == labelId) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setLabelSize(group.getChildAt(i), labelId, sp);
            }
        }
    }

    /** Selects the item at the position, as a tap on it does, so the listener hears of it. */
    public void setCurrentItem(int position) {
        setSelectedItemId(getMenu().getItem(position).getItemId());
    }
}
