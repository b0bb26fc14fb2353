/*
 * Runs the video editor's beauty panel: a horizontal filter gallery, four face-retouch level
 * pickers chosen by radio tabs, and swipes over the preview that slide between neighbouring
 * filters. Every choice is written into the shared VideoEditData (levels, filter, filterType,
 * renderGroup), which is where the rendering reads it. A beauty level change adds, adjusts or
 * removes one render in renderGroup. A filter choice goes through a single SwitchRender that holds
 * the current filter's render and a neighbour's. Touches reach the swipe logic only through
 * handleTouchEvent: GestureListener fixes the direction and offset, and ACTION_UP animates the
 * offset to finish or undo the switch.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.animation.ValueAnimator
import android.support.v7.widget.LinearLayoutManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.FilterRepository
import com.weibo.xvideo.camera.manager.render.FiltersFactory
import com.weibo.xvideo.camera.manager.render.renders.SwitchRender
import com.weibo.xvideo.camera.module.common.adapter.FilterAdapter
import com.weibo.xvideo.camera.module.edit.segment.protocol.DraftLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.PublishLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TopBarLayoutProtocol

/**
 * Reads and writes mData in place, so the levels, filter and filterType it leaves behind are what
 * other segments of the editor see.
 */
class VideoBeautySegment(activity: BaseActivity, data: VideoEditData) : BaseSegment<VideoEditData>(activity, data) {
    private val beautyButton: TextView
    private val filterMask: View
    private val beautyPanel: View
    private val beautyLevelGroup: RadioGroup
    private val currentFilterName: TextView
    private val filterGallery: RecyclerViewEx
    private val beautyToolGroup: RadioGroup
    private val nameFadeAnimation: AlphaAnimation
    private val filterAdapter: FilterAdapter
    private val gestureDetector: GestureDetector
    /**
     * Swipe position in pixels, kept between 0 and the screen width by the animations; divided by
     * the screen width, it is the fraction handed to switchRender.adjust.
     */
    private var scrollOffset: Float
    // -1: not decided yet, 0: switching to the next filter, 1: switching to the previous filter
    private var swipeDirection: Int
    /**
     * X of the last ACTION_DOWN; the first scroll compares against it to choose a direction.
     */
    private var touchDownX: Float = 0f
    /**
     * Set by a horizontal-dominant fling; on ACTION_UP it makes the direction, not the offset,
     * decide the outcome.
     */
    private var flingDetected: Boolean = false
    /**
     * Position in filters of the current filter, kept in step with the adapter's selected
     * position.
     */
    private var filterIndex: Int = 0

    /**
     * These three layouts are hidden while the beauty panel is open and shown again when it
     * closes.
     */
    private var draftLayout: DraftLayoutProtocol? = null
    private var publishLayout: PublishLayoutProtocol? = null
    private var topBarLayout: TopBarLayoutProtocol? = null

    /**
     * Created on the first selectFilter call. Until then it is null, so swipes move scrollOffset
     * but adjust no render.
     */
    private var switchRender: SwitchRender? = null
    /**
     * Mirrors filterAdapter.filters index for index, so a gallery position and a filters index are
     * interchangeable.
     */
    private var filters: List<Filter?> = emptyList()

    fun setDraftLayout(draftLayoutProtocol: DraftLayoutProtocol) {
        draftLayout = draftLayoutProtocol
    }

    fun setPublishLayout(publishLayoutProtocol: PublishLayoutProtocol) {
        publishLayout = publishLayoutProtocol
    }

    fun setTopBarLayout(protocol: TopBarLayoutProtocol) {
        topBarLayout = protocol
    }
    // 10000: filter list, 10001: white, 10002: buffing, 10003: face shape, 10004: eye
    private var beautyMode = 10000

