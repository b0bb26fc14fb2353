/*
 * Gives the bounce decorator the pager's edge state by listening to its page scrolls.
 * onPageScrolled records the latest position and offset, and isInAbsoluteEnd reads them, so only
 * pulling past the last page is reported and the start edge never bounces.
 */
package com.weibo.cd.base.view.bounce.overscroll;

import android.view.View;

import com.weibo.cd.base.view.VerticalViewPager;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

public class ViewPagerOverScrollAdapter implements VerticalViewPager.OnPageChangeListener, IOverScrollDecoratorAdapter {

	protected final VerticalViewPager viewPager;
	protected float pageOffset;
	protected int currentPosition = 0;

	public ViewPagerOverScrollAdapter(VerticalViewPager viewPager) {
		this.viewPager = viewPager;
		this.viewPager.addOnPageChangeListener(this);
		this.currentPosition = viewPager.getCurrentItem();
		this.pageOffset = 0;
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
		// True only when resting exactly on the last page: with 5 pages that means position 4 and
		// offset 0, while dragging between pages 3 and 4 the offset is non-zero and this stays
		// false.
		return this.currentPosition == viewPager.getAdapter().getCount() - 1 && pageOffset == 0;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		this.currentPosition = position;
		this.pageOffset = positionOffset;
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
