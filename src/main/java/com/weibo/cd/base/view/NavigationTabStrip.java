/*
 * Builds one TextView per title as an equal-weight child and keeps the selected index in tabIndex.
 * setTitles rebuilds the children and re-applies the selection, clamped to the new count.
 * setTabIndex only restyles the children. A tap goes through select, which records the previous
 * index before restyling and then reports both indices to the listener.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weibo.cd.base.R;

/**
 * A row of text tabs of equal width, one of them selected (white, the others grey). Titles come
 * from the nts_titles string array or setTitles; a tap selects a tab and tells the listener.
 */
public class NavigationTabStrip extends LinearLayout {

    private static final int ACTIVE_COLOR = Color.WHITE;
    /**
     * ARGB white at alpha 0x99, about 60% opacity.
     */
    private static final int INACTIVE_COLOR = 0x99FFFFFF;

    private String[] titles = new String[0];
    private int tabIndex;
    private OnTabSelectedListener listener;

    public NavigationTabStrip(Context context) {
        this(context, null);
    }

    public NavigationTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NavigationTabStrip);
        CharSequence[] array = ta.getTextArray(R.styleable.NavigationTabStrip_nts_titles);
        // The titles are read before recycle, since the TypedArray must not be used after it.
        ta.recycle();
        if (array != null) {
            String[] strings = new String[array.length];
            for (int i = 0; i < array.length; i++) {
                strings[i] = array[i].toString();
            }
            setTitles(strings);
        }
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setShadowLayer(3, 0, 0, Color.BLACK);
            // The loop index is copied to a final local so that each lambda captures its own tab's
            // position.
            tab.setOnClickListener(v -> select(index));
            // A width of 0 with weight 1 gives every tab an equal share of the row.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Keeps the old selection when it still fits, otherwise picks the last tab. With 3 titles
        // and tabIndex 5 the selection becomes 2, and with no titles it becomes 0.
        setTabIndex(Math.min(tabIndex, Math.max(titles.length - 1, 0)));
    }

    /**
     * Selects a tab without telling the listener.
     */
    public void setTabIndex(int index) {
        tabIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            // An index outside the children leaves every tab grey and unselected.
            tab.setSelected(i == index);
            tab.setTextColor(i == index ? ACTIVE_COLOR : INACTIVE_COLOR);
        }
    }

    private void select(int index) {
        // The previous index must be read before setTabIndex overwrites it. A tap on the tab
        // already selected still reports, with index and lastIndex equal.
        int last = tabIndex;
        setTabIndex(index);
        if (listener != null) {
            listener.onTabSelected(titles[index], index, last);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnTabSelectedListener {
        /**
         * @param lastIndex the tab selected before
         */
        void onTabSelected(String title, int index, int lastIndex);
    }
}
