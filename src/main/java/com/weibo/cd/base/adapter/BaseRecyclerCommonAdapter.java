/*
 * Generic RecyclerView adapter whose positions run: headers, then the data list, then footers,
 * then the optional load-more row. It turns an adapter position into a list index by subtracting
 * the header count. View types fall into three bands: data types get ids from an ObjectIdMapper,
 * and header and footer views get 100000 or 200000 plus their index in typeViews.
 * onCreateViewHolder reverses that mapping; for a data type it asks createItem for an Item and
 * keeps it in the view's tag for onBindViewHolder. A scroll listener asks for the next page when
 * the last row is visible, and loadMoreEnable, loading and the LoadViewHolder hold that state.
 */
package com.weibo.cd.base.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weibo.cd.base.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView adapter of one data list, with header views before it, footer views after it and,
 * when built with load-more, a load-more row at the end. Each data row is drawn by the Item that
 * createItem makes for its type. Scrolling to the load-more row asks the OnLoadMoreListener for the
 * next page while more pages are enabled.
 */
public abstract class BaseRecyclerCommonAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IAdapter<T> {

    /**
     * Band bases: data type ids, and header or footer indexes in typeViews, must stay below
     * 100000, or onCreateViewHolder would put a type in the wrong band.
     */
    private static final int TYPE_HEADER = 100000;
    private static final int TYPE_FOOTER = 200000;
    private static final int TYPE_LOAD_MORE = 300000;

    private final List<T> list = new ArrayList<>();
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    /**
     * Every header and footer view handed out as a type, in one shared list; a view's index here
     * is the offset added to TYPE_HEADER or TYPE_FOOTER.
     */
    private final List<View> typeViews = new ArrayList<>();
    private final ObjectIdMapper typeIds = new ObjectIdMapper();
    /**
     * Maps id to type object; getItemViewType fills it so that onCreateViewHolder, which only
     * receives the int, can pass the original type to createItem.
     */
    private final SparseArray<Object> types = new SparseArray<>();
    private final boolean hasLoadMore;
    /**
     * loadMoreEnable says more pages exist; loading is true from the moment a page is requested
     * until setLoadMoreComplete or setLoading(false).
     */
    private boolean loadMoreEnable;
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * The most recently created load-more holder, kept so that state changes can update its view;
     * null until that row is first created.
     */
    private LoadViewHolder loadViewHolder;

    public BaseRecyclerCommonAdapter(RecyclerView recyclerView) {
        this(recyclerView, true);
    }

