package com.weibo.xvideo.content;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps its tabs in a list of its own and finds the tab widget
 * through the Activity, which FragmentTabHost (the main tabs) can't work with: these two let
 * TabHost and its TabSpec run their real code (robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Empty on purpose: with no methods shadowed, TabSpec runs its real code.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
