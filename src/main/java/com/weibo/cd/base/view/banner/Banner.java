/*
 * Image carousel built on a horizontal RecyclerView that snaps one page at a time and loads each
 * URL with Glide, plus a row of indicator bars. With more than one image the adapter reports
 * Integer.MAX_VALUE items and maps each position to an image by modulo, and setData starts far
 * into the list so both directions can scroll. Auto-play posts autoScrollRunnable on a WeakHandler
 * every 3 s to move one page on. The autoPlaying flag and removeCallbacks stop it on touch, pause,
 * disable and new data. When scrolling settles, the indicator of the current image is highlighted.
 */
package com.weibo.cd.base.view.banner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weibo.cd.base.R;
import com.weibo.cd.base.util.PixelUtil;
import com.weibo.cd.base.util.WeakHandler;
import com.weibo.cd.base.view.recycler.NestedRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class Banner extends RelativeLayout {
    private final int indicatorMargin = PixelUtil.dp2px(2);
    private final int indicatorWidth = PixelUtil.dp2px(15);
    private final int indicatorHeight = PixelUtil.dp2px(3);
    private final int autoPlayDelay = 3000; //自动滚动间隔
    private int selectedIndicatorRes = R.drawable.white_radius;
    private int unselectedIndicatorRes = R.drawable.gray_radius;
    private LinearLayout indicatorLayout; //指示器
    private SmoothLinearLayoutManager layoutManager;
    private ArrayList<String> data = new ArrayList<>(); //图片数据
    private List<ImageView> indicators = new ArrayList<>();
    private NestedRecyclerView recyclerView;
    private Context context;
    private IClickListener clickListener;
    private WeakHandler handler = new WeakHandler();
    private BannerAdapter adapter;
    private boolean autoPlaying;

    /**
     * Re-posts itself only while autoPlaying is set, so clearing the flag and removing the pending
     * post ends the chain; with one or no images it neither scrolls nor re-posts.
     */
    private final Runnable autoScrollRunnable = new Runnable() {

        @Override
        public void run() {
            if (data.size() > 1) {
                // With a PagerSnapHelper the first visible item is the current page, so the target
                // is the next image.
                recyclerView.smoothScrollToPosition(layoutManager.findFirstVisibleItemPosition() + 1);
                if(autoPlaying){
                    handler.postDelayed(this, autoPlayDelay);
                }
            }
        }
    };


    public Banner(Context context) {
        super(context);
        init(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        View view = LayoutInflater.from(this.context).inflate(R.layout.banner, this, true);
        indicatorLayout = view.findViewById(R.id.circleIndicator);
        recyclerView = view.findViewById(R.id.recycler);
        initRecycler();
    }

    private void initRecycler() {
        layoutManager = new SmoothLinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new BannerAdapter();
        recyclerView.setAdapter(adapter);
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Highlights the indicator for the first visible position modulo the image count:
                // with 3 images, the start position 150 selects indicator 0 and 151 selects 1.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int realPagerNum = data.size();
                    int indicatorSize = indicators.size();
                    if (realPagerNum > 0) {
                        int position = layoutManager.findFirstVisibleItemPosition();
                        position = position % realPagerNum;
                        // Checking both sizes guards against the indicator list not matching data,
                        // since indicators are rebuilt only when there are at least two images.
                        for (int i = 0; i < realPagerNum && i < indicatorSize; i++) {
                            if (i == position) {
                                indicators.get(i).setImageResource(selectedIndicatorRes);
                            } else {
                                indicators.get(i).setImageResource(unselectedIndicatorRes);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        recyclerView.setOnItemClickListener((recyclerView, position, v) -> {
            onItemClicked(recyclerView, position, v);
        });
    }

    private void onItemClicked(RecyclerView recyclerView, int position, View v) {
        if (clickListener != null) {
            // Reports the image index rather than the virtual position, e.g. position 151 with 3
            // images reports 1.
            clickListener.click(position % data.size());
        }
    }

    /**
     * Enabling restarts auto-play if it is stopped. Disabling stops it, blocks horizontal dragging
     * in the layout manager and, 200 ms later, realigns the list on the first visible item.
     */
    public void setEnable(boolean enable) {
        if (enable) {
            if (data.size() > 1 && !autoPlaying) {
                autoPlaying = true;
                handler.postDelayed(autoScrollRunnable, autoPlayDelay);
            }
        } else {
            autoPlaying = false;
            handler.removeCallbacks(autoScrollRunnable);
            if (data.size() > 1) {
                postDelayed(() -> resetPosition(), 200);
            }
        }
        layoutManager.setEnable(enable);
    }

    private void resetPosition() {
        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
    }

    /**
     * Auto-play is stopped before the data changes; a null list leaves the banner empty.
     */
    public void setData(ArrayList<String> list) {
        autoPlaying = false;
        handler.removeCallbacks(autoScrollRunnable);
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        adapter.notifyDataSetChanged();
        if (data.size() > 1) {
            initIndicators();
            // Starts at size × 50, a multiple of the size, so it maps to image 0 and matches the
            // indicator initIndicators selected: 4 images start at position 200.
            recyclerView.scrollToPosition(data.size() * 50);
            // Rebinds the start item once more 100 ms after the jump.
            postDelayed(() -> refreshCurrentItem(), 100);
            // autoPlaying was cleared above, so this branch always starts the 3 s timer.
            if (!autoPlaying) {
                autoPlaying = true;
                handler.postDelayed(autoScrollRunnable, autoPlayDelay);
            }
        } else {
            // Zero or one image: no indicators, and auto-play stays off.
            indicators.clear();
            indicatorLayout.removeAllViews();
            indicatorLayout.setVisibility(View.GONE);
        }
    }

    private void refreshCurrentItem() {
        adapter.notifyItemChanged(data.size() * 50);
    }

    public void setClickListener(IClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Pauses auto-play on press and restarts the 3 s delay on release or cancel, even after
     * pauseAutoPlay or setEnable(false); the event is passed on unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (data.size() > 1) { // 多于1张图片才滚动
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // 开始滚动
                    autoPlaying = false;
                    handler.removeCallbacks(autoScrollRunnable);
                    autoPlaying = true;
                    handler.postDelayed(autoScrollRunnable, autoPlayDelay);
                    break;
                // 按下时，停止滚动
                case MotionEvent.ACTION_DOWN:
                    autoPlaying = false;
                    handler.removeCallbacks(autoScrollRunnable);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface IClickListener {
        void click(int index);
    }

    /**
     * Stops auto-play until setEnable(true), new data or the next touch release restarts it.
     */
    public void pauseAutoPlay(){
        autoPlaying = false;
        handler.removeCallbacks(autoScrollRunnable);
    }

    /**
     * Builds one bar per image with the first selected, matching the start position chosen in
     * setData.
     */
    private void initIndicators() {
        indicators.clear();
        indicatorLayout.removeAllViews();
        for (int i = 0; i < data.size(); ++i) {
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(indicatorWidth, indicatorHeight);
            lp.leftMargin = indicatorMargin;
            lp.rightMargin = indicatorMargin;
            if (i == 0) {
                iv.setImageResource(selectedIndicatorRes);
            } else {
                iv.setImageResource(unselectedIndicatorRes);
            }
            indicators.add(iv);
            indicatorLayout.addView(iv, lp);
            indicatorLayout.setVisibility(VISIBLE);
        }
    }

    class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.ViewHolder> {

        private BannerAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_item_image, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The virtual position modulo the image count picks the URL; a placeholder shows until
            // Glide loads it.
            Glide.with(holder.imageView).load(data.get(position % data.size()))
                .apply(RequestOptions.placeholderOf(R.drawable.banner_default_bitmap))
                .into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            // Integer.MAX_VALUE items make the list effectively endless for more than one image; a
            // single image stays one fixed item.
            if (data.size() > 1) {
                return Integer.MAX_VALUE;
            }
            return data.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;

            ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.item_image);
            }
        }
    }
}
