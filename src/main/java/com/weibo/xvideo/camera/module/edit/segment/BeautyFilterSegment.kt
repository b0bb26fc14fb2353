/*
 * Runs the edit screen's beauty panel: a horizontal filter gallery, radios that set four beauty
 * levels, and horizontal swipes on the preview that cycle filters. All choices land in the shared
 * EditData, whose filterChain receives a TransitionFilter for the filter and one adjustable
 * renderer per non-zero level. Taps go through selectFilterAt. Swipes arrive through
 * handleTouchEvent, where ScrollGestureListener sets up a transition to a neighbouring filter and
 * scrollOffset drives it; on release an animator settles it and may commit the neighbour.
 * restoreState re-applies stored values, and opening the panel hides the layouts given to the
 * three setters.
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
import com.weibo.lib.glcore.GlFilter
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.render.FilterManager
import com.weibo.xvideo.camera.manager.render.FilterRepository
import com.weibo.xvideo.camera.manager.render.filter.TransitionFilter
import com.weibo.xvideo.camera.module.common.adapter.FilterAdapter
import com.weibo.xvideo.camera.module.edit.segment.protocol.DraftLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.PublishLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TopBarLayoutProtocol
import kotlin.math.abs

/**
 * 美颜模块
 */
class BeautyFilterSegment(activity: BaseActivity, data: EditData) : BaseSegment<EditData>(activity, data) {

    /**
     * All views are looked up from the activity at construction, so the layout must already be
     * inflated when this segment is built.
     */
    private val beautyBtn: TextView = activity.findViewById(R.id.beauty_btn)
    private val filterMask: View = activity.findViewById(R.id.filter_mask)
    private val beautyToolView: View = activity.findViewById(R.id.posted_beauty_tool)
    private val beautyLevelGroup: RadioGroup = activity.findViewById(R.id.beauty_level_group)
    private val currentFilterName: TextView = activity.findViewById(R.id.current_filter_name)
    private val filterGallery: RecyclerViewEx = activity.findViewById(R.id.filter_gallery)
    private val beautyToolGroup: RadioGroup = activity.findViewById(R.id.beauty_tool)
    /**
     * Reused for every filter-name display; animateFilterName cancels and reconfigures it each
     * time, so a new selection restarts the fade.
     */
    private val alphaAnimation = AlphaAnimation(0.9f, 1f)
    /**
     * Selects what the level radios edit: GALLERY means the filter gallery is showing, and the
     * other companion constants each pick one of the four stored levels.
     */
    private var beautyMode = 0
    /**
     * Passes three sixteenths of the screen width, e.g. 202.5 for a 1080-px screen.
     */
    private val filterAdapter = FilterAdapter(ScreenUtil.getScreenWidth() * 3 / 16.0f)
    private val gestureDetector = GestureDetector(activity, ScrollGestureListener())
    /**
     * Transition position in pixels, fed to renderChain as offset divided by screen width. A
     * leftward swipe starts it at full width and a rightward one at 0, and dragging moves it by
     * the scroll distance without clamping.
     */
    private var scrollOffset: Float = 0f
    private var touchStartX: Float = 0f
    /**
     * -1 means no swipe has started in this gesture, 0 a leftward swipe toward the next filter, 1
     * a rightward swipe toward the previous one; onFling can overwrite it.
     */
    private var swipeDirection: Int = 0
    /**
     * Set by onFling for a mostly horizontal fling; handleTouchEvent then decides by direction
     * alone instead of by how far the drag went.
     */
    private var isFling: Boolean = false
    /**
     * Adapter position of the current filter, kept in step with data.currentFilter by taps and
     * finished swipes; neighbours wrap around the list ends.
     */
    private var filterIndex: Int = 0
    /**
     * Created by the first selectFilterAt and inserted at index 0 of data.filterChain; until it
     * exists, swipes change nothing in the rendering.
     */
    private var renderChain: TransitionFilter? = null
    /**
     * Layouts hidden while the panel is open; any that was never set is skipped by the safe calls.
     */
    private var publishProtocol: PublishLayoutProtocol? = null
    private var draftProtocol: DraftLayoutProtocol? = null
    private var topBarProtocol: TopBarLayoutProtocol? = null

