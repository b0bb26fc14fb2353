package com.weibo.cd.base.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The support library's FragmentTabHost that also hands out the fragment of a tab.
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {

    private final List<String> tags = new ArrayList<>();
    private FragmentManager fragmentManager;

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup(Context context, FragmentManager manager, int containerId) {
        // Kept so getFragment can look fragments up by tab tag.
        fragmentManager = manager;
        super.setup(context, manager, containerId);
    }

    @Override
    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        // Tags are recorded in the order tabs are added, so list index equals tab index. Two tabs
        // with the same tag find the same fragment.
        tags.add(tabSpec.getTag());
        super.addTab(tabSpec, clss, args);
    }

    /**
     * The fragment of the tab at index, or null while that tab has not been shown.
     */
    public Fragment getFragment(int index) {
        // Null before setup and for any index outside the added tabs, including a negative current
        // tab.
        if (fragmentManager == null || index < 0 || index >= tags.size()) {
            return null;
        }
        // The host adds each tab's fragment under that tab's tag.
        return fragmentManager.findFragmentByTag(tags.get(index));
    }

    public Fragment getCurrentFragment() {
        return getFragment(getCurrentTab());
    }
}
