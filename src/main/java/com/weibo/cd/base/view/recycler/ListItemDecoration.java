/*
 * Adds size pixels before every item except adapter position 0: on the left for a horizontal
 * LinearLayoutManager, on top otherwise. onDraw paints the divider in exactly those gaps. Both
 * methods share isHorizontal and the same position check, so the offsets and the drawn dividers
 * stay aligned.
 */
package com.weibo.cd.base.view.recycler;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A gap of a given size between the items of a linear list, along the list's direction, with an
 * optional drawable painted in each gap.
 */
public class ListItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int size;

    public ListItemDecoration(int space) {
        this(null, space);
    }

    public ListItemDecoration(Drawable divider, int size) {
        this.divider = divider;
        this.size = size;
    }

    private static boolean isHorizontal(RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // Any layout manager other than a horizontal LinearLayoutManager, including none, counts
        // as vertical.
        return manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == RecyclerView.HORIZONTAL;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Position 0 gets no gap, and neither does a view whose position is NO_POSITION (-1).
        if (parent.getChildAdapterPosition(view) <= 0) {
            return;
        }
        if (isHorizontal(parent)) {
            outRect.left = size;
        } else {
            outRect.top = size;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Without a drawable the decoration only spaces the items.
        if (divider == null) {
            return;
        }
        boolean horizontal = isHorizontal(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) <= 0) {
                continue;
            }
            if (horizontal) {
                // The drawable fills the gap just before the child: with size 10 and a child whose
                // left edge is at 200, the bounds span x 190 to 200 over the child's height.
                divider.setBounds(child.getLeft() - size, child.getTop(), child.getLeft(), child.getBottom());
            } else {
                divider.setBounds(child.getLeft(), child.getTop() - size, child.getRight(), child.getTop());
            }
            divider.draw(c);
        }
    }
}