    init {
        // Starts in gallery mode, so the level radios write nothing until a beauty tool is picked.
        beautyMode = GALLERY
        beautyBtn.setOnClickListener { showPanel() }
        filterMask.setOnClickListener { hidePanel() }
        // Touches on the open panel stop there instead of reaching views behind it, while touches
        // on the name label pass through.
        beautyToolView.setOnTouchListener(ConsumeTouchListener)
        currentFilterName.setOnTouchListener(PassTouchListener)
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        filterGallery.layoutManager = layoutManager
        filterGallery.isFocusable = false
        filterGallery.adapter = filterAdapter
        // A tap selects immediately and shows the filter name, unlike restoreState, which selects
        // silently.
        filterGallery.setOnItemClickListener { _, position, _ ->
            selectFilterAt(position, true)
        }
        // Maps the checked radio to level 0–5 and writes it into the field chosen by beautyMode.
        // The other three levels are passed back unchanged, so applyAllLevels re-applies only the
        // one that differs. In GALLERY mode nothing is written.
        beautyLevelGroup.setOnCheckedChangeListener { group, checkedId ->
            val radio = group.findViewById<RadioButton>(checkedId)
            if (radio.isChecked) {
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
                    FACE -> applyAllLevels(level, data.whitenLevel, data.eyeLevel, data.faceLevel)
                    WHITE -> applyAllLevels(data.skinLevel, level, data.eyeLevel, data.faceLevel)
                    BUFFING -> applyAllLevels(data.skinLevel, data.whitenLevel, level, data.faceLevel)
                    SHAPE_FACE -> applyAllLevels(data.skinLevel, data.whitenLevel, data.eyeLevel, level)
                }
            }
        }
        // Switching tool sets beautyMode, then shows either the gallery or the level radios. For a
        // level tool the radios are re-synced to that category's stored level, which re-fires the
        // level listener with an unchanged value and so changes nothing.
        beautyToolGroup.setOnCheckedChangeListener { radioGroup: RadioGroup, id: Int ->
            val button = radioGroup.findViewById<RadioButton>(id)
            if (button.isChecked) {
                when (id) {
                    R.id.filter_btn -> beautyMode = GALLERY
                    R.id.white_btn -> beautyMode = FACE
                    R.id.buffing_btn -> beautyMode = WHITE
                    R.id.shape_face_btn -> beautyMode = BUFFING
                    R.id.eye_btn -> beautyMode = SHAPE_FACE
                }
            }
            if (beautyMode == GALLERY) {
                beautyLevelGroup.visibility = View.GONE
                filterGallery.visibility = View.VISIBLE
            } else {
                beautyLevelGroup.visibility = View.VISIBLE
                filterGallery.visibility = View.GONE
                checkBeautyLevelRadio()
            }
        }
        FilterRepository.loadFilters()
        // No swipe is in progress until the first onDown and onScroll set one.
        swipeDirection = -1
    }

    /**
     * Re-applies all four stored levels to data.filterChain, syncs the radios, then looks for the
     * filter whose id equals data.filterStartTime. If none matches, position ends at filters.size
     * and selectFilterAt ignores it, so no filter or transition is installed. With a match, the
     * selection is applied without rewriting filterStartTime or animating the name.
     */
    fun restoreState() {
        applySkinLevel()
        applyEyeLevel()
        applyWhitenLevel()
        applyFaceLevel()
        checkBeautyLevelRadio()
        var position = 0
        for (filter in filterAdapter.filters) {
            if (filter!!.id == data.filterStartTime) {
                break
            }
            position++
        }
        selectFilterAt(position, false)
    }

    /**
     * Ignores out-of-range positions. Otherwise it records the filter and, for taps, stores its id
     * and fades in its name. The transition always pairs this filter with the next one, wrapping:
     * with 8 filters, position 7 pairs with 0. The first call creates renderChain and inserts it
     * at the front of data.filterChain; later calls re-target it and add whatever renderers
     * transition returns.
     */
    private fun selectFilterAt(position: Int, updateName: Boolean) {
        if (position < 0 || position > filterAdapter.filters.size - 1) {
            return
        }
        val poster = filterAdapter.filters[position]
        filterIndex = position
        data.currentFilter = poster
        val current = data.currentFilter
        if (current != null && updateName) {
            data.filterStartTime = current.id
            animateFilterName(current.name!!)
        }
        val start = poster!!.renderer
        var target = position + 1
        if (target > filterAdapter.filters.size - 1) {
            target = 0
        }
        val end = filterAdapter.filters[target]!!.renderer
        if (renderChain == null) {
            renderChain = TransitionFilter()
            renderChain!!.transition(start, end)
            data.filterChain.addFilter(0, renderChain)
        } else {
            val trans = renderChain!!.transition(start, end)
            if (trans != null) {
                trans.forEach { transfer ->
                    data.filterChain.addRenderer(transfer)
                }
            }
        }
        // Marks the selection as no longer new and highlights it in the gallery.
        filterAdapter.saveHideFilterNewTag(data.currentFilter)
        filterAdapter.setSelectPosition(position)
    }

    /**
     * Each level that differs from the stored one is saved, re-applied to its filter, and followed
     * by a radio re-sync. Unchanged levels are skipped, so a re-fired radio listener carrying the
     * same values does no work.
     */
    private fun applyAllLevels(skinLevel: Int, whiteLevel: Int, eyeLevel: Int, faceLevel: Int) {
        if (data.skinLevel != skinLevel) {
            data.skinLevel = skinLevel
            applySkinLevel()
            checkBeautyLevelRadio()
        }
        if (data.whitenLevel != whiteLevel) {
            data.whitenLevel = whiteLevel
            applyWhitenLevel()
            checkBeautyLevelRadio()
        }
        if (data.eyeLevel != eyeLevel) {
            data.eyeLevel = eyeLevel
            applyFaceLevel()
            checkBeautyLevelRadio()
        }
        if (data.faceLevel != faceLevel) {
            data.faceLevel = faceLevel
            applyEyeLevel()
            checkBeautyLevelRadio()
        }
    }

    /**
     * Level 0 removes the renderer from data.filterChain and drops the filter, so the next
     * non-zero level builds a fresh one. Levels 1–5 create the filter once, add its renderer and
     * set its strength from the table; level 3 gives 0.8. The renderer must implement IAdjustable
     * and the level must be 0–5, or the cast or the array index throws.
     */
    private fun applySkinLevel() {
        if (data.skinLevel != 0) {
            if (data.skinFilter == null) {
                data.skinFilter = FilterManager.instance.createBaseFilter(1)
            }
            val skinFilter = data.skinFilter
            if (skinFilter != null) {
                data.filterChain.addFilter(skinFilter.renderer)
                (skinFilter.renderer as IAdjustable).adjust(skinLevels[data.skinLevel])
            }
        } else {
            val skinFilter = data.skinFilter
            if (skinFilter != null) {
                data.filterChain.removeFilter(skinFilter.renderer)
            }
            data.skinFilter = null
        }
    }

    /**
     * Follows the same add/remove pattern as applySkinLevel, using base filter 0 and whitenLevels;
     * level 2 gives 0.5.
     */
    private fun applyWhitenLevel() {
        if (data.whitenLevel != 0) {
            if (data.whitenFilter == null) {
                data.whitenFilter = FilterManager.instance.createBaseFilter(0)
            }
            val whitenFilter = data.whitenFilter
            if (whitenFilter != null) {
                data.filterChain.addFilter(whitenFilter.renderer)
                (whitenFilter.renderer as IAdjustable)
                        .adjust(whitenLevels[data.whitenLevel])
            }
        } else {
            val whitenFilter = data.whitenFilter
            if (whitenFilter != null) {
                data.filterChain.removeFilter(whitenFilter.renderer)
            }
            data.whitenFilter = null
        }
    }

    /**
     * Follows the same add/remove pattern, driven by data.faceLevel and faceLevels, with base
     * filter 2 held in data.eyeFilter; level 1 gives 0.55.
     */
    private fun applyEyeLevel() {
        if (data.faceLevel != 0) {
            if (data.eyeFilter == null) {
                data.eyeFilter = FilterManager.instance.createBaseFilter(2)
            }
            val eyeFilter = data.eyeFilter
            if (eyeFilter != null) {
                data.filterChain.addFilter(eyeFilter.renderer)
                (eyeFilter.renderer as IAdjustable)
                        .adjust(faceLevels[data.faceLevel])
            }
        } else {
            val eyeFilter = data.eyeFilter
            if (eyeFilter != null) {
                data.filterChain.removeFilter(eyeFilter.renderer)
            }
            data.eyeFilter = null
        }
    }

    /**
     * Follows the same add/remove pattern, driven by data.eyeLevel and eyeLevels, with base filter
     * 3 held in data.faceFilter; level 5 gives 0.56.
     */
    private fun applyFaceLevel() {
        if (data.eyeLevel != 0) {
            if (data.faceFilter == null) {
                data.faceFilter = FilterManager.instance.createBaseFilter(3)
            }
            val faceFilter = data.faceFilter
            if (faceFilter != null) {
                data.filterChain.addFilter(faceFilter.renderer)
                (faceFilter.renderer as IAdjustable)
                        .adjust(eyeLevels[data.eyeLevel])
            }
        } else {
            val faceFilter = data.faceFilter
            if (faceFilter != null) {
                data.filterChain.removeFilter(faceFilter.renderer)
            }
            data.faceFilter = null
        }
    }

    /**
     * Shows the label as the fade starts (alpha 0.9 to 1 over 1250 ms) and hides it when the fade
     * ends, so the name is visible only briefly. cancel() first stops a running fade, so a quick
     * second selection restarts it with the new text.
     */
    private fun animateFilterName(name: String?) {
        alphaAnimation.cancel()
        alphaAnimation.duration = 1250
        alphaAnimation.fillAfter = false
        alphaAnimation.repeatMode = Animation.REVERSE
        alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                currentFilterName.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                currentFilterName.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        currentFilterName.text = name
        currentFilterName.startAnimation(alphaAnimation)
    }

    /**
     * The three setters store the layouts that showPanel hides and hidePanel restores; a layout
     * set after the panel opens stays visible until the next close and reopen.
     */
    fun setPublishProtocol(publishLayoutProtocol: PublishLayoutProtocol) {
        this.publishProtocol = publishLayoutProtocol
    }

    fun setDraftProtocol(draftLayoutProtocol: DraftLayoutProtocol) {
        this.draftProtocol = draftLayoutProtocol
    }

    fun setTopBarProtocol(topBarProtocol: TopBarLayoutProtocol) {
        this.topBarProtocol = topBarProtocol
    }

    /**
     * Does nothing if the tool view is already visible, so the other layouts are hidden only once
     * per opening.
     */
    private fun showPanel() {
        if (!isPanelVisible()) {
            filterMask.visibility = View.VISIBLE
            setPanelVisible(true)
            publishProtocol?.hide()
            draftProtocol?.hide()
            topBarProtocol?.hide()
        }
    }

    /**
     * Returns true only when it actually closed the panel and restored the mask and the other
     * layouts; false means the panel was already closed.
     */
    private fun hidePanel(): Boolean {
        if (isPanelVisible()) {
            filterMask.visibility = View.GONE
            setPanelVisible(false)
            publishProtocol?.show()
            draftProtocol?.show()
            topBarProtocol?.show()
            return true
        }
        return false
    }

    /**
     * Panel visibility is read from beautyToolView, the view that setPanelVisible toggles.
     */
    private fun isPanelVisible(): Boolean {
        return beautyToolView.getVisibility() == View.VISIBLE
    }

    /**
     * Maps beautyMode to its stored level and checks the matching radio. In GALLERY mode level
     * stays 0, and a value outside 0–5 leaves the radios untouched.
     */
    private fun checkBeautyLevelRadio() {
        var level = 0
        when (beautyMode) {
            FACE -> level = data.skinLevel
            WHITE -> level = data.whitenLevel
            BUFFING -> level = data.eyeLevel
            SHAPE_FACE -> level = data.faceLevel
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
     * Opening always resets to the gallery view: checking filter_btn fires the tool listener,
     * which sets GALLERY mode. Closing only hides the tool view and leaves the gallery and level
     * group as they were.
     */
    private fun setPanelVisible(visible: Boolean) {
        if (visible) {
            beautyToolView.visibility = View.VISIBLE
            filterGallery.visibility = View.VISIBLE
            beautyLevelGroup.visibility = View.GONE
            if (data.currentFilter != null) {
                filterGallery.scrollToPosition(filterAdapter.filters.indexOf(data.currentFilter))
            } else {
                filterGallery.scrollToPosition(0)
            }
            filterGallery.scrollToPosition(0)
            beautyToolGroup.check(R.id.filter_btn)
        } else {
            beautyToolView.visibility = View.GONE
        }
    }

    /**
     * Animates scrollOffset to full screen width over 250 ms, feeding each value to renderChain as
     * a fraction. Only on the final frame, and only after a rightward swipe, does it step
     * filterIndex back one (wrapping 0 to the last filter) and commit it: store it, save its id,
     * show its name and highlight it. After a leftward swipe it only moves the transition and
     * leaves the selection unchanged.
     */
    private fun animateFilterForward() {
        val animator = ValueAnimator.ofInt(scrollOffset.toInt(), ScreenUtil.getScreenWidth())
        animator.addUpdateListener { animation ->
            val offset = animation.getAnimatedValue() as Int
            if (renderChain != null) {
                renderChain!!.adjust(offset * 1.0f / ScreenUtil.getScreenWidth())
            }
            if (offset == ScreenUtil.getScreenWidth() && swipeDirection == 1) {
                filterIndex--
                if (filterIndex < 0) {
                    filterIndex = filterAdapter.filters.size - 1
                }
                data.currentFilter = filterAdapter.filters[filterIndex]
                data.filterStartTime = data.currentFilter!!.id
                animateFilterName(data.currentFilter!!.name)
                filterAdapter.saveHideFilterNewTag(data.currentFilter)
                filterAdapter.setSelectPosition(filterIndex)
            }
            scrollOffset = offset.toFloat()
        }
        animator.setDuration(250L)
        animator.start()
    }

    /**
     * Mirrors animateFilterForward but settles at 0. Only after a leftward swipe does it step
     * filterIndex forward (wrapping the last filter to 0) and commit it; after a rightward swipe
     * it snaps back to the current filter.
     */
    private fun animateFilterBackward() {
        var animator = ValueAnimator.ofInt(scrollOffset.toInt(), 0)
        animator.addUpdateListener { animation ->
            val offset = animation.getAnimatedValue() as Int
            if (renderChain != null) {
                renderChain!!.adjust(offset * 1.0f / ScreenUtil.getScreenWidth())
            }
            if (offset == 0 && swipeDirection == 0) {
                filterIndex++
                if (filterIndex >= filterAdapter.filters.size) {
                    filterIndex = 0
                }
                data.currentFilter = filterAdapter.filters[filterIndex]
                data.filterStartTime = data.currentFilter!!.id
                filterAdapter.saveHideFilterNewTag(data.currentFilter)
                animateFilterName(data.currentFilter!!.name)
                filterAdapter.setSelectPosition(filterIndex)
            }
            scrollOffset = offset.toFloat()
        }
        animator.setDuration(250)
        animator.start()
    }

    /**
     * Feeds the gesture detector, then on ACTION_UP decides where the transition settles. Every
     * listener override returns the superclass result, which is false for SimpleOnGestureListener,
     * so the release branch runs. A fling goes by direction; otherwise drag distance decides. On a
     * 1080-px screen, dragging left 700 px leaves scrollOffset at 380, under 540, so it settles at
     * 0 and commits the next filter. Dragging right 300 px leaves 300, also under 540, so it
     * settles at 0 and keeps the current filter.
     */
    fun handleTouchEvent(event: MotionEvent) {
        val consumed = gestureDetector.onTouchEvent(event)
        if (!consumed) {
            val action = event.getAction()
            when (action) {
                MotionEvent.ACTION_UP -> {
                    if (isFling) {
                        if (swipeDirection == 1) {
                            animateFilterForward()
                        } else {
                            animateFilterBackward()
                        }
                    } else {
                        // A tap without a scroll never set a direction, so there is nothing to
                        // settle.
                        if (swipeDirection == -1) {
                            return
                        }
                        if (scrollOffset > ScreenUtil.getScreenWidth() / 2) {
                            animateFilterForward()
                        } else {
                            animateFilterBackward()
                        }
                    }
                }
            }
        }
    }

    /**
     * Throws if the filter at that position or its renderer is null.
     */
    private fun getFilterRenderAt(position: Int): GlFilter {
        return filterAdapter.filters[position]!!.renderer!!
    }

    /**
     * Turns one horizontal gesture into a filter transition. onDown resets the state, the first
     * onScroll picks the direction and sets up the renderer pair, later scrolls move the fraction,
     * and onFling can override the position-based decision.
     */
    inner class ScrollGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(e: MotionEvent): Boolean {
            swipeDirection = -1
            touchStartX = e.getX()
            isFling = false
            return super.onDown(e)
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Only the first scroll of a gesture picks the direction, from where the finger is
            // relative to the down point; a move of exactly 0 counts as rightward.
            if (swipeDirection == -1) {
                if (e2.getX() - touchStartX < 0) {
                    swipeDirection = 0
                    var targetIndex = filterIndex + 1
                    if (targetIndex > filterAdapter.filters.size - 1) {
                        targetIndex = 0
                    }
                    val start = getFilterRenderAt(filterIndex)
                    val end = getFilterRenderAt(targetIndex)
                    // Leftward swipe: the pair is (current, next) and the offset starts at full
                    // width, so dragging left lowers it toward 0.
                    scrollOffset = ScreenUtil.getScreenWidth().toFloat()
                    if (renderChain != null) {
                        val trans = renderChain!!.transition(start, end)
                        trans?.forEach { transfer -> data.filterChain.addRenderer(transfer) }
                    }
                } else {
                    swipeDirection = 1
                    var targetIndex = filterIndex - 1
                    if (targetIndex < 0) {
                        targetIndex = filterAdapter.filters.size - 1
                    }
                    val start = getFilterRenderAt(targetIndex)
                    val end = getFilterRenderAt(filterIndex)
                    // Rightward swipe: the pair is (previous, current) and the offset starts at 0,
                    // rising as the finger moves right.
                    scrollOffset = 0f
                    if (renderChain != null) {
                        val trans = renderChain!!.transition(start, end)
                        trans?.forEach { transfer -> data.filterChain.addRenderer(transfer) }
                    }
                }
            }
            // distanceX is the previous x minus the current x, so moving left shrinks the offset
            // and moving right grows it.
            scrollOffset -= distanceX
            if (renderChain != null) {
                renderChain!!.adjust(scrollOffset.toInt() * 1.0f / ScreenUtil.getScreenWidth())
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Only a mostly horizontal fling counts. Beyond 2000 px/s its sign sets the direction;
            // a slower one keeps the direction chosen by the scroll but still settles by direction
            // rather than by distance.
            if (abs(velocityY) < abs(velocityX)) {
                isFling = true
                if (velocityX > 2000) {
                    swipeDirection = 1
                } else if (velocityX < -2000) {
                    swipeDirection = 0
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }

    companion object {
        /**
         * Strength per level 0–5, indexed by the stored level. The first entry of each table is
         * never read, because level 0 removes the filter instead of adjusting it.
         */
        private val skinLevels = floatArrayOf(0f, 0.4f, 0.65f, 0.8f, 0.9f, 1f)
        private val whitenLevels = floatArrayOf(0f, 0.3f, 0.5f, 0.7f, 0.9f, 1f)
        private val eyeLevels = floatArrayOf(0.5f, 0.52f, 0.53f, 0.54f, 0.55f, 0.56f)
        private val faceLevels = floatArrayOf(0.5f, 0.55f, 0.6f, 0.63f, 0.65f, 0.7f)
        /**
         * Values for beautyMode; this class relies only on their being distinct.
         */
        private const val GALLERY = 10000
        private const val FACE = 10001
        private const val WHITE = 10002
        private const val BUFFING = 10003
        private const val SHAPE_FACE = 10004
    }
}
