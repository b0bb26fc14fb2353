/*
 * Abstract list adapter that holds its rows in one list it creates once and answers count, item
 * and id queries from that list; subclasses add getView and may override createItems.
 */
package com.weibo.cd.base.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter 基类
 *
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> items; //数据集合

    public BaseListAdapter(Context context) {
        this.context = context;
        // Runs inside this constructor, so an overriding createItems executes before the
        // subclass's own fields are initialised.
        this.items = createItems();
    }

    public void setItems(List<T> items) {
        if (items == null) {
            return;
        }
        if (this.items.size() > 0) {
            this.items.clear();
        }
        // Contents are copied into the held list, so later edits to the caller's list don't show
        // until setItems is called again.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public T getItem(int position) {
        if (items != null && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        if (items != null && position != items.size()) {
            return position;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    protected List<T> createItems() {
        return new ArrayList<>();
    }
}
