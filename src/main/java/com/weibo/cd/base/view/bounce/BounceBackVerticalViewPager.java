/*
 * A vertical pager with a bounce-back overscroll effect: each time an adapter is set, it attaches
 * a vertical bounce decorator driven by ViewPagerOverScrollAdapter, which tells the decorator when
 * the pager rests on its last page.
 */
package com.weibo.cd.base.view.bounce;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

import com.weibo.cd.base.view.VerticalViewPager;
import com.weibo.cd.base.view.bounce.overscroll.ViewPagerOverScrollAdapter;

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;

public class BounceBackVerticalViewPager extends VerticalViewPager {

	public BounceBackVerticalViewPager(Context context) {
		super(context);
	}

	public BounceBackVerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		new VerticalOverScrollBounceEffectDecorator(new ViewPagerOverScrollAdapter(this));
	}

}
