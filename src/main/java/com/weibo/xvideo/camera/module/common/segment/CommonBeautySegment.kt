/*
 * Drives the camera's beauty panel: a horizontal gallery of colour filters, plus tabs whose
 * non-filter choices show a six-step level group for whitening, buffing, face shape and eyes. A
 * filter changes either by a gallery tap through selectFilter and applyFilter, or by a horizontal
 * swipe. For a swipe, handleTouch feeds GestureListener, which picks a render pair for a
 * SwitchRender, and the slide methods animate its split and commit the new index. Levels pass
 * through applyBeautyLevels, which creates, adjusts or removes one face beauty render per feature
 * in the RenderPipeline held in mData. The filter id and each level are saved under pageKey and
 * restored in onCreate.
 */
package com.weibo.xvideo.camera.module.common.segment

import android.animation.ValueAnimator
import android.support.v7.widget.LinearLayoutManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.lib.glcore.FBORender
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.model.MediaClip
import com.weibo.xvideo.camera.manager.render.FilterRepository
import com.weibo.xvideo.camera.manager.render.FiltersFactory
import com.weibo.xvideo.camera.manager.render.renders.SwitchRender
import com.weibo.xvideo.camera.module.common.adapter.FilterAdapter
import com.weibo.xvideo.camera.module.common.protocol.bridge.BeautyBridge
import com.weibo.xvideo.camera.module.common.protocol.layout.BeautyLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.MusicLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.PropLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.RecordLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.SpeedLayoutProtocol
import kotlin.math.abs

/**
 * mData carries the pipeline, the chosen filter, the four levels and their renders, so the apply
 * methods and setRenderPipeline read and write the same state.
 */