    init {
        nameFadeAnimation = AlphaAnimation(0.9f, 1.0f)
        scrollOffset = 0f
        swipeDirection = -1
        beautyButton = mActivity.findViewById(R.id.beauty_btn)
        beautyButton.setOnClickListener { showBeautyPanel() }
        filterMask = mActivity.findViewById(R.id.filter_mask)
        filterMask.setOnClickListener { hideBeautyPanel() }
        beautyPanel = mActivity.findViewById(R.id.posted_beauty_tool)
        // Consumes every touch on the panel so it does not fall through to the views beneath.
        beautyPanel.setOnTouchListener { _, _ -> true }
        beautyLevelGroup = mActivity.findViewById(R.id.beauty_level_group)
        currentFilterName = mActivity.findViewById(R.id.current_filter_name)
        // Returns false so the name overlay never swallows touches meant for the preview.
        currentFilterName.setOnTouchListener { _, _ -> false }
        filterGallery = mActivity.findViewById(R.id.filter_gallery)
        val mLayoutManager = LinearLayoutManager(mActivity)
        mLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        filterGallery.layoutManager = mLayoutManager
        filterGallery.isFocusable = false
        // Gallery items are 3/16 of the screen wide, e.g. 1080 px gives 202.5 px per filter.
        filterAdapter = FilterAdapter(ScreenUtil.getScreenWidth() * 3 / 16f)
        filterGallery.adapter = filterAdapter
        filterGallery.setOnItemClickListener { _, position, _ -> selectFilter(position, true) }
        // Writes the picked level into whichever of the four levels the current tab edits. In the
        // filter tab (10000) nothing is applied. Calls from checkBeautyLevel re-enter here with
        // the stored level, and applyLevels then finds nothing changed, so there is no loop.
        beautyLevelGroup.setOnCheckedChangeListener { group, checkedId ->
            val radioButton = group.findViewById<RadioButton>(checkedId)
            if (radioButton.isChecked) {
                var level = 0
                when (checkedId) {
                    R.id.level_0 -> level = 0

                    R.id.level_1 -> level = 1

                    R.id.level_2 -> level = 2

                    R.id.level_3 -> level = 3

                    R.id.level_4 -> level = 4

                    R.id.level_5 -> level = 5
                }
                when (beautyMode) {
                    10001 -> applyLevels(level,
                            mData.buffingLevel,
                            mData.faceShapeLevel,
                            mData.eyeLevel)

                    10002 -> applyLevels(mData.whiteLevel,
                            level,
                            mData.faceShapeLevel,
                            mData.eyeLevel)

                    10003 -> applyLevels(mData.whiteLevel,
                            mData.buffingLevel,
                            level,
                            mData.eyeLevel)

                    10004 -> applyLevels(mData.whiteLevel,
                            mData.buffingLevel,
                            mData.faceShapeLevel,
                            level)
                }
            }
        }
        beautyToolGroup = mActivity.findViewById(R.id.beauty_tool)
        // Switching tabs swaps the gallery for the level picker and re-checks the level stored for
        // the new tab.
        beautyToolGroup.setOnCheckedChangeListener { group, checkedId ->
            val radioButton = group.findViewById<RadioButton>(checkedId)
            if (radioButton.isChecked) {
                when (checkedId) {
                    R.id.filter_btn -> beautyMode = 10000

                    R.id.white_btn -> beautyMode = 10001

                    R.id.buffing_btn -> beautyMode = 10002

                    R.id.shape_face_btn -> beautyMode = 10003

                    R.id.eye_btn -> beautyMode = 10004
                }
            }
            if (beautyMode == 10000) {
                beautyLevelGroup.visibility = View.GONE
                filterGallery.visibility = View.VISIBLE
            } else {
                beautyLevelGroup.visibility = View.VISIBLE
                filterGallery.visibility = View.GONE
                checkBeautyLevel()
            }
        }

        gestureDetector = GestureDetector(mActivity, GestureListener())
        // Fills filters from whatever the adapter already holds, so gestures work before the
        // repository answers.
        takeFilters()
        // the server's filters join the gallery once loaded, the saved filter picked again
        FilterRepository.loadFilters {
            filterAdapter.refresh()
            takeFilters()
            selectSavedFilter()
        }
    }

    /** The gallery's entries (FilterManager's MediaClips) under the Filter names: id, colour, render. */
    private fun takeFilters() {
        filters = filterAdapter.filters.map { clip ->
            clip?.let { Filter().apply { name = it.name; path = it.path; type = it.id; index = it.color; render = it.renderer } }
        }
    }

