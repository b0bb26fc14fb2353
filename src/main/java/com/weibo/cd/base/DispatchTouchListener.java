package com.weibo.cd.base;

import android.view.MotionEvent;

/**
 * Sees each touch event that reaches a BaseActivity before the activity dispatches it.
 */
public interface DispatchTouchListener {
    /**
     * Returns nothing, so a listener can watch events but not consume them.
     */
    void dispatchTouchEvent(MotionEvent ev);
}
