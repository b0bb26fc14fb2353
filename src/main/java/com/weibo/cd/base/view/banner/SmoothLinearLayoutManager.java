/*
 * LinearLayoutManager with slower programmatic smooth scrolling and a switch that turns off
 * horizontal scrolling. smoothScrollToPosition starts a LinearSmoothScroller whose speed is fixed
 * at 0.2 ms per pixel rather than derived from screen density. canScrollHorizontally reports false
 * whenever setEnable(false) has cleared enbale.
 */
package com.weibo.cd.base.view.banner;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class SmoothLinearLayoutManager extends LinearLayoutManager {

    /**
     * Starts true, so horizontal scrolling is allowed until setEnable(false).
     */
    private boolean enbale = true;


    public SmoothLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerview, RecyclerView.State state, int position) {

        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerview.getContext()) {

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return 0.2f;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);

    }

    @Override
    public boolean canScrollHorizontally() {
        return enbale&&super.canScrollHorizontally();
    }

    public void setEnable(boolean enbale){
        this.enbale = enbale;
    }
}