    /**
     * Rebuilds the four beauty renders from mData's stored levels, then syncs the level picker and
     * re-selects the filter whose type equals mData.filterType. A level of 0 removes that render
     * instead.
     */
    fun initFilters() {
        applyWhiteFilter()
        applyEyeFilter()
        applyBuffingFilter()
        applyFaceShapeFilter()
        checkBeautyLevel()
        selectSavedFilter()
    }

    /**
     * Counts the entries before the first one whose type matches filterType, and that count is the
     * match's position. Example: types [a, b, c] with filterType c selects position 2. With no
     * match the count equals filters.size, and selectFilter rejects it, so nothing is selected.
     */
    private fun selectSavedFilter() {
        val filterCount = ArrayList<Filter>()
        for (filter in filters) {
            if (filter!!.type == mData.filterType) {
                break
            }
            filterCount.add(filter)
        }
        selectFilter(filterCount.size, false)
    }

    /**
     * Only a user tap (showNameAnimation true) updates filterType and flashes the name. Restoring
     * a saved filter passes false, because filterType already holds that value.
     */
    private fun selectFilter(position: Int, showNameAnimation: Boolean) {
        if (position < 0 || position > filters.size - 1) return

        val filter = filters[position]
        filterIndex = position
        mData.filter = filter
        val firstNewFilter = mData.filter
        if (firstNewFilter != null && showNameAnimation) {
            mData.filterType = firstNewFilter.type
            showFilterNameAnimation(firstNewFilter.name!!)
        }

        val firstRender = filter!!.render

        // The second render is the next filter, wrapping to the start: with 5 filters, position 4
        // pairs with filters[0]. This puts the next filter in place for a leftward swipe.
        val index = position + 1
        val secondFilter =
            filters[if (index > filters.size - 1) 0 else index]
        val secondRender = secondFilter!!.render

        // The first call inserts the SwitchRender at the front of renderGroup. Later calls only
        // swap its renders and attach whatever setRenders returns.
        if (switchRender == null) {
            switchRender = SwitchRender()
            switchRender!!.setRenders(firstRender, secondRender)
            mData.renderGroup.insertRender(0, switchRender)
        } else {
            val renders = switchRender!!.setRenders(firstRender, secondRender)
            if (renders != null) {
                for (render in renders) {
                    mData.renderGroup.attachRender(render)
                }
            }
        }
        filterAdapter.saveHideFilterNewTag(filterAdapter.filters[filterIndex])
        filterAdapter.setSelectPosition(position)
    }

    /**
     * Compares each argument with the stored level and touches only the render whose level
     * changed. Passing the stored values unchanged is therefore a no-op.
     */
    private fun applyLevels(white: Int, buffing: Int, shapeFace: Int, eye: Int) {
        if (mData.whiteLevel != white) {
            mData.whiteLevel = white
            applyWhiteFilter()
            checkBeautyLevel()
        }
        if (mData.buffingLevel != buffing) {
            mData.buffingLevel = buffing
            applyBuffingFilter()
            checkBeautyLevel()
        }
        if (mData.faceShapeLevel != shapeFace) {
            mData.faceShapeLevel = shapeFace
            applyFaceShapeFilter()
            checkBeautyLevel()
        }
        if (mData.eyeLevel != eye) {
            mData.eyeLevel = eye
            applyEyeFilter()
            checkBeautyLevel()
        }
    }

    /**
     * Level 0 removes the render and drops the filter, so a later non-zero level creates a fresh
     * one. Any other level adds the render and sets its strength from whiteLevels[level].
     */
    private fun applyWhiteFilter() {
        if (mData.whiteLevel != 0) {
            if (mData.whiteFilter == null) {
                mData.whiteFilter = FiltersFactory.createFaceBeautyFilter(1)
            }
            val filter = mData.whiteFilter
            if (filter != null) {
                mData.renderGroup.addRender(filter.render)
                val render = filter.render as IAdjustable
                // whiteLevel indexes a six-entry table, so only levels 0 to 5 are valid.
                render.adjust(whiteLevels[mData.whiteLevel])
            }
        } else {
            val filter = mData.whiteFilter
            if (filter != null) {
                mData.renderGroup.removeRender(filter.render)
            }
            mData.whiteFilter = null
        }
    }