class CommonBeautySegment(private val pageKey: String, activity: BaseActivity,
                          data: CommonBeautyData) :
    BaseSegment<CommonBeautyData>(activity, data), BeautyBridge, BeautyLayoutProtocol {

    /**
     * Every view is looked up in the constructor, so the activity's layout with these ids must be
     * set before the segment is built; a cast throws if an id is missing or holds another view
     * type.
     */
    private val beautyButton: TextView = mActivity.findViewById(R.id.beauty) as TextView
    private val filterMask: View = mActivity.findViewById(R.id.filter_mask)
    private val postedBeautyTool: View = mActivity.findViewById(R.id.posted_beauty_tool)
    private val levelGroup: RadioGroup = mActivity.findViewById(R.id.beauty_level_group) as RadioGroup
    private val currentFilterName: TextView = mActivity.findViewById(R.id.current_filter_name) as TextView
    private val filterGallery: RecyclerViewEx = mActivity.findViewById(R.id.filter_gallery) as RecyclerViewEx
    private val beautyToolGroup: RadioGroup = mActivity.findViewById(R.id.beauty_tool) as RadioGroup
    private var recordLayout: RecordLayoutProtocol? = null
    private var propLayout: PropLayoutProtocol? = null
    private var speedLayout: SpeedLayoutProtocol? = null
    private var musicLayout: MusicLayoutProtocol? = null
    /**
     * Created by the first applyFilter; the gesture and slide code only act through it once it
     * exists.
     */
    private var switchRender: SwitchRender? = null
    /**
     * Set in initViews, which the init block runs before any gesture or restore can read it.
     */
    private lateinit var filterAdapter: FilterAdapter
    /**
     * One animation is reused for every name display; showFilterName cancels and restarts it, so a
     * quick second change replaces the first.
     */
    private val filterNameAnimation = AlphaAnimation(0.9f, 1.0f)
    private lateinit var inAnimation: Animation
    private lateinit var outAnimation: Animation
    private lateinit var gesture: GestureDetector
    /**
     * Index in filterAdapter.filters of the filter on screen; applyFilter sets it, and the slide
     * animations move it by one with wrap-around.
     */
    private var filterIndex: Int = 0
    /**
     * Position in pixels of the split between the two renders of switchRender, from 0 to the
     * screen width; divided by the width it is the ratio passed to adjust, where 1 shows the first
     * render of the pair and 0 the second.
     */
    private var offsetX: Float = 0f
    private var downX: Float = 0f
    /**
     * Set by a horizontal fling; handleTouch then finishes the slide by swipeDirection alone
     * instead of by distance.
     */
    private var flinged: Boolean = false
    // 10000 filter, 10001 whiten, 10002 buffing, 10003 face shape, 10004 eye
    private var beautyMode: Int = 0
    // -1 none, 0 towards the next filter, 1 towards the previous filter
    private var swipeDirection: Int = 0

    /**
     * Runs after the field initializers, so every view is already found when initViews wires it.
     */
    init {
        beautyMode = 10000
        initViews()
        swipeDirection = -1
    }

    /**
     * Turns a one-finger drag into a live preview: the first scroll of a gesture fixes the
     * direction and the render pair, and later scrolls only move offsetX.
     */
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(e: MotionEvent): Boolean {
            // Each new touch clears the direction, so the next scroll chooses a fresh render pair.
            swipeDirection = -1
            downX = e.x
            flinged = false
            return super.onDown(e)
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            var prevRender: FilterRender
            var nextRender: FilterRender
            var prevIndex: Int
            var nextIndex: Int
            if (swipeDirection == -1) {
                // A finger left of its down point means a move toward the next filter. Example
                // with five filters and filterIndex 4: nextIndex wraps to 0, the pair is (4, 0),
                // and offsetX starts at the screen width so the current filter fills the view.
                if (e2.x - downX < 0) {
                    swipeDirection = 0
                    nextIndex = filterIndex + 1
                    if (nextIndex > filterAdapter.filters.size - 1) {
                        nextIndex = 0
                    }
                    prevIndex = filterIndex
                    prevRender = getFilterRenderAt(prevIndex)
                    nextRender = getFilterRenderAt(nextIndex)
                    offsetX = ScreenUtil.getScreenWidth().toFloat()
                } else {
                    // A rightward move pairs the previous filter with the current one and starts
                    // at 0, the ratio at which the second, current render shows; filterIndex 0
                    // wraps prevIndex to the last filter.
                    swipeDirection = 1
                    prevIndex = filterIndex - 1
                    if (prevIndex < 0) {
                        prevIndex = filterAdapter.filters.size - 1
                    }
                    nextIndex = filterIndex
                    prevRender = getFilterRenderAt(prevIndex)
                    nextRender = getFilterRenderAt(nextIndex)
                    offsetX = 0f
                }
                if (switchRender != null) {
                    // Swapping the pair returns the FBO renders it replaced, and each of them is
                    // reinitialized.
                    val oldFbos = switchRender!!.setRenders(prevRender, nextRender)
                    oldFbos?.forEach {
                        it.reInitialize()
                    }
                }
            }

            // distanceX is the previous x minus the new x, so a leftward move lowers offsetX.
            // Example on a 1080 px screen: a 270 px drag left from 1080 gives 810 and a ratio of
            // 0.75.
            offsetX -= distanceX
            switchRender?.adjust(offsetX.toInt() * 1.0f / ScreenUtil.getScreenWidth())
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A mostly vertical fling leaves all swipe state as it is.
            if (abs(velocityY) >= abs(velocityX)) {
                return super.onFling(e1, e2, velocityX, velocityY)
            } else {
                flinged = true
                // A fast fling, over 2000 px/s, against the direction taken from the first scroll
                // settles as a drag, as the render pair stays; a slower one still sets flinged but
                // keeps swipeDirection.
                if (velocityX > 2000) {
                    if (swipeDirection == 0) flinged = false else swipeDirection = 1
                } else if (velocityX < -2000) {
                    if (swipeDirection == 1) flinged = false else swipeDirection = 0
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY)
        }

    }

    /**
     * Both the list entry and its renderer must be non-null; a null throws here.
     */
    private fun getFilterRenderAt(index: Int): FilterRender {
        return filterAdapter.filters[index]!!.renderer!!
    }

    private fun initViews() {
        beautyButton.setOnClickListener { showFilterPanel() }
        filterMask.setOnClickListener { hideFilterPanel() }
        // Consuming every touch on the open panel keeps those touches from the views beneath it,
        // while the name label passes its touches through.
        postedBeautyTool.setOnTouchListener { _, _ -> true }
        currentFilterName.setOnTouchListener { _, _ -> false }

        val layoutManager = LinearLayoutManager(mActivity)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        filterGallery.layoutManager = layoutManager
        filterGallery.isFocusable = false
        // The adapter gets three sixteenths of the screen width, 202.5 on a 1080 px screen.
        filterAdapter = FilterAdapter(ScreenUtil.getScreenWidth() * 3 / 16f)
        filterGallery.adapter = filterAdapter
        filterGallery.setOnItemClickListener { _, position, _ -> selectFilter(position, true) }

        // Only the newly checked button acts. Its id becomes a level from 0 to 5 and replaces just
        // the level of the open tab, with the other three passed as stored; in the filter tab,
        // mode 10000, nothing is applied.
        levelGroup.setOnCheckedChangeListener { radioGroup, i ->
            val radioButton = radioGroup.findViewById<RadioButton>(i)
            if (radioButton.isChecked) {
                var level = 0
                when (i) {
                    R.id.level_0 -> {
                        level = 0
                    }
                    R.id.level_1 -> {
                        level = 1
                    }
                    R.id.level_2 -> {
                        level = 2
                    }
                    R.id.level_3 -> {
                        level = 3
                    }
                    R.id.level_4 -> {
                        level = 4
                    }
                    R.id.level_5 -> {
                        level = 5
                    }
                }
                when (beautyMode) {
                    10001 -> applyBeautyLevels(level, mData.buffingLevel, mData.faceLevel, mData.eyeLevel)
                    10002 -> applyBeautyLevels(mData.whiteLevel, level, mData.faceLevel, mData.eyeLevel)
                    10003 -> applyBeautyLevels(mData.whiteLevel, mData.buffingLevel, level, mData.eyeLevel)
                    10004 -> applyBeautyLevels(mData.whiteLevel, mData.buffingLevel, mData.faceLevel, level)
                }
            }
        }

        // Besides setting beautyMode, every change swaps the gallery for the level group and
        // checks the button that matches the stored level of the new tab.
        beautyToolGroup.setOnCheckedChangeListener { radioGroup, i ->
            val radioButton = radioGroup.findViewById<RadioButton>(i)
            if (radioButton.isChecked) {
                when (i) {
                    R.id.filter_btn -> {
                        beautyMode = 10000
                    }
                    R.id.white_btn -> {
                        beautyMode = 10001
                    }
                    R.id.buffing_btn -> {
                        beautyMode = 10002
                    }
                    R.id.eye_btn -> {
                        beautyMode = 10004
                    }
                    R.id.shape_face_btn -> {
                        beautyMode = 10003
                    }
                }
            }
            if (beautyMode == 10000) {
                levelGroup.visibility = View.GONE
                filterGallery.visibility = View.VISIBLE
            } else {
                levelGroup.visibility = View.VISIBLE
                filterGallery.visibility = View.GONE
                checkLevelButton()
            }
        }

        inAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_in)
        outAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_out)
        // When the panel finishes sliding out, it is hidden and the record, prop and speed
        // controls come back.
        outAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                postedBeautyTool.visibility = View.GONE
                recordLayout?.showRecordBtn()
                propLayout?.showPropBtn()
                speedLayout?.showSpeedTab()
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })

        // The detector only sees the events that handleTouch passes on.
        gesture = GestureDetector(mActivity, GestureListener())
        // Filter data is loaded here, before onCreate restores the saved filter position from the
        // adapter's list; the server's filters join the gallery once loaded, the saved filter
        // picked again.
        FilterRepository.loadFilters {
            filterAdapter.refresh()
            restoreFilterPosition()
        }
    }

    private fun restoreLevels() {
        // Defaults when nothing is saved: white 0, buffing 3, face 2, eye 3. Only levels that
        // differ from mData's current values are applied and saved again.
        val whiteLevel = PreferenceUtil.getInt(pageKey + "_white_level", 0)
        val buffingLevel = PreferenceUtil.getInt(pageKey + "_buffing_level", 3)
        val faceLevel = PreferenceUtil.getInt(pageKey + "_face_level", 2)
        val eyeLevel = PreferenceUtil.getInt(pageKey + "_eye_level", 3)
        applyBeautyLevels(whiteLevel, buffingLevel, faceLevel, eyeLevel)
    }

    private fun restoreFilterPosition() {
        // The index is the count of filters before the first one whose id matches the saved id,
        // default 0. Example: ids [5, 9, 12] with saved 9 give index 1. A saved id absent from the
        // list gives the list size, which selectFilter rejects, so no filter is applied. Every
        // entry must be non-null.
        val defaultFilterId = PreferenceUtil.getInt(pageKey + "_filter_id", 0)
        val tmpList = ArrayList<MediaClip?>()
        for (filter in filterAdapter.filters) {
            if (filter!!.id == defaultFilterId) {
                break
            }
            tmpList.add(filter)
        }
        val defaultFilterIndex = tmpList.size
        selectFilter(defaultFilterIndex, false)
        filterGallery.scrollToPosition(defaultFilterIndex)
    }

    override fun onCreate() {
        super.onCreate()
        // Levels go first, then the filter, which creates switchRender on first use; each render
        // enters mData.pipeline only if a pipeline is already set.
        restoreLevels()
        restoreFilterPosition()
    }

    private fun selectFilter(index: Int, showName: Boolean) {
        // Out-of-range indexes are ignored; with an empty list, size - 1 is -1, so every index is
        // ignored.
        if (index < 0 || index > filterAdapter.filters.size - 1) {
            return
        }
        applyFilter(filterAdapter.filters[index], showName, index)
    }

    private fun applyFilter(filter: MediaClip?, showName: Boolean, index: Int) {
        // Only a non-null filter has its name shown, when asked, and its id saved under pageKey.
        this.filterIndex = index
        mData.filter = filter
        val currentFilter = mData.filter
        if (currentFilter != null) {
            if (showName) {
                showFilterName(currentFilter.name!!)
            }
            PreferenceUtil.putInt(pageKey + "_filter_id", currentFilter.id)
        }

        // The switch render pairs the chosen filter with the following one, wrapping from the last
        // filter to index 0, ready for a leftward swipe.
        val prevRender = filterAdapter.filters[index]!!.renderer

        var nextIndex = index + 1
        if (nextIndex > filterAdapter.filters.size - 1) {
            nextIndex = 0
        }
        val nextRender = filterAdapter.filters[nextIndex]!!.renderer
        // The first call creates the switch render and inserts it at pipeline index 0. Later calls
        // swap the pair, reset the ratio to 1 so the chosen filter shows, and reinitialize the FBO
        // renders the swap returned.
        if (switchRender == null) {
            switchRender = SwitchRender()
            switchRender!!.setRenders(prevRender, nextRender)
            mData.pipeline?.addRender(0, switchRender!!)
        } else {
            val oldFbos = switchRender!!.setRenders(prevRender, nextRender)
            switchRender!!.adjust(1f)
            oldFbos?.forEach {
                it.reInitialize()
            }
        }
        filterAdapter.saveHideFilterNewTag(mData.filter)
        filterAdapter.setSelectPosition(index)
    }

    private fun isBeautyToolVisible(): Boolean {
        return postedBeautyTool.visibility == View.VISIBLE
    }

    /**
     * Does nothing while the panel is already visible; the beauty button stays hidden and disabled
     * until the panel closes.
     */
    private fun showFilterPanel() {
        if (!isBeautyToolVisible()) {
            filterMask.visibility = View.VISIBLE
            beautyButton.visibility = View.INVISIBLE
            beautyButton.isEnabled = false
            animateFilterPanel(true)
        }
    }

    /**
     * Returns true only when the panel was visible and is now being closed.
     */
    private fun hideFilterPanel(): Boolean {
        if (isBeautyToolVisible()) {
            filterMask.visibility = View.GONE
            beautyButton.visibility = View.VISIBLE
            beautyButton.isEnabled = true
            animateFilterPanel(false)
            return true
        }
        return false
    }

    /**
     * Opening hides the record, prop, speed and music controls, shows the filter tab, and scrolls
     * to the current filter, or to 0 when none is set.
     */
    private fun animateFilterPanel(visible: Boolean) {
        if (visible) {
            recordLayout?.hideRecordBtn()
            propLayout?.hidePropBtn()
            speedLayout?.hideSpeedTab()
            musicLayout?.hideMusicBtn()
            postedBeautyTool.visibility = View.VISIBLE
            postedBeautyTool.startAnimation(inAnimation)
            filterGallery.visibility = View.VISIBLE
            levelGroup.visibility = View.GONE

            val filter = mData.filter
            if (filter != null) {
                filterGallery.scrollToPosition(filterAdapter.filters.indexOf(filter))
            } else {
                filterGallery.scrollToPosition(0)
            }
            // Gallery and level group visibility are set directly above, because RadioGroup.check
            // fires no change event when the filter tab is already checked.
            beautyToolGroup.check(R.id.filter_btn)
        } else {
            // Closing only starts the out animation; its listener hides the panel when it ends.
            postedBeautyTool.startAnimation(outAnimation)
        }
    }

    /**
     * Multi-touch is ignored. On an ACTION_UP the detector leaves unhandled, a fling finishes by
     * swipeDirection (1 to the previous filter, otherwise the next), and a drag finishes by
     * distance.
     */
    fun handleTouch(event: MotionEvent) {
        if (event.pointerCount > 1) {
            return
        }
        if (!gesture.onTouchEvent(event) && event.action == MotionEvent.ACTION_UP) {
            if (flinged) {
                if (swipeDirection == 1) {
                    slideToPreviousFilter()
                } else {
                    slideToNextFilter()
                }
            } else if (swipeDirection != -1) {
                // Example on a 1080 px screen: a leftward drag of 300 px leaves offsetX at 780,
                // above 540, so slideToPreviousFilter runs. With direction 0 it only animates back
                // to the current filter. A drag of 700 px leaves 380 and commits the next filter.
                if (offsetX > ScreenUtil.getScreenWidth() / 2) {
                    slideToPreviousFilter()
                } else {
                    slideToNextFilter()
                }
            }
        }
    }

    /**
     * Uses whiteLevel with face beauty filter type 1, the level that applyBeautyLevels saves under
     * the white key.
     */
    private fun applyWhiteFilter() {
        // Level 0 removes the render from the pipeline and drops it; any other level creates the
        // render once and sets its strength from WHITE_LEVELS, so level 2 gives 0.65.
        if (mData.whiteLevel != 0) {
            if (mData.whiteFilter == null) {
                // Added once, when made; a later level change only adjusts it.
                mData.whiteFilter = FiltersFactory.createFaceBeautyFilter(1)
                // With no pipeline yet, the render exists but is not inserted; setRenderPipeline
                // adds it later.
                mData.whiteFilter?.let { mData.pipeline?.addRender(0, it.render as FBORender) }
            }
            if (mData.whiteFilter != null) {
                (mData.whiteFilter!!.render as IAdjustable).adjust(WHITE_LEVELS[mData.whiteLevel])
            }
        } else {
            if (mData.whiteFilter != null) {
                mData.pipeline?.removeRender(mData.whiteFilter!!.render as FBORender)
            }
            mData.whiteFilter = null
        }
    }

    /**
     * Same steps as applyWhiteFilter, with face beauty type 0 and BUFFING_LEVELS; the restore
     * default, level 3, gives 0.7.
     */
    private fun applyBuffingFilter() {
        if (mData.buffingLevel != 0) {
            if (mData.buffingFilter == null) {
                mData.buffingFilter = FiltersFactory.createFaceBeautyFilter(0)
                mData.buffingFilter?.let { mData.pipeline?.addRender(0, it.render as FBORender) }
            }
            if (mData.buffingFilter != null) {
                (mData.buffingFilter!!.render as IAdjustable).adjust(BUFFING_LEVELS[mData.buffingLevel])
            }
        } else {
            if (mData.buffingFilter != null) {
                mData.pipeline?.removeRender(mData.buffingFilter!!.render as FBORender)
            }
            mData.buffingFilter = null
        }
    }

    /**
     * Same steps, with type 2 and EYE_LEVELS; the default level 3 gives 0.63.
     */
    private fun applyEyeFilter() {
        if (mData.eyeLevel != 0) { // 0 level equals without filter
            if (mData.eyeFilter == null) {
                mData.eyeFilter = FiltersFactory.createFaceBeautyFilter(2)
                mData.eyeFilter?.let { mData.pipeline?.addRender(0, it.render as FBORender) }
            }
            if (mData.eyeFilter != null) {
                (mData.eyeFilter!!.render as IAdjustable).adjust(EYE_LEVELS[mData.eyeLevel])
            }
        } else {
            if (mData.eyeFilter != null) {
                mData.pipeline?.removeRender(mData.eyeFilter!!.render as FBORender)
            }
            mData.eyeFilter = null
        }
    }

    /**
     * Same steps, with type 3 and FACE_LEVELS; the default level 2 gives 0.53.
     */
    private fun applyFaceFilter() {
        if (mData.faceLevel != 0) {
            if (mData.faceFilter == null) {
                mData.faceFilter = FiltersFactory.createFaceBeautyFilter(3)
                mData.faceFilter?.let { mData.pipeline?.addRender(0, it.render as FBORender) }
            }
            if (mData.faceFilter != null) {
                (mData.faceFilter!!.render as IAdjustable).adjust(FACE_LEVELS[mData.faceLevel])
            }
        } else {
            if (mData.faceFilter != null) {
                mData.pipeline?.removeRender(mData.faceFilter!!.render as FBORender)
            }
            mData.faceFilter = null
        }
    }

    private fun showFilterName(filterName: String?) {
        // Cancelling first restarts the fade when names change quickly. The label shows at the
        // start and is gone at the end, and the listener is replaced on each call.
        filterNameAnimation.cancel()
        filterNameAnimation.duration = 1250
        filterNameAnimation.fillAfter = false
        filterNameAnimation.repeatMode = Animation.REVERSE
        filterNameAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                currentFilterName.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                currentFilterName.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        currentFilterName.text = filterName
        currentFilterName.startAnimation(filterNameAnimation)
    }

    /**
     * Mode 10000 has no level, so it checks level_0, and a level outside 0 to 5 leaves the group
     * as it is. The check fires levelGroup's listener, which passes the stored values to
     * applyBeautyLevels and so changes nothing.
     */
    private fun checkLevelButton() {
        var level = 0
        when (beautyMode) {
            10001 -> level = mData.whiteLevel
            10002 -> level = mData.buffingLevel
            10003 -> level = mData.faceLevel
            10004 -> level = mData.eyeLevel
        }
        when (level) {
            0 -> levelGroup.check(R.id.level_0)
            1 -> levelGroup.check(R.id.level_1)
            2 -> levelGroup.check(R.id.level_2)
            3 -> levelGroup.check(R.id.level_3)
            4 -> levelGroup.check(R.id.level_4)
            5 -> levelGroup.check(R.id.level_5)
        }
    }

    /**
     * A level is handled only when it differs from mData: it is stored, its render is updated, the
     * level buttons are synced, and the value is saved under pageKey. Levels must lie from 0 to 5,
     * the size of the lookup tables.
     */
    private fun applyBeautyLevels(whiteLevel: Int, buffingLevel: Int, faceLevel: Int, eyeLevel: Int) {
        if (mData.whiteLevel != whiteLevel) {
            mData.whiteLevel = whiteLevel
            applyWhiteFilter()
            checkLevelButton()
            PreferenceUtil.putInt(pageKey + "_white_level", whiteLevel)
        }

        if (mData.buffingLevel != buffingLevel) {
            mData.buffingLevel = buffingLevel
            applyBuffingFilter()
            checkLevelButton()
            PreferenceUtil.putInt(pageKey + "_buffing_level", buffingLevel)
        }

        if (mData.faceLevel != faceLevel) {
            mData.faceLevel = faceLevel
            applyFaceFilter()
            checkLevelButton()
            PreferenceUtil.putInt(pageKey + "_face_level", faceLevel)
        }

        if (mData.eyeLevel != eyeLevel) {
            mData.eyeLevel = eyeLevel
            applyEyeFilter()
            checkLevelButton()
            PreferenceUtil.putInt(pageKey + "_eye_level", eyeLevel)
        }
    }

    private fun slideToPreviousFilter() {
        // The direction is copied because a new touch resets swipeDirection while this 250 ms
        // animation runs.
        val direction = swipeDirection
        // Animates the split to the screen width, ratio 1, where the first render of the pair
        // shows. Only a rightward swipe, direction 1, commits: filterIndex steps back, wrapping
        // from 0 to the last filter. Data, saved id, name and gallery selection follow without
        // applyFilter, so the switch render keeps its pair.
        val valueAnimator = ValueAnimator.ofInt(offsetX.toInt(), ScreenUtil.getScreenWidth())
        valueAnimator.addUpdateListener { animation ->
            val offset = animation.animatedValue as Int
            switchRender?.adjust(offset * 1f / ScreenUtil.getScreenWidth())
            if (offset == ScreenUtil.getScreenWidth()) {
                if (direction == 1) {
                    filterIndex--
                    if (filterIndex < 0) {
                        filterIndex = filterAdapter.filters.size - 1
                    }
                    mData.filter = filterAdapter.filters[filterIndex]
                    mData.filter?.let {
                        PreferenceUtil.putInt(pageKey + "_filter_id", it.id)
                    }
                    showFilterName(mData.filter!!.name)
                    filterAdapter.saveHideFilterNewTag(mData.filter)
                    filterAdapter.setSelectPosition(filterIndex)
                    PreferenceUtil.putInt(pageKey + "_filter_id", mData.filter!!.id)
                    filterAdapter.saveHideFilterNewTag(mData.filter)
                }
            }
            // offsetX follows the animation, so it ends at the width.
            offsetX = offset.toFloat()
        }
        valueAnimator.duration = 250
        valueAnimator.start()
    }

    private fun slideToNextFilter() {
        val direction = swipeDirection
        // Mirrors slideToPreviousFilter: the split goes to 0, where the second render shows, and
        // only direction 0 commits, stepping filterIndex forward and wrapping from the last filter
        // to 0.
        val valueAnimator = ValueAnimator.ofInt(offsetX.toInt(), 0)
        valueAnimator.addUpdateListener { animation ->
            val offset = animation.animatedValue as Int
            switchRender?.adjust(offset * 1f / ScreenUtil.getScreenWidth())
            if (offset == 0) {
                if (direction == 0) {
                    filterIndex++
                    if (filterIndex >= filterAdapter.filters.size) {
                        filterIndex = 0
                    }
                    mData.filter = filterAdapter.filters[filterIndex]
                    mData.filter?.let {
                        PreferenceUtil.putInt(pageKey + "_filter_id", it.id)
                    }
                    showFilterName(mData.filter!!.name)
                    filterAdapter.saveHideFilterNewTag(mData.filter)
                    filterAdapter.setSelectPosition(filterIndex)
                    PreferenceUtil.putInt(pageKey + "_filter_id", mData.filter!!.id)
                    filterAdapter.saveHideFilterNewTag(mData.filter)
                }
            }
            offsetX = offset.toFloat()
        }
        valueAnimator.duration = 250
        valueAnimator.start()
    }

    /**
     * These four setters supply the controls that the panel hides while it is open; each one stays
     * null, and is skipped, until it is set.
     */
    fun setRecordLayout(recordLayout: RecordLayoutProtocol) {
        this.recordLayout = recordLayout
    }

    fun setPropLayout(propLayout: PropLayoutProtocol) {
        this.propLayout = propLayout
    }

    fun setSpeedLayout(speedLayout: SpeedLayoutProtocol) {
        this.speedLayout = speedLayout
    }

    fun setMusicLayout(musicLayout: MusicLayoutProtocol) {
        this.musicLayout = musicLayout
    }

    /**
     * INVISIBLE keeps the button's space in the layout.
     */
    override fun hideBeautyBtn() {
        beautyButton.visibility = View.INVISIBLE
        beautyButton.isEnabled = false
    }

    override fun showBeautyBtn() {
        beautyButton.visibility = View.VISIBLE
        beautyButton.isEnabled = true
    }

    override fun setRenderPipeline(pipeline: RenderPipeline) {
        mData.pipeline = pipeline
        // Each camera open brings a new pipeline, after onCreate chose the filter and levels: the
        // renders chosen so far go into it, in the order they were first added.
        listOf(mData.whiteFilter, mData.buffingFilter, mData.faceFilter, mData.eyeFilter)
                .forEach { it?.let { f -> pipeline.addRender(0, f.render as FBORender) } }
        // The switch render is inserted last, at index 0, after the four face beauty renders.
        switchRender?.let { pipeline.addRender(0, it) }
    }

    companion object {
        /**
         * Each table holds six strengths, indexed by level 0 to 5; a level of 6 or more would
         * throw at the lookup.
         */
        private val WHITE_LEVELS = floatArrayOf(0.0f, 0.4f, 0.65f, 0.8f, 0.9f, 1.0f)
        private val BUFFING_LEVELS = floatArrayOf(0.0f, 0.3f, 0.5f, 0.7f, 0.9f, 1.0f)
        private val FACE_LEVELS = floatArrayOf(0.5f, 0.52f, 0.53f, 0.54f, 0.55f, 0.56f)
        private val EYE_LEVELS = floatArrayOf(0.5f, 0.55f, 0.6f, 0.63f, 0.65f, 0.7f)
    }
}
