package com.weibo.cd.base.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages vertically: touch events reach the horizontal pager with x and y swapped,
 * and a page transformer lays each page out below the previous one. Scrolling up from a page
 * works as scrolling left does in a ViewPager.
 */
public class VerticalViewPager extends ViewPager {

    // fraction of a page a drag must pass for the release to turn the page; 0 keeps ViewPager's own rule
    private float minPageOffset;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // false keeps the normal drawing order of pages.
        setPageTransformer(false, new VerticalTransformer());
        // ViewPager's edge glow is drawn at the left and right edges, which don't fit vertical
        // paging.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * A release after dragging more than offset (0..1) of a page turns the page, however slow.
     */
    public void setMinPageOffset(float offset) {
        minPageOffset = offset;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Parents and children see this view as scrolling vertically only.
        return false;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // The pager's own horizontal answer, with the same direction sign: negative means up, as
        // it means left there.
        return super.canScrollHorizontally(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swaps back, since the same event object goes on to other handlers.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        int item = getCurrentItem();
        int target = item;
        // Internally the pager still scrolls sideways, so a page is the width plus the margin.
        int pageSize = getWidth() + getPageMargin();
        // Measured before super sees the release, because super may settle on a new item.
        if (action == MotionEvent.ACTION_UP && minPageOffset > 0 && pageSize > 0 && getAdapter() != null) {
            // Pages dragged past the current one. E.g. width 1000, no margin, item 2 and scrollX
            // 2300 give 0.3, which turns to item 3 when minPageOffset is 0.25.
            float moved = (float) getScrollX() / pageSize - item;
            if (moved > minPageOffset && item + 1 < getAdapter().getCount()) {
                target = item + 1;
            } else if (moved < -minPageOffset && item > 0) {
                target = item - 1;
            }
        }
        boolean handled = super.onTouchEvent(swapXY(ev));
        swapXY(ev);
        // Overrides only when the pager's own fling rule left it on the same page.
        if (target != item && getCurrentItem() == item) {
            setCurrentItem(target, true);
        }
        return handled;
    }

    /**
     * Maps y onto x (and back, done twice) in proportion to the view's sides.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            // Scales each axis to the other, e.g. on a 1080×1920 view (1080, 0) becomes (0, 1920),
            // and a second call gives back (1080, 0). A view with no size is left alone, so
            // nothing divides by zero.
            ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        }
        return ev;
    }

    /**
     * Cancels the page's horizontal place and puts it at the same fraction of the height instead.
     */
    private static class VerticalTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // ViewPager places a page at position × width; this cancels that and moves it position
            // × height down instead. E.g. the next page, position 1, sits one page below.
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(page.getHeight() * position);
        }
    }

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }
}
