package com.weibo.cd.base.view.scrollable;

import android.content.Context;
import android.support.v4.view.NestedScrollingParent2;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical layout of a header (the first child) over scrolling content (the current scrollable
 * view, e.g. a RecyclerView). Scrolling the content up first scrolls the header away, until only
 * scrollPaddingTop of it is left; scrolling down brings the header back once the content is at its
 * top. Dragging the header itself moves it too. The content is as tall as the layout less
 * scrollPaddingTop.
 */
public class ScrollableLayout extends LinearLayout implements NestedScrollingParent2 {

    private View currentScrollableView;
    private int scrollPaddingTop;
    private int maxY;
    private boolean enable = true;
    private OnScrollListener onScrollListener;
    private final int touchSlop;
    private float downY;
    private float lastY;
    private boolean dragging;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCurrentScrollableView(View view) {
        currentScrollableView = view;
    }

    public View getCurrentScrollableView() {
        return currentScrollableView;
    }

    public void setScrollPaddingTop(int paddingTop) {
        scrollPaddingTop = paddingTop;
        requestLayout();
    }

    /**
     * When disabled, neither the content nor a drag moves the header.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View header = getChildAt(0);
        if (header != null) {
            // The header is measured with an UNSPECIFIED height, so it takes its full height
            // however tall the layout is.
            measureChildWithMargins(header, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
            // Header 600, scrollPaddingTop 100 gives maxY 500. It is never negative.
            maxY = Math.max(header.getMeasuredHeight() - scrollPaddingTop, 0);
        }
        // The layout measures maxY taller than it is given. With 1000 given, it is 1500 tall, and
        // the content gets 1500 - 600 = 900, which is 1000 - scrollPaddingTop.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + maxY, MeasureSpec.EXACTLY));
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, scrollBy included, is clamped to 0..maxY. The listener gets the clamped
        // value even when it has not changed.
        int target = Math.max(0, Math.min(y, maxY));
        super.scrollTo(x, target);
        if (onScrollListener != null) {
            onScrollListener.onScroll(target, maxY);
        }
    }

    private boolean contentAtTop() {
        return currentScrollableView == null || !currentScrollableView.canScrollVertically(-1);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes, int type) {
        return enable && (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes, int type) {
    }

    @Override
    public void onStopNestedScroll(View target, int type) {
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        // content moving up: the header goes first
        if (dy > 0 && getScrollY() < maxY) {
            int before = getScrollY();
            scrollBy(0, dy);
            // Only what the header moved is reported as consumed, so the content scrolls the rest.
            // With scrollY 480, maxY 500 and dy 50, 20 is consumed and the content scrolls 30.
            consumed[1] = getScrollY() - before;
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // content at its top and pulled further down: the header comes back
        if (dyUnconsumed < 0) {
            // scrollTo's clamp stops the header at 0, so a long pull down never scrolls past it.
            scrollBy(0, dyUnconsumed);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // only drags that start on the part of the header in view
                View header = getChildAt(0);
                // downY is in view coordinates. Adding scrollY puts it in the header's
                // coordinates. With scrollY 300 and header bottom 600, a down above view y 300
                // counts as on the header.
                boolean onHeader = header != null && downY + getScrollY() < header.getBottom();
                if (enable && onHeader && Math.abs(ev.getY() - downY) > touchSlop && contentAtTop()) {
                    dragging = true;
                    lastY = ev.getY();
                }
                break;
            default:
                break;
        }
        // Once dragging is set, every later event of the gesture is intercepted until the next
        // down clears it.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                // A down that reaches here was taken by no child. Claiming it while enabled lets
                // this view receive the moves that follow.
                return enable;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && enable && contentAtTop() && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // A finger moving up makes y smaller, so the delta is positive and the header
                    // scrolls away.
                    scrollBy(0, (int) (lastY - ev.getY()));
                    lastY = ev.getY();
                }
                return true;
            default:
                // Up and cancel end the drag.
                dragging = false;
                return true;
        }
    }

    public interface OnScrollListener {
        void onScroll(int currentY, int maxY);
    }
}
