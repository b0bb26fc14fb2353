/*
 * Renders tabs as a horizontal row of equal-width slots and keeps one tab selected. A tap on a
 * tab's view calls Tab.select, which goes to selectTab. selectTab records the new tab, marks only
 * the matching child view as selected, and notifies listeners. A tab's position doubles as its
 * child index, so tabs and child views must stay in the same order.
 */
package com.weibo.cd.base.view.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs of equal width, each shown by its custom view; a tap selects the tab. As in the
 * design library's TabLayout, the first tab added is selected, and listeners hear of selection,
 * unselection and reselection.
 */
public class TabLayout extends LinearLayout {

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selectedTab;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public Tab newTab() {
        return new Tab();
    }

    public void addTab(Tab tab) {
        // Position is the index in both lists, e.g. the third tab added gets 2 and its view
        // becomes child 2.
        tab.position = tabs.size();
        tabs.add(tab);
        // The custom view is read only here, so set it before addTab; without one, an empty View
        // still fills the slot and keeps indices aligned.
        View view = tab.customView != null ? tab.customView : new View(getContext());
        view.setOnClickListener(v -> tab.select());
        // Zero width with weight 1 splits the row evenly, e.g. three tabs each get a third.
        addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        // The first tab added is selected at once, with no unselect callback.
        if (selectedTab == null) {
            tab.select();
        }
    }

    public Tab getTabAt(int index) {
        // An index out of range gives null rather than throwing.
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getSelectedTabPosition() {
        return selectedTab != null ? selectedTab.position : -1;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    private void selectTab(Tab tab) {
        Tab last = selectedTab;
        // Tapping the selected tab only reports a reselect; view states are left alone.
        if (last == tab) {
            // A copy is iterated, so a listener may add listeners from inside a callback.
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
                l.onTabReselected(tab);
            }
            return;
        }
        selectedTab = tab;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == tab.position);
        }
        for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
            if (last != null) {
                // Each listener hears the old tab's unselect before the new tab's select.
                l.onTabUnselected(last);
            }
            l.onTabSelected(tab);
        }
    }

    public class Tab {
        private View customView;
        private int position = -1;

        public Tab setCustomView(View view) {
            customView = view;
            return this;
        }

        public View getCustomView() {
            return customView;
        }

        public void select() {
            selectTab(this);
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }
}