    /**
     * Same add, adjust or remove pattern as applyWhiteFilter, with buffingLevels as the strength
     * table.
     */
    private fun applyBuffingFilter() {
        if (mData.buffingLevel != 0) {
            if (mData.buffingFilter == null) {
                mData.buffingFilter = FiltersFactory.createFaceBeautyFilter(0)
            }
            val filter = mData.buffingFilter
            if (filter != null) {
                mData.renderGroup.addRender(filter.render)
                val render = filter.render as IAdjustable
                render.adjust(buffingLevels[mData.buffingLevel])
            }
        } else {
            val filter = mData.buffingFilter
            if (filter != null) {
                mData.renderGroup.removeRender(filter.render)
            }
            mData.buffingFilter = null
        }
    }

    /**
     * Same pattern for the eye render, using eyeLevels.
     */
    private fun applyEyeFilter() {
        if (mData.eyeLevel != 0) {
            if (mData.eyeFilter == null) {
                mData.eyeFilter = FiltersFactory.createFaceBeautyFilter(2)
            }
            val filter = mData.eyeFilter
            if (filter != null) {
                mData.renderGroup.addRender(filter.render)
                val render = filter.render as IAdjustable
                render.adjust(eyeLevels[mData.eyeLevel])
            }
        } else {
            val filter = mData.eyeFilter
            if (filter != null) {
                mData.renderGroup.removeRender(filter.render)
            }
            mData.eyeFilter = null
        }
    }

    /**
     * Same pattern for the face shape render, using faceShapeLevels.
     */
    private fun applyFaceShapeFilter() {
        if (mData.faceShapeLevel != 0) {
            if (mData.faceShapeFilter == null) {
                mData.faceShapeFilter = FiltersFactory.createFaceBeautyFilter(3)
            }
            val filter = mData.faceShapeFilter
            if (filter != null) {
                mData.renderGroup.addRender(filter.render)
                val render = filter.render as IAdjustable
                render.adjust(faceShapeLevels[mData.faceShapeLevel])
            }
        } else {
            val filter = mData.faceShapeFilter
            if (filter != null) {
                mData.renderGroup.removeRender(filter.render)
            }
            mData.faceShapeFilter = null
        }
    }

    /**
     * Shows the name while a 1250 ms alpha animation from 0.9 to 1.0 runs, then hides it on end.
     * Cancelling first restarts the flash when filters change quickly.
     */
    private fun showFilterNameAnimation(name: String?) {
        nameFadeAnimation.cancel()
        nameFadeAnimation.duration = 1250
        nameFadeAnimation.fillAfter = false
        nameFadeAnimation.repeatMode = Animation.REVERSE
        nameFadeAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                currentFilterName.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                currentFilterName.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        currentFilterName.text = name
        currentFilterName.startAnimation(nameFadeAnimation)
    }

    /**
     * Opening the panel shows the mask. A tap on the mask closes the panel through
     * hideBeautyPanel.
     */
    private fun showBeautyPanel() {
        if (isBeautyPanelVisible()) return
        filterMask.visibility = View.VISIBLE
        setBeautyPanelVisible(true)
        publishLayout?.hide()
        draftLayout?.hide()
        topBarLayout?.hide()
    }

    /**
     * Returns whether the panel was open, so a caller can tell if the call consumed the action.
     */
    private fun hideBeautyPanel(): Boolean {
        if (isBeautyPanelVisible()) {
            filterMask.visibility = View.GONE
            setBeautyPanelVisible(false)
            publishLayout?.show()
            draftLayout?.show()
            topBarLayout?.show()
            return true
        }
        return false
    }

    private fun isBeautyPanelVisible(): Boolean {
        return beautyPanel.visibility == View.VISIBLE
    }

