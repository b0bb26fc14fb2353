/*
 * Gives each child a row and column for a GridLayoutAnimationController, so that a layout
 * animation can stagger items across the grid. Without an adapter, or with a layout manager other
 * than GridLayoutManager, it falls back to RecyclerView's own parameters.
 */
package com.weibo.cd.base.view.recycler;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.GridLayoutAnimationController;

/**
 * A RecyclerViewEx that can run a grid layout animation (gridLayoutAnimation) over a
 * GridLayoutManager: each child gets its row and column for the controller.
 */
public class GridAnimRecyclerView extends RecyclerViewEx {

    public GridAnimRecyclerView(Context context) {
        super(context);
    }

    public GridAnimRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridAnimRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
        if (getAdapter() == null || !(getLayoutManager() instanceof GridLayoutManager)) {
            super.attachLayoutAnimationParameters(child, params, index, count);
            return;
        }
        GridLayoutAnimationController.AnimationParameters animationParams =
                (GridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;
        // A child's existing parameters object is reused, and one is created only the first time.
        if (animationParams == null) {
            animationParams = new GridLayoutAnimationController.AnimationParameters();
            params.layoutAnimationParameters = animationParams;
        }
        // Row and column come from the child index and span count alone. With 3 columns and 7
        // children, index 4 sits in row 1, column 1, and rowsCount is (7 + 2) / 3 = 3.
        int columns = ((GridLayoutManager) getLayoutManager()).getSpanCount();
        animationParams.count = count;
        animationParams.index = index;
        animationParams.columnsCount = columns;
        animationParams.rowsCount = (count + columns - 1) / columns;
        animationParams.column = index % columns;
        animationParams.row = index / columns;
    }
}
