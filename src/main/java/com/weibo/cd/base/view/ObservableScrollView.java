/*
 * A horizontal scroll view that reports every scroll offset change to a listener and signals once
 * scrolling settles after a drag. A touch move marks a drag when the offset is more than one pixel
 * from lastScrollX, and it cancels any pending stop check. On release or cancel after a drag, a
 * check is posted to the main thread 100 ms later. If the offset still equals lastScrollX, the
 * check reports a stop. Otherwise it records the new offset and posts itself again, so a fling is
 * polled every 100 ms until it settles.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ObservableScrollView extends HorizontalScrollView {

    private OnScrollChangedListener scrollListener;
    private boolean                 scrollEnabled = true;
    /**
     * Bound to the main looper, so the stop check reads getScrollX on the UI thread.
     */
    private Handler                 handler = new Handler(Looper.getMainLooper());
    private Runnable                scrollStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isDragging) {
                if (lastScrollX == getScrollX()) {
                    if (scrollListener != null) {
                        scrollListener.onScrollStop();
                    }
                } else {
                    // Removing before re-posting keeps at most one pending check in the queue.
                    handler.removeCallbacks(scrollStopRunnable);
                    handler.postDelayed(scrollStopRunnable, 100);
                    lastScrollX = getScrollX();
                }
            }
        }
    };
    private boolean                 isDragging;
    private int                     lastScrollX;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollEnable(boolean enabled) {
        scrollEnabled = enabled;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // With lastScrollX at 200, an offset of 201 is not yet a drag, but 202 is.
                isDragging = Math.abs(getScrollX() - lastScrollX) > 1;
                handler.removeCallbacks(scrollStopRunnable);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    handler.removeCallbacks(scrollStopRunnable);
                    handler.postDelayed(scrollStopRunnable, 100);
                }
                break;
        }
        // When scrolling is disabled, the event is consumed without reaching super, so the view
        // does not scroll; the drag tracking above still runs.
        return !scrollEnabled || super.onTouchEvent(ev);
    }

    public interface OnScrollChangedListener {
        void onScrollStop();

        void onScrollChanged(HorizontalScrollView scrollView, int l, int t, int oldl, int oldt);
    }

}