    /**
     * Checks the radio button matching the stored level of the active tab. In the filter tab the
     * level stays 0, so level_0 is checked.
     */
    private fun checkBeautyLevel() {
        var level = 0
        when (beautyMode) {
            10001 -> level = mData.whiteLevel

            10002 -> level = mData.buffingLevel

            10003 -> level = mData.faceShapeLevel

            10004 -> level = mData.eyeLevel
        }

        when (level) {
            0 -> beautyLevelGroup.check(R.id.level_0)

            1 -> beautyLevelGroup.check(R.id.level_1)

            2 -> beautyLevelGroup.check(R.id.level_2)

            3 -> beautyLevelGroup.check(R.id.level_3)

            4 -> beautyLevelGroup.check(R.id.level_4)

            5 -> beautyLevelGroup.check(R.id.level_5)
        }
    }

    /**
     * Opening always lands on the filter tab, with the gallery scrolled to the current filter, or
     * to the first one if none is set.
     */
    private fun setBeautyPanelVisible(visible: Boolean) {
        if (visible) {
            beautyPanel.visibility = View.VISIBLE
            filterGallery.visibility = View.VISIBLE
            beautyLevelGroup.visibility = View.GONE

            val filter = mData.filter
            if (filter != null) {
                filterGallery.scrollToPosition(filters.indexOf(filter))
            } else {
                filterGallery.scrollToPosition(0)
            }

            beautyToolGroup.check(R.id.filter_btn)
        } else {
            beautyPanel.visibility = View.GONE
        }
    }

    /**
     * Animates scrollOffset up to the screen width over 250 ms. With swipeDirection 1 (previous
     * filter), reaching the full width makes the previous filter current, wrapping from index 0 to
     * the last. With direction 0 it restores the starting offset of a leftward swipe, so the
     * current filter stays.
     */
    private fun animateFilterSwitchForward() {
        val animator = ValueAnimator.ofInt(scrollOffset.toInt(), ScreenUtil.getScreenWidth())
        animator.addUpdateListener { valueAnimator ->
            val width = valueAnimator.animatedValue as Int

            switchRender?.adjust(width * 1f / ScreenUtil.getScreenWidth())

            // The animator's last value equals its end value, so this branch runs once, at the end
            // of the animation.
            if (width == ScreenUtil.getScreenWidth() && swipeDirection == 1) {
                filterIndex--
                if (filterIndex < 0) {
                    filterIndex = filters.size - 1
                }

                mData.filter = filters[filterIndex]
                mData.filterType = mData.filter!!.type
                showFilterNameAnimation(mData.filter!!.name)
                filterAdapter.saveHideFilterNewTag(filterAdapter.filters[filterIndex])
                filterAdapter.setSelectPosition(filterIndex)
            }
            scrollOffset = width.toFloat()
        }
        animator.duration = 250
        animator.start()
    }

    /**
     * Animates scrollOffset down to 0 over 250 ms. With swipeDirection 0 (next filter), reaching 0
     * makes the next filter current, wrapping past the last to index 0. With direction 1 it
     * returns to a rightward swipe's start, keeping the current filter.
     */
    private fun animateFilterSwitchBack() {
        val animator = ValueAnimator.ofInt(scrollOffset.toInt(), 0)
        animator.addUpdateListener { valueAnimator ->
            val width = valueAnimator.animatedValue as Int

            switchRender?.adjust(width * 1f / ScreenUtil.getScreenWidth())

            if (width == 0 && swipeDirection == 0) {
                filterIndex++
                if (filterIndex >= filters.size) {
                    filterIndex = 0
                }
                mData.filter = filters[filterIndex]
                mData.filterType = mData.filter!!.type

                filterAdapter.saveHideFilterNewTag(filterAdapter.filters[filterIndex])
                showFilterNameAnimation(mData.filter!!.name)
                filterAdapter.setSelectPosition(filterIndex)
            }
            scrollOffset = width.toFloat()
        }
        animator.duration = 250
        animator.start()
    }

