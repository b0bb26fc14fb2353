package com.weibo.cd.base.view.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A RecyclerViewEx for lists nested in lists of the other direction: it takes a drag from its
 * children only when the drag goes more along its own direction than across it, so a horizontal
 * row inside a vertical list (or the other way round) keeps its swipes.
 */
public class NestedRecyclerView extends RecyclerViewEx {

    /**
     * Coordinates of the last ACTION_DOWN. The parent sees every down here before any child does,
     * so the move checks below always measure from the start of the current gesture.
     */
    private float downX;
    private float downY;

    public NestedRecyclerView(Context context) {
        super(context);
    }

    public NestedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && getLayoutManager() != null) {
            float dx = Math.abs(e.getX() - downX);
            float dy = Math.abs(e.getY() - downY);
            // Decline a drag that runs mostly across this list's axis, so the enclosing list can
            // take it. For a vertical list, dx 30 and dy 10 gives false; a tie (dx == dy) falls
            // through to RecyclerView's own check.
            if (getLayoutManager().canScrollVertically() ? dx > dy : dy > dx) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(e);
    }
}