    /**
     * @param hasLoadMore whether the list ends with a load-more row
     */
    public BaseRecyclerCommonAdapter(RecyclerView recyclerView, boolean hasLoadMore) {
        this.hasLoadMore = hasLoadMore;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Example: 2 headers, 5 rows, 1 footer and the load-more row give 9 items, so a
                // request fires once position 8 is visible. loadMore itself drops the call when
                // there is no load-more row, no more pages, a page already requested or no
                // listener.
                if (lastVisiblePosition(rv.getLayoutManager()) >= getItemCount() - 1) {
                    loadMore();
                }
            }
        });
    }

    // data

    public List<T> getList() {
        // The live backing list; edits made through it are not announced to the RecyclerView.
        return list;
    }

    public void setList(Collection<? extends T> items) {
        list.clear();
        if (items != null) {
            list.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void addList(Collection<? extends T> items) {
        if (items != null && !items.isEmpty()) {
            list.addAll(items);
            notifyDataSetChanged();
        }
    }

    public void removeList(Collection<? extends T> items) {
        if (items != null && list.removeAll(items)) {
            notifyDataSetChanged();
        }
    }

    public void addItem(int index, T item) {
        list.add(index, item);
        // Data index to adapter position: with 2 headers, index 0 is position 2.
        notifyItemInserted(headers.size() + index);
    }

    public void removeItem(T item) {
        int index = list.indexOf(item);
        if (index >= 0) {
            list.remove(index);
            notifyItemRemoved(headers.size() + index);
        }
    }

    /**
     * Replaces the item equal to the given one and redraws its row.
     */
    public void updateItem(T item) {
        int index = list.indexOf(item);
        if (index >= 0) {
            list.set(index, item);
            notifyItemChanged(headers.size() + index);
        }
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public int getDataSize() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @NonNull
    @Override
    public T getConvertedData(T t, Object type) {
        return t;
    }

    @Override
    public Object getItemType(T t) {
        // Every row has type 0 unless this is overridden, so one Item kind draws all rows.
        return 0;
    }

    // headers and footers

    public void addHeader(View view) {
        headers.add(view);
        notifyDataSetChanged();
    }

    public void removeHeaders() {
        headers.clear();
        notifyDataSetChanged();
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public void addFooter(View view) {
        // A view that is already present is not added again.
        if (!footers.contains(view)) {
            footers.add(view);
            notifyDataSetChanged();
        }
    }

    public void removeFooter(View view) {
        if (footers.remove(view)) {
            notifyDataSetChanged();
        }
    }

    public boolean containsFooter(View view) {
        return footers.contains(view);
    }

    public boolean isHeader(int position) {
        return position < headers.size();
    }

    /**
     * Footer views and the load-more row.
     */
    public boolean isFooter(int position) {
        return position >= headers.size() + list.size();
    }

    // load more

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    /**
     * Whether there are more pages: the load-more row shows loading, or the end.
     */
    public void setLoadMoreEnable(boolean enable) {
        loadMoreEnable = enable;
        updateLoadView();
    }

    /**
     * The page asked for has come (or failed): the next one may be asked for.
     */
    public void setLoadMoreComplete() {
        setLoading(false);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        updateLoadView();
    }

    private void loadMore() {
        // All four guards must hold. loading is set before the listener runs, so scroll events
        // during the request do not ask again.
        if (hasLoadMore && loadMoreEnable && !loading && onLoadMoreListener != null) {
            setLoading(true);
            onLoadMoreListener.onLoadMore();
        }
    }

    private void updateLoadView() {
        if (loadViewHolder == null) {
            return;
        }
        // With more pages, the row shows progress while loading and the prompt otherwise. With no
        // more pages, it shows the end when there is data and hides itself for an empty list.
        if (loadMoreEnable && loading) {
            loadViewHolder.startLoadMore();
        } else if (loadMoreEnable) {
            loadViewHolder.stopLoadMore();
            loadViewHolder.showLoadMore();
        } else if (!list.isEmpty()) {
            loadViewHolder.showLoadEnd();
        } else {
            loadViewHolder.hide();
        }
    }

    private static int lastVisiblePosition(RecyclerView.LayoutManager manager) {
        if (manager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        }
        if (manager instanceof StaggeredGridLayoutManager) {
            int last = -1;
            // A staggered grid reports one last position per span, and the largest is used. Other
            // layout managers give -1, which never reaches the threshold while a load-more row
            // exists.
            for (int position : ((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, position);
            }
            return last;
        }
        return -1;
    }

    // RecyclerView.Adapter

    @Override
    public int getItemCount() {
        // The load-more row is counted whenever hasLoadMore is set, even while updateLoadView has
        // hidden it.
        return headers.size() + list.size() + footers.size() + (hasLoadMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            return TYPE_HEADER + viewTypeOf(headers.get(position));
        }
        position -= headers.size();
        if (position < list.size()) {
            Object type = getItemType(list.get(position));
            int id = typeIds.idOf(type);
            types.put(id, type);
            return id;
        }
        position -= list.size();
        // Positions past the footers, that is the last one, are the load-more row.
        return position < footers.size() ? TYPE_FOOTER + viewTypeOf(footers.get(position)) : TYPE_LOAD_MORE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOAD_MORE) {
            // Inflated from vw_load_more and remembered, then brought to the current load state at
            // once.
            loadViewHolder = new LoadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vw_load_more, parent, false));
            updateLoadView();
            return loadViewHolder;
        }
        if (viewType >= TYPE_FOOTER) {
            // A header or footer has a single View instance, so the holder wraps that view instead
            // of inflating a new one.
            return new ViewHolder(detached(typeViews.get(viewType - TYPE_FOOTER)));
        }
        if (viewType >= TYPE_HEADER) {
            return new ViewHolder(detached(typeViews.get(viewType - TYPE_HEADER)));
        }
        Item<T> item = createItem(types.get(viewType));
        View view = LayoutInflater.from(parent.getContext()).inflate(item.getLayoutResId(), parent, false);
        // bindView runs once per created holder, while bindData runs on every bind.
        item.bindView(view, this);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(R.id.adapter_item, item);
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int index = position - headers.size();
        // Header, footer and load-more positions have nothing to bind.
        if (index < 0 || index >= list.size()) {
            return;
        }
        Item<T> item = (Item<T>) holder.itemView.getTag(R.id.adapter_item);
        T data = list.get(index);
        // The row is converted first using its own type; by default getConvertedData returns it
        // unchanged.
        item.bindData(getConvertedData(data, getItemType(data)), index);
    }

    /**
     * Each header or footer view gets its own view type, so a holder is only reused for its own view.
     */
    private int viewTypeOf(View view) {
        int index = typeViews.indexOf(view);
        if (index < 0) {
            index = typeViews.size();
            typeViews.add(view);
        }
        return index;
    }

    /**
     * A header or footer view held by an earlier holder is taken out of its old parent first.
     */
    private static View detached(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