    /**
     * The host must forward the preview's touch events here. Only unhandled events are examined,
     * and GestureListener's overrides return their super results, so ACTION_UP is examined here.
     */
    fun handleTouchEvent(event: MotionEvent) {
        if (!gestureDetector.onTouchEvent(event)) {
            if (event.action == MotionEvent.ACTION_UP) {
                // After a fling, direction 1 finishes a switch to the previous filter. Any other
                // direction, including an undecided -1, runs the back animation.
                if (flingDetected) {
                    if (swipeDirection == 1) {
                        animateFilterSwitchForward()
                    } else {
                        animateFilterSwitchBack()
                    }
                } else {
                    if (swipeDirection != -1) {
                        // Without a fling, the half-screen mark decides. Example with a 1080 px
                        // screen: a leftward drag of 300 px moves the offset from 1080 to 780.
                        // Since 780 > 540, the forward animation runs back to 1080 and the current
                        // filter stays.
                        if (scrollOffset > ScreenUtil.getScreenWidth() / 2) {
                            animateFilterSwitchForward()
                        } else {
                            animateFilterSwitchBack()
                        }
                    }
                }
            }
        }
    }

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Each gesture starts undecided.
            swipeDirection = -1
            touchDownX = e.x
            flingDetected = false
            return super.onDown(e)
        }

        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // The direction is fixed only once per gesture, from the sign of the first scroll's
            // displacement since ACTION_DOWN. Moving left aims at the next filter, moving right at
            // the previous one.
            if (swipeDirection == -1) {
                val foreRender: FilterRender
                val backRender: FilterRender

                if (e2.x - touchDownX < 0) {
                    swipeDirection = 0
                    val index = filterIndex + 1
                    val nextFilterIndex =
                        if (index > filters.size - 1) 0 else index
                    foreRender = getFilterRenderAt(filterIndex)
                    backRender = getFilterRenderAt(nextFilterIndex)
                    // A leftward swipe starts at the full width and shrinks toward 0, with the
                    // current render in front and the next behind.
                    scrollOffset = ScreenUtil.getScreenWidth().toFloat()
                } else {
                    swipeDirection = 1
                    val index = filterIndex - 1
                    val prevFilterIndex = if (index < 0) filters.size - 1 else index
                    foreRender = getFilterRenderAt(prevFilterIndex)
                    backRender = getFilterRenderAt(filterIndex)
                    // A rightward swipe starts at 0 and grows toward the width, with the previous
                    // render in front and the current behind.
                    scrollOffset = 0f
                }
                val renders = switchRender?.setRenders(foreRender, backRender)
                if (renders != null) {
                    for (render in renders) {
                        mData.renderGroup.attachRender(render)
                    }
                }
            }
            // distanceX is the previous x minus the current x, so moving the finger right by 100
            // px raises the offset by 100.
            scrollOffset -= distanceX
            switchRender?.apply {
                adjust(scrollOffset.toInt() * 1f / ScreenUtil.getScreenWidth())
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // Only flings faster horizontally than vertically count. Speeds above 2000 px/s
            // override the direction in favour of the fling; slower flings keep the direction
            // chosen by scrolling.
            if (Math.abs(velocityY) < Math.abs(velocityX)) {
                flingDetected = true
                if (velocityX > 2000) {
                    swipeDirection = 1
                } else if (velocityX < -2000) {
                    swipeDirection = 0
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }

    /**
     * Both the entry and its render must be non-null here.
     */
    private fun getFilterRenderAt(index: Int): FilterRender {
        return filters[index]!!.render!!
    }

    companion object {
        /**
         * Each table has six entries, one per level radio button, indexed by level 0 to 5. Level 0
         * never reaches adjust, because that level removes the render.
         */
        private val whiteLevels = floatArrayOf(0f, 0.4f, 0.65f, 0.8f, 0.9f, 1f)
        private val buffingLevels = floatArrayOf(0f, 0.3f, 0.5f, 0.7f, 0.9f, 1f)
        private val faceShapeLevels = floatArrayOf(0.5f, 0.52f, 0.53f, 0.54f, 0.55f, 0.56f)
        private val eyeLevels = floatArrayOf(0.5f, 0.55f, 0.6f, 0.63f, 0.65f, 0.7f)
    }
}
