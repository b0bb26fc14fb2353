/*
 * Drives the camera's beauty panel, which has a filter gallery and four level controls (white,
 * buffing, face shape, eye) that add, tune or remove renders on the RenderPipeline held in data.
 * Level changes go through applyBeautyLevels, which updates data, the matching render and the
 * radio buttons, and saves each changed level under a key prefixed by pageKey; onCreate reads
 * those keys back. A filter is chosen by a tap in the gallery or by a horizontal swipe. For a
 * swipe, handleTouch feeds a GestureDetector whose listener loads two neighbouring filters into
 * one TransitionFilter and moves the blend with the finger. animateToPreviousFilter or
 * animateToNextFilter then finishes the blend and commits the new position. filterPosition, the
 * swipe fields and blendFilter are shared state across these paths, and setRenderPipeline puts the
 * renders chosen so far into each new pipeline.
 */
package com.weibo.xvideo.camera.module.common.segment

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
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.lib.glcore.GlFilter
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.render.FilterManager
import com.weibo.xvideo.camera.manager.render.FilterRepository
import com.weibo.xvideo.camera.manager.render.filter.TransitionFilter
import com.weibo.xvideo.camera.model.MediaClip
import com.weibo.xvideo.camera.module.common.adapter.FilterAdapter
import com.weibo.xvideo.camera.module.common.protocol.bridge.BeautyBridge
import com.weibo.xvideo.camera.module.common.protocol.layout.BeautyLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.MusicLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.PropLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.RecordLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.SpeedLayoutProtocol

/**
 * pageKey prefixes every SpUtils key read or written here, so segments built with different keys
 * keep separate saved levels and filter ids.
 */
