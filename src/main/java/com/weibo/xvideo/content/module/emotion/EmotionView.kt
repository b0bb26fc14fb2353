/*
 * Shows emojis as a swipeable panel: the repository's list is split into pages of 20, each page is
 * a grid with a delete key in its 21st cell, and a row of small bars below marks the current page.
 * initView sizes the pager and works out the grid spacing, then initPages builds every page up
 * front and hands them to a pager adapter. Taps on a grid go to the optional change listener as an
 * add or a delete. Moving to another page repaints the bars so that only that page's bar is
 * highlighted.
 */
package com.weibo.xvideo.content.module.emotion

import android.content.Context
import android.graphics.Color
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import com.weibo.cd.base.util.DensityUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.xvideo.content.R

class EmotionView : LinearLayout {

    private var indicator: LinearLayout? = null
    private var viewPager: ViewPager? = null
    /**
     * Defaults to 32 dp when built without attributes.
     */
    private var emotionSize: Int = 0
    /**
     * Number of pages, which is the emoji count divided by 20 and rounded up; buildIndicators
     * draws one bar per page.
     */
    private var pageCount: Int = 0
    /**
     * Worked out in initView and used both as the gap between grid cells and as the grid's
     * padding.
     */
    private var horizontalSpacing: Int = 0
    private var verticalSpacing: Int = 0
    /**
     * Stays null until setChangeListener is called; grid taps do nothing while it is null.
     */
    private var changeListener: EmotionChangeListener? = null

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, attrs)
    }

    /**
     * The layout must be inflated before the findViewById calls, and the spacing must be set
     * before initPages, because createPages reads both spacing fields.
     */
    private fun initView(context: Context, attrs: AttributeSet?) {
        orientation = LinearLayout.VERTICAL
        val view = LayoutInflater.from(context).inflate(R.layout.vw_emotion, this)
        indicator = view.findViewById(R.id.indicator)
        viewPager = view.findViewById(R.id.emotion_viewpager)
        val screenWidth = context.resources.displayMetrics.widthPixels
        val defaultHeight = DensityUtils.dpToPx(context, 150f)
        var width = 0
        var height = 0
        emotionSize = DensityUtils.dpToPx(32f)
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.EmotionView)
            emotionSize = array.getDimensionPixelSize(R.styleable.EmotionView_emotionSize, DensityUtils.dpToPx(32f))
            width = array.getDimensionPixelSize(R.styleable.EmotionView_emotionPanelWidth, screenWidth)
            height = array.getDimensionPixelSize(R.styleable.EmotionView_emotionPanelHeight, defaultHeight)
            array.recycle()
        }
        // A missing or non-positive size, which includes every view built without attributes,
        // falls back to the screen width and a height of 150 dp.
        if (width <= 0) width = screenWidth
        if (height <= 0) height = defaultHeight
        val params = LayoutParams(width, height)
        viewPager!!.layoutParams = params
        // Spreads seven columns across eight equal gaps. For example, a width of 1080 px with 96
        // px emojis gives (1080 - 672) / 8 = 51 px.
        horizontalSpacing = (width - (emotionSize * 7)) / 8
        // Spreads three rows across four gaps, so 7 × 3 = 21 cells, which holds 20 emojis plus the
        // delete key.
        verticalSpacing = (height - (emotionSize * 3)) / 4
        initPages()
    }

    private fun initPages() {
        val list = EmotionRepository.loadEmotions()
        // Rounds up so that a partial page still gets a page. For example, 45 emojis give 45 / 20
        // + 1 = 3 pages.
        pageCount = if (list.size % 20 == 0) (list.size / 20) else (list.size / 20 + 1)
        val views = createPages(list, pageCount)
        val adapter = MyPagerAdapter(views)
        viewPager!!.adapter = adapter
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                updateIndicator(position)
            }
        })
        // Draws the bars after the pager is set up, with the first bar highlighted to match the
        // starting page.
        buildIndicators()
    }

    private fun createPages(list: MutableList<Emotion>, pageCount: Int): MutableList<View> {
        val views = mutableListOf<View>()
        for (i in 0..pageCount - 1) {
            val gridView = UIHelper.inflate(context, R.layout.vw_emotion_page) as GridView
            gridView.verticalSpacing = verticalSpacing
            gridView.horizontalSpacing = horizontalSpacing
            gridView.setPadding(horizontalSpacing, verticalSpacing, horizontalSpacing, verticalSpacing)
            val startIndex = i * 20
            // Only the last page ends at the list's size. With 45 emojis, page 2 covers indices 40
            // to 45 and holds 5 emojis.
            val endIndex = if (list.isNotEmpty()) {
                if (i == pageCount - 1) {
                    list.size
                } else {
                    (startIndex + 20)
                }
            } else {
                0
            }
            val subList = list.subList(startIndex, endIndex)
            gridView.adapter = EmotionAdapter(context, subList)
            // On a short page, the blank positions between the page size and 20 match neither
            // branch and are ignored.
            gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                changeListener?.let {
                    if (position < subList.size) {
                        it.onEmotionAdd(subList[position])
                    } else if (position == 20) {
                        it.onEmotionDelete()
                    }
                }
            }
            views.add(gridView)
        }
        return views
    }

    /**
     * Clears the bar row and adds one 5 × 2 dp bar per page, each with a 5 dp left margin; the
     * first bar gets the highlight colour and the rest get the other colour.
     */
    private fun buildIndicators() {
        indicator!!.removeAllViews()
        for (i in 0..pageCount - 1) {
            val view = View(context)
            val params = LinearLayout.LayoutParams(-2, -2)
            params.width = DensityUtils.dpToPx(5f)
            params.height = DensityUtils.dpToPx(2f)
            params.leftMargin = DensityUtils.dpToPx(5f)
            view.layoutParams = params
            if (i == 0) {
                view.setBackgroundColor(Color.parseColor("#f13d2f"))
            } else {
                view.setBackgroundColor(Color.parseColor("#cccccc"))
            }
            indicator!!.addView(view)
            // This line is inside the loop, so with zero pages the row keeps the visibility set by
            // its layout.
            indicator!!.visibility = View.VISIBLE
        }
    }

    fun setChangeListener(listener: EmotionChangeListener) {
        this.changeListener = listener
    }

    /**
     * Rebuilds the bars first, then repaints them so that only the bar at position has the
     * highlight colour.
     */
    private fun updateIndicator(position: Int) {
        buildIndicators()
        val indicator = indicator!!
        val childCount = indicator.childCount
        for (i in 0..childCount - 1) {
            if (i == position) {
                indicator.getChildAt(i).setBackgroundColor(Color.parseColor("#f13d2f"))
            } else {
                indicator.getChildAt(i).setBackgroundColor(Color.parseColor("#cccccc"))
            }
        }
    }

    /**
     * Holds the prebuilt pages. instantiateItem attaches the same view each time and returns it as
     * the page key, so isViewFromObject only needs to compare identity.
     */
    private inner class MyPagerAdapter(val views: List<View>) : PagerAdapter() {
        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view === any
        }

        override fun getCount(): Int {
            return views.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(views.get(position))
            return views.get(position)
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(views.get(position))
        }
    }

    /**
     * Fills one page's grid. It always reports 21 cells: the page's emojis, then blank cells, then
     * the delete key at position 20.
     */
    private inner class EmotionAdapter(private val context: Context,
                                       private val emotionList: MutableList<Emotion>) : BaseAdapter() {
        private val itemParams: AbsListView.LayoutParams

        init {
            // A single square LayoutParams of emotionSize is shared by every cell this adapter
            // creates.
            itemParams = AbsListView.LayoutParams(emotionSize, emotionSize)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var imageView: ImageView
            var view: View
            // A recycled cell stores itself in its tag as the ImageView, so the cast gets back the
            // same view.
            if (convertView != null) {
                view = convertView
                imageView = convertView.tag as ImageView
            } else {
                imageView = ImageView(context)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageView.layoutParams = itemParams
                view = imageView
                view.tag = imageView
            }
            if (position < emotionList.size) {
                imageView.setImageResource(emotionList.get(position).resId)
            } else if (position == 20) {
                // the cell after the 20 emotions of a page is the delete key
                imageView.setImageResource(R.drawable.selector_emotion_delete)
            } else {
                // Clears the image so that a recycled cell doesn't keep showing an emoji in a
                // blank slot.
                imageView.setImageDrawable(null)
            }
            return view
        }

        override fun getItem(position: Int): Any {
            return emotionList.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            // Stays at 21 even on a short last page, so the delete key is always at position 20.
            return 21
        }
    }

    /**
     * Receives grid taps: onEmotionAdd gets the tapped entry, and onEmotionDelete fires for the
     * cell at position 20.
     */
    interface EmotionChangeListener {

        fun onEmotionDelete()

        fun onEmotionAdd(emotion: Emotion)
    }
}
