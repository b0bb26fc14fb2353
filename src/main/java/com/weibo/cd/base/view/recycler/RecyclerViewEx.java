package com.weibo.cd.base.view.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView with item click listeners (RecyclerViewClickSupport) and its scroll offset.
 */
public class RecyclerViewEx extends RecyclerView {

    /**
     * A field initializer runs after RecyclerView's constructor, whichever constructor is used, so
     * the attach listener is registered on a built view.
     */
    private final RecyclerViewClickSupport clickSupport = new RecyclerViewClickSupport(this);

    public RecyclerViewEx(Context context) {
        super(context);
    }

    public RecyclerViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemClickListener(RecyclerViewClickSupport.OnItemClickListener listener) {
        clickSupport.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(RecyclerViewClickSupport.OnItemLongClickListener listener) {
        clickSupport.setOnItemLongClickListener(listener);
    }

    /**
     * Pixels scrolled from the top, as the layout manager reckons them: exact while the first
     * item is in view.
     */
    public int getScrollOffset() {
        return computeVerticalScrollOffset();
    }
}