class BeautySegment(
    private val pageKey: String,
    activity: BaseActivity,
    data: RenderState
) : BaseSegment<RenderState>(activity, data), BeautyBridge, BeautyLayoutProtocol{
    private lateinit var filterAdapter: FilterAdapter
    /**
     * Opens the panel on click; it is hidden while the panel is open and shown again when the
     * panel closes.
     */
    private val beautyButton = activity.findViewById<TextView>(R.id.beauty)
    private var recordLayout : RecordLayoutProtocol? = null
    private var propLayout : PropLayoutProtocol? = null
    private var speedLayout : SpeedLayoutProtocol? = null
    private var musicLayout : MusicLayoutProtocol?  = null

    /**
     * Shown only while the panel is open, so a tap outside the panel lands on it and closes the
     * panel.
     */
    private val filterMask: View = activity.findViewById(R.id.filter_mask)
    /**
     * Its visibility is the panel's open state, read by isBeautyToolVisible.
     */
    private val beautyToolView: View = activity.findViewById(R.id.posted_beauty_tool)
    private val beautyLevelGroup: RadioGroup = activity.findViewById(R.id.beauty_level_group)
    /**
     * Flashes the name of a newly applied filter; touches on it fall through to the views
     * underneath.
     */
    private val currentFilterName: TextView = activity.findViewById(R.id.current_filter_name)
    private val filterGallery: RecyclerViewEx = activity.findViewById(R.id.filter_gallery)
    private val beautyToolGroup: RadioGroup = activity.findViewById(R.id.beauty_tool)

    /**
     * setupViews must run here because filterAdapter and gestureDetector are lateinit and are
     * first read by onCreate, restoreFilter and handleTouch.
     */
    init {
        setupViews()

    }

    private fun setupViews() {
        beautyButton.setOnClickListener{ showFilterPanel() }
        filterMask.setOnClickListener { hideFilterPanel() }
        beautyToolView.setOnTouchListener (ConsumeTouchListener)
        currentFilterName.setOnTouchListener ( PassThroughTouchListener)

        val llm = LinearLayoutManager(mActivity)
        llm.orientation = LinearLayoutManager.HORIZONTAL
        filterGallery.layoutManager = llm
        filterGallery.isFocusable = false
        // Passes three sixteenths of the screen width as a float, e.g. 1080 px gives 202.5.
        filterAdapter = FilterAdapter(ScreenUtil.getScreenWidth() * 3 / 16f)
        filterGallery.adapter = filterAdapter
        // A tap selects that item with the default playSound = true, so the filter name is
        // flashed.
        filterGallery.setOnItemClickListener(
            RecyclerViewClickSupport.OnItemClickListener{ recyclerView, position, v ->
                selectFilterAt(position)
        })
        // Maps the six level radios to 0..5 and writes the value into whichever level beautyMode
        // names; the other three are passed unchanged, so applyBeautyLevels touches only one. In
        // filter mode (10000) nothing is applied.
        beautyLevelGroup.setOnCheckedChangeListener{ group, checkedId ->
            val checkView= group.findViewById<RadioButton>(checkedId)

            if(checkView.isChecked){
                val value = when(checkedId){
                    R.id.level_0 -> 0
                    R.id.level_1 -> 1
                    R.id.level_2 -> 2
                    R.id.level_3 -> 3
                    R.id.level_4 -> 4
                    R.id.level_5 -> 5
                    else -> 0
                }
                // Example: in mode 10002 with level_4 checked, the call is
                // applyBeautyLevels(white, 4, face, eye), so only buffing changes and is saved.
                when(beautyMode){
                    10001 -> {
                        applyBeautyLevels(value, data.buffingLevel, data.faceLevel, data.eyeLevel)
                    }
                    10002 -> {
                        applyBeautyLevels(data.whiteLevel, value, data.faceLevel, data.eyeLevel)
                    }
                    10003 -> {
                        applyBeautyLevels(data.whiteLevel, data.buffingLevel, value, data.eyeLevel)
                    }
                    10004 -> {
                        applyBeautyLevels(data.whiteLevel, data.buffingLevel, data.faceLevel, value)
                    }
                }
            }

        }
        // Tabs switch beautyMode; the filter tab shows the gallery, and any level tab shows the
        // radios set to that level's stored value.
        beautyToolGroup.setOnCheckedChangeListener { group, checkedId ->
            val checkView = group.findViewById<RadioButton>(checkedId)

            if(checkView.isChecked ) {
                when (checkedId) {
                    R.id.filter_btn -> beautyMode = 10000
                    R.id.white_btn -> beautyMode = 10001
                    R.id.buffing_btn -> beautyMode = 10002
                    R.id.shape_face_btn -> beautyMode = 10003
                    R.id.eye_btn -> beautyMode = 10004
                }
            }


            if(beautyMode == 10000 ){
                beautyLevelGroup.visibility = View.GONE
                filterGallery.visibility = View.VISIBLE
            } else{
                beautyLevelGroup.visibility = View.VISIBLE
                filterGallery.visibility = View.GONE
                // Checking a radio fires the level listener, but with the stored value, so
                // applyBeautyLevels finds nothing changed and saves nothing.
                checkLevelButton()
            }
        }
        // handleTouch depends on this detector, which reports to FilterGestureListener.
        gestureDetector = GestureDetector(mActivity, FilterGestureListener())
        // the server's filters join the gallery once loaded, the saved filter picked again
        FilterRepository.loadFilters {
            filterAdapter.refresh()
            // Restoring again after refresh lets a saved id that matches none of the earlier
            // filters be found among the new ones.
            restoreFilter()
        }
    }


    /**
     * Saved defaults are white 0, buffing 3, face 2 and eye 3. A level equal to the one already in
     * data is skipped by applyBeautyLevels, and renders created before a pipeline exists are added
     * by setRenderPipeline.
     */
    override fun onCreate() {
        super.onCreate()
        val whiteLevel = SpUtils.getInt(pageKey + "_white_level", 0)
        val faceLevel = SpUtils.getInt(pageKey + "_face_level", 2)
        val eyeLevel = SpUtils.getInt(pageKey + "_eye_level", 3)
        applyBeautyLevels(whiteLevel, SpUtils.getInt(pageKey + "_buffing_level", 3), faceLevel, eyeLevel)
        restoreFilter()
    }

    /**
     * The index is the count of filters before the first one whose id equals the saved id (default
     * 0). Example: ids [5, 9, 12] with saved 9 give index 1. Every entry is asserted non-null.
     */
    private fun restoreFilter() {
        val filterId = SpUtils.getInt(pageKey + "_filter_id", 0)
        val filters = mutableListOf<MediaClip?>()
        for (filter in filterAdapter.filters) {
            // Filters are matched by id against the saved "_filter_id"; if none matches,
            // index equals the list size and selectFilterAt ignores it, so nothing is applied.
            if (filter!!.id == filterId) {
                break
            }
            filters.add(filter)
        }
        val index = filters.size
        // Passes playSound = false, so restoring does not flash the filter name.
        selectFilterAt(index, false)
        filterGallery.scrollToPosition(index)
    }

    /**
     * Out-of-range indexes are dropped; with an empty list, size - 1 is -1, so every index is
     * dropped.
     */
    private fun selectFilterAt(index: Int, playSound: Boolean = true) {
        if (index < 0 || index > filterAdapter.filters.size - 1) {
            return
        }
        applyFilter(filterAdapter.filters[index], playSound, index)
    }

    /**
     * Records the position and filter, then loads the pair (current, next) into blendFilter, with
     * next wrapping to 0 at the end. Example: with 4 filters and position 3, next is 0. The saved
     * id is written only for a non-null item.
     */
    private fun applyFilter(item: MediaClip?, playSound: Boolean, position: Int) {
        filterPosition = position
        data.filter = item
        if (data.filter != null) {
            if (playSound) {
                animateFilterName(data.filter!!.name!!)
            }
            SpUtils.putInt(pageKey + "_filter_id", data.filter!!.id)
        }
        val currentFilter = filterAdapter.filters[position]!!.renderer
        val nextFilter =
            filterAdapter.filters[if (position + 1 > filterAdapter.filters.size - 1) 0 else position + 1]!!.renderer
        // The first call creates blendFilter and puts it at pipeline index 0. If no pipeline is
        // set yet, setRenderPipeline adds it later.
        if (blendFilter == null) {
            blendFilter = TransitionFilter()
            blendFilter!!.setFilters(currentFilter, nextFilter)
            data.pipeline?.addFilter(0, blendFilter!!)
        } else {
            val transFilters: List<GlFilter>? = blendFilter!!.setFilters(currentFilter, nextFilter)
            // 1f is the same value a swipe toward the next filter starts from, where the pair is
            // also (current, next).
            blendFilter!!.adjust(1f)
            // Any filters returned by setFilters are reinitialised; a null result skips this.
            transFilters?.let {
                for (filter in transFilters) {
                    (filter as GLRender).reInitialize()
                }
            }
        }
        filterAdapter.saveHideFilterNewTag(data.filter)
        filterAdapter.setSelectPosition(position)
    }

    private val isBeautyToolVisible: Boolean
        get() = beautyToolView.visibility == View.VISIBLE

    /**
     * Does nothing if the panel is already open, so repeated taps have no effect.
     */
    private fun showFilterPanel() {
        if (!isBeautyToolVisible) {
            filterMask.visibility = View.VISIBLE
            beautyButton.visibility = View.GONE
            setBeautyToolsVisible(true)
        }
    }

    /**
     * Returns true only if it actually closed the panel.
     */
    private fun hideFilterPanel(): Boolean {
        if (isBeautyToolVisible) {
            filterMask.visibility = View.GONE
            beautyButton.visibility = View.VISIBLE
            setBeautyToolsVisible(false)
            return true
        }
        return false
    }

    /**
     * Opening hides the other segments' controls that have been set and shows the panel on its
     * filter tab; closing hides the panel and re-shows the record, prop and speed controls.
     */
    private fun setBeautyToolsVisible(visible: Boolean) {
        if (visible) {
            recordLayout?.hideRecordBtn()
            propLayout?.hidePropBtn()
            speedLayout?.hideSpeedTab()
            musicLayout?.hideMusicBtn()

            beautyToolView.visibility = View.VISIBLE
            filterGallery.visibility = View.VISIBLE
            beautyLevelGroup.visibility = View.GONE
            // check current filter item.
            data.filter?.let {
                val index = filterAdapter.filters.indexOf(data.filter)
                filterGallery.scrollToPosition(index)
            }?: filterGallery.scrollToPosition(0)

            // The visibility lines above are needed because RadioGroup.check fires no listener
            // when filter_btn is already checked.
            beautyToolGroup.check(R.id.filter_btn)
        } else {
            beautyToolView.visibility = View.GONE

            recordLayout?.showRecordBtn()
            propLayout?.showPropBtn()
            speedLayout?.showSpeedTab()
        }
    }

    /**
     * Only single-finger events are used. On ACTION_UP not consumed by the detector, it settles
     * the swipe by one of these rules: a fling follows scrollDirection, no scroll (-1) does
     * nothing, and a slow drag compares scrollOffset with half the screen.
     */
    fun handleTouch(event: MotionEvent) {
        if (event.pointerCount > 1) {
            return
        }
        if (!gestureDetector.onTouchEvent(event)) {
            if (event.action == MotionEvent.ACTION_UP) {
                if (flinging) {
                    if (scrollDirection == 1) {
                        animateToPreviousFilter()
                    } else {
                        animateToNextFilter()
                    }
                } else if (scrollDirection == -1) {
                } else {
                    // Example: on a 1080 px screen, a swipe toward next that moved 300 px left
                    // leaves offset 780 > 540. animateToPreviousFilter then runs back to 1080, and
                    // because the direction is 0 it keeps the current filter.
                    if (scrollOffset > ScreenUtil.getScreenWidth() / 2) {
                        animateToPreviousFilter()
                    } else {
                        animateToNextFilter()
                    }
                }
            }
        }
    }

    /**
     * Set in setupViews.
     */
    private lateinit var gestureDetector: GestureDetector


    // 10000: filter, 10001: white, 10002: buffing, 10003: face shape, 10004: eye
    private var beautyMode = 10000

    /**
     * Index into filterAdapter.filters of the applied filter. applyFilter and the two commit
     * animations update it, and a swipe picks its neighbours from it.
     */
    private var filterPosition = 0
    /**
     * A level of 0 removes and drops the filter; any other level lazily creates it (adding it at
     * pipeline index 0 once) and sets its strength from the table.
     */
    private fun applyWhiteLevel() {
        // The level indexes whiteLevelValues, so it must be 0..5; e.g. level 2 adjusts the render
        // to 0.65.
        if (data.whiteLevel != 0) {
            if (data.whiteFilter == null) {
                data.whiteFilter = FilterManager.createBaseFilter(1)
                data.whiteFilter?.let { data.pipeline?.addFilter(0, it.renderer) }
            }
            data.whiteFilter?.let {
                (it.renderer as IAdjustable).adjust(whiteLevelValues[data.whiteLevel])
            }
        } else {
            data.whiteFilter?.let {
                data.pipeline?.removeFilter(it.renderer)
            }
            data.whiteFilter = null
        }
    }

    /**
     * Same steps as applyWhiteLevel, with base filter type 0 and buffingLevelValues; e.g. level 3
     * gives 0.7.
     */
    private fun applyBuffingLevel() {
        if (data.buffingLevel != 0) {
            if (data.buffingFilter == null) {
                data.buffingFilter = FilterManager.createBaseFilter(0)
                data.buffingFilter?.let { data.pipeline?.addFilter(0, it.renderer) }
            }
            data.buffingFilter?.let {
                (it.renderer as IAdjustable).adjust(buffingLevelValues[data.buffingLevel])
            }
        } else {
            data.buffingFilter?.let {
                data.pipeline?.removeFilter(it.renderer)
            }
            data.buffingFilter = null
        }
    }

    /**
     * Same steps as applyWhiteLevel, with base filter type 2 and eyeLevelValues; e.g. level 3
     * gives 0.63.
     */
    private fun applyEyeLevel() {
        if (data.eyeLevel != 0) {
            if (data.eyeFilter == null) {
                data.eyeFilter = FilterManager.createBaseFilter(2)
                data.eyeFilter?.let { data.pipeline?.addFilter(0, it.renderer) }
            }
            data.eyeFilter?.let {
                (it.renderer as IAdjustable).adjust(eyeLevelValues[data.eyeLevel])
            }
        } else {
            data.eyeFilter?.let {
                data.pipeline?.removeFilter(it.renderer)
            }
            data.eyeFilter = null
        }
    }

    /**
     * Same steps as applyWhiteLevel, with base filter type 3 and faceLevelValues; e.g. level 2
     * gives 0.53.
     */
    private fun applyFaceLevel() {
        if (data.faceLevel != 0) {
            if (data.faceFilter == null) {
                data.faceFilter = FilterManager.createBaseFilter(3)
                data.faceFilter?.let { data.pipeline?.addFilter(0, it.renderer) }
            }
            data.faceFilter?.let {
                (it.renderer as IAdjustable).adjust(faceLevelValues[data.faceLevel])
            }

        } else {
            data.faceFilter?.let {
                data.pipeline?.removeFilter(it.renderer)
            }
            data.faceFilter = null
        }

    }

    /**
     * Asserts that both the item and its renderer are non-null.
     */
    private fun getFilterEffectAt(position: Int): GlFilter {
        return filterAdapter.filters[position]!!.renderer!!
    }

    /**
     * One shared animation; cancelling it first makes a quick second filter change restart the
     * flash.
     */
    private val fadeAnimation = AlphaAnimation(0.9f, 1f)
    /**
     * The name view shows when the animation starts and hides when it ends; fillAfter is false, so
     * the view's alpha returns to normal afterwards.
     */
    private fun animateFilterName(name: String?) {
        fadeAnimation.cancel()
        fadeAnimation.duration = 1250
        fadeAnimation.fillAfter = false
        fadeAnimation.repeatMode = Animation.REVERSE
        fadeAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                currentFilterName.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                currentFilterName.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        currentFilterName.text = name
        currentFilterName.startAnimation(fadeAnimation)
    }

    /**
     * onDown resets the swipe state. The first onScroll after it fixes the direction and loads the
     * filter pair, and each onScroll moves the blend. onFling marks a fast horizontal throw.
     */
    inner class FilterGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            scrollDirection = -1
            touchDownX = e.x
            flinging = false
            return super.onDown(e)
        }

        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // The pair is loaded only once per gesture, at the first scroll after onDown.
            if (scrollDirection == -1) {
                val currentFilter: GlFilter
                val nextFilter: GlFilter
                // A leftward move loads (current, next) with the offset at the full width; a
                // rightward move loads (previous, current) with the offset at 0. Example: with 5
                // filters at position 0, a rightward move loads (4, 0).
                if (e2.x - touchDownX < 0) {
                    scrollDirection = 0
                    var index = filterPosition + 1
                    if (index > filterAdapter.filters.size - 1) {
                        index = 0
                    }
                    currentFilter = getFilterEffectAt(filterPosition)
                    nextFilter = getFilterEffectAt(index)
                    scrollOffset = ScreenUtil.getScreenWidth().toFloat()
                } else {
                    scrollDirection = 1
                    var index = filterPosition - 1
                    if (index < 0) {
                        index = filterAdapter.filters.size - 1
                    }
                    currentFilter = getFilterEffectAt(index)
                    nextFilter = getFilterEffectAt(filterPosition)
                    scrollOffset = 0f
                }
                var transFilters: List<GlFilter>? = null
                // Until applyFilter has created blendFilter, no pair is loaded and only the offset
                // moves.
                if (blendFilter != null) {
                    transFilters = blendFilter!!.setFilters(currentFilter, nextFilter)
                }
                if (transFilters != null) {
                    for (filter in transFilters) {
                        (filter as GLRender).reInitialize()
                    }
                }
            }
            // GestureDetector gives distanceX as the previous x minus the new x, so moving left
            // lowers the offset. Example: toward next on 1080 px, 270 px left gives 810, and
            // adjust(0.75).
            scrollOffset -= distanceX
            if (blendFilter != null) {
                // The offset is truncated to an int before dividing by the width.
                blendFilter!!.adjust(scrollOffset.toInt() * 1f / ScreenUtil.getScreenWidth())
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // Only flings more horizontal than vertical count. Velocities are in pixels per
            // second.
            if (Math.abs(velocityY) < Math.abs(velocityX)) {
                flinging = true
                if (velocityX > 2000) {
                    // A fast rightward fling after a swipe that began toward next is not treated
                    // as a fling, so handleTouch falls back to the half-screen rule; leftward
                    // flings are handled the same way in mirror.
                    if (scrollDirection == 0) flinging = false else scrollDirection = 1
                } else if (velocityX < -2000) {
                    if (scrollDirection == 1) flinging = false else scrollDirection = 0
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }

    /**
     * Checks the radio for the current mode's level (0 in filter mode). Values outside 0..5 check
     * nothing.
     */
    private fun checkLevelButton() {
        val value = when(beautyMode){
            10001 -> {
                data.whiteLevel
            }
            10002 -> {
                data.buffingLevel
            }
            10003 -> {
                data.faceLevel
            }
            10004 -> {
                data.eyeLevel
            }
            else -> 0
        }
        when(value){
            0 -> {
                beautyLevelGroup.check(R.id.level_0)
            }
            1 -> {
                beautyLevelGroup.check(R.id.level_1)
            }
            2 -> {
                beautyLevelGroup.check(R.id.level_2)
            }
            3 -> {
                beautyLevelGroup.check(R.id.level_3)
            }
            4 -> {
                beautyLevelGroup.check(R.id.level_4)
            }
            5 -> {
                beautyLevelGroup.check(R.id.level_5)
            }
        }

    }

    /**
     * Pixel position of the blend, from 0 to the screen width; the value passed to adjust is this
     * offset divided by the width.
     */
    private var scrollOffset = 0f
    private var touchDownX = 0f
    /**
     * Set by a horizontal onFling and reset by onDown.
     */
    private var flinging = false
    // -1: not decided yet, 0: towards the next filter, 1: towards the previous filter
    private var scrollDirection = -1
    /**
     * Null until the first applyFilter; after that it is reused for every tap and swipe.
     */
    private var blendFilter: TransitionFilter? = null

    /**
     * For each level that differs from data, it stores the new value, updates the render, syncs
     * the radios and saves the value, so passing unchanged values costs nothing.
     */
    private fun applyBeautyLevels(
        whiteValue: Int,
        buffingValue: Int,
        faceValue: Int,
        eyeValue: Int
    ) {
        if (data.whiteLevel != whiteValue) {
            data.whiteLevel = whiteValue
            applyWhiteLevel()
            checkLevelButton()
            SpUtils.putInt(pageKey + "_white_level", whiteValue)
        }
        if (data.buffingLevel != buffingValue) {
            data.buffingLevel = buffingValue
            applyBuffingLevel()
            checkLevelButton()
            SpUtils.putInt(pageKey + "_buffing_level", buffingValue)
        }
        if (data.faceLevel != faceValue) {
            data.faceLevel = faceValue
            applyFaceLevel()
            checkLevelButton()
            SpUtils.putInt(pageKey + "_face_level", faceValue)
        }
        if (data.eyeLevel != eyeValue) {
            data.eyeLevel = eyeValue
            applyEyeLevel()
            checkLevelButton()
            SpUtils.putInt(pageKey + "_eye_level", eyeValue)
        }
    }

    /**
     * Runs the offset to the full width over 250 ms while driving the blend. The direction is
     * captured at the start, so a new onDown during the animation cannot change the outcome.
     */
    private fun animateToPreviousFilter() {
        val direction = scrollDirection
        val anim = ValueAnimator.ofInt(scrollOffset.toInt(), ScreenUtil.getScreenWidth())
        anim.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            if (blendFilter != null) {
                blendFilter!!.adjust(value * 1f / ScreenUtil.getScreenWidth())
            }
            // The filter is committed only on the final frame, and only if the swipe was toward
            // the previous filter; position 0 wraps to the last index.
            if (value == ScreenUtil.getScreenWidth() && direction == 1) {
                filterPosition--
                if (filterPosition < 0) {
                    filterPosition = filterAdapter.filters.size - 1
                }
                data.filter = filterAdapter.filters[filterPosition]
                data.filter?.let {
                    SpUtils.putInt(pageKey + "_filter_id", data.filter!!.id)
                }
                animateFilterName(data.filter!!.name)
                filterAdapter.saveHideFilterNewTag(data.filter)
                filterAdapter.setSelectPosition(filterPosition)
                SpUtils.putInt(pageKey + "_filter_id", data.filter!!.id)
                filterAdapter.saveHideFilterNewTag(data.filter)
            }
            scrollOffset = value.toFloat()
        }
        anim.duration = 250
        anim.start()
    }

    /**
     * Mirror of animateToPreviousFilter: runs to 0 and commits only if the swipe was toward the
     * next filter; the last index wraps to 0.
     */
    private fun animateToNextFilter() {
        val direction = scrollDirection
        val anim = ValueAnimator.ofInt(scrollOffset.toInt(), 0)
        anim.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            if (blendFilter != null) {
                blendFilter!!.adjust(value * 1f / ScreenUtil.getScreenWidth())
            }
            if (value == 0 && direction == 0) {
                filterPosition++
                if (filterPosition >= filterAdapter.filters.size) {
                    filterPosition = 0
                }
                data.filter = filterAdapter.filters[filterPosition]
                data.filter?.let {
                    SpUtils.putInt(pageKey + "_filter_id", data.filter!!.id)
                }
                animateFilterName(data.filter!!.name)
                filterAdapter.saveHideFilterNewTag(data.filter)
                filterAdapter.setSelectPosition(filterPosition)
                SpUtils.putInt(pageKey + "_filter_id", data.filter!!.id)
                filterAdapter.saveHideFilterNewTag(data.filter)
            }
            scrollOffset = value.toFloat()
        }
        anim.duration = 250
        anim.start()
    }

    /**
     * Each array is indexed by level 0..5; e.g. buffing level 3 gives 0.7.
     */
    companion object {
        private val whiteLevelValues = floatArrayOf(0f, 0.4f, 0.65f, 0.8f, 0.9f, 1f)
        private val buffingLevelValues = floatArrayOf(0f, 0.3f, 0.5f, 0.7f, 0.9f, 1f)
        private val faceLevelValues = floatArrayOf(0.5f, 0.52f, 0.53f, 0.54f, 0.55f, 0.56f)
        private val eyeLevelValues = floatArrayOf(0.5f, 0.55f, 0.6f, 0.63f, 0.65f, 0.7f)
    }

    /**
     * These layouts are optional; any left unset are skipped when the panel opens or closes.
     */
    fun setRecordLayout(protocol: RecordLayoutProtocol) {
        recordLayout = protocol
    }

    fun setPropLayout(protocol: PropLayoutProtocol) {
        propLayout = protocol
    }

    fun setSpeedLayout(protocol: SpeedLayoutProtocol) {
        speedLayout = protocol
    }

    fun setMusicLayout(protocol: MusicLayoutProtocol) {
        musicLayout = protocol
    }

    override fun hideBeautyBtn() {
        beautyButton.visibility = View.GONE
    }

    override fun showBeautyBtn(){
        beautyButton.visibility = View.VISIBLE
    }

    override fun setRenderPipeline(pipeline: RenderPipeline) {
        data.pipeline = pipeline
        // The pipeline comes after onCreate, and anew with each camera open: the renders chosen so
        // far go in.
        listOfNotNull(data.whiteFilter, data.buffingFilter, data.faceFilter, data.eyeFilter)
            .forEach { pipeline.addFilter(0, it.renderer) }
        blendFilter?.let { pipeline.addFilter(0, it) }
    }

}
