/*
 * Puts one shared click listener and one shared long-click listener on item views. The constructor
 * registers for child-attach events, so each view is bound as it attaches. Setting a listener also
 * binds the children already attached. The shared listeners look up the view's adapter position at
 * click time, so positions stay current after items move.
 */
package com.weibo.cd.base.view.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item clicks for a RecyclerView: each item view that is attached gets click and long-click
 * listeners that report the item's adapter position. Views inside an item that take clicks
 * themselves keep them.
 */
public class RecyclerViewClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // NO_POSITION is skipped, as a view being removed, or one not yet laid out after an
            // adapter change, has no adapter position.
            int position = recyclerView.getChildAdapterPosition(v);
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(recyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            // Returns false when there is no listener or no position, so the long press is not
            // consumed; otherwise the listener's own result decides.
            return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClick(recyclerView, position, v);
        }
    };

    public RecyclerViewClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                bind(view);
            }

            // Listeners stay on a detached view, and it is bound again whenever it is re-attached.
            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        // Views already on screen were attached before this listener existed, so they are bound
        // here.
        bindAttached();
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        bindAttached();
    }

    private void bindAttached() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            bind(recyclerView.getChildAt(i));
        }
    }

    private void bind(View view) {
        // Only the kinds of listener that are set get installed, since setting a click or
        // long-click listener also makes the view clickable or long-clickable.
        if (onItemClickListener != null) {
            view.setOnClickListener(onClickListener);
        }
        if (onItemLongClickListener != null) {
            view.setOnLongClickListener(onLongClickListener);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, int position, View v);
    }
}
