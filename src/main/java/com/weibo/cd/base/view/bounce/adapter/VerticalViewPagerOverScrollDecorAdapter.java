/*
 * Lets the over-scroll decorator bounce a VerticalViewPager only at its bottom end. The
 * constructor registers this object as a page-change listener and seeds the position.
 * onPageScrolled then keeps the position and offset current, and isInAbsoluteEnd reads them. The
 * start edge never reports as reached, so no top bounce occurs.
 */
package com.weibo.cd.base.view.bounce.adapter;

import android.view.View;

import com.weibo.cd.base.view.VerticalViewPager;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

public class VerticalViewPagerOverScrollDecorAdapter implements VerticalViewPager.OnPageChangeListener, IOverScrollDecoratorAdapter {

    protected final VerticalViewPager viewPager;

    protected int currentPosition = 0;
    protected float pageOffset;

    public VerticalViewPagerOverScrollDecorAdapter(VerticalViewPager viewPager) {
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(this);
        currentPosition = this.viewPager.getCurrentItem();
        pageOffset = 0;
    }

    @Override
    public View getView() {
        return viewPager;
    }

    @Override
    public boolean isInAbsoluteStart() {
        return false;
    }

    @Override
    public boolean isInAbsoluteEnd() {
        // True only on the last page with zero offset. For example, with 5 pages, position 4 at
        // offset 0.0 qualifies, but position 3 at 0.9 does not. The pager needs an adapter before
        // this is called.
        return currentPosition == viewPager.getAdapter().getCount() - 1 && pageOffset == 0;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;
        pageOffset = positionOffset;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {

    }
}
