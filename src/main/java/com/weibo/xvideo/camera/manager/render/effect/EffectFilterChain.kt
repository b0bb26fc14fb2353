/*
 * Builds and swaps a chain of GL filters from an EffectConfig inside a FilterGroup. Setting an
 * effect or stepping to the next variant clears the current filters and then rebuilds them from
 * the config. clearFilters hands the old filters to a task queued with runOnDraw, which releases
 * them. rebuildFilters keeps the entries whose index matches currentIndex or is -1 and creates one
 * filter per supported type. It links them in order: the first becomes the group's next filter,
 * and the last targets the group and becomes its end filter. Face results reach the filters
 * through setFaces.
 */
package com.weibo.xvideo.camera.manager.render.effect

import android.content.Context
import android.text.TextUtils
import com.weibo.lib.glcore.GlFilter
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.render.extra.FilterGroup
import com.weibo.lib.render.extra.MultiTextureFilter
import com.weibo.xvideo.camera.manager.render.IRequireFace
import com.weibo.xvideo.camera.manager.render.beautify.BrightnessFilter
import com.weibo.xvideo.camera.manager.render.beautify.EyeEnlargeFilter
import com.weibo.xvideo.camera.manager.render.beautify.FaceSlimFilter
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceBuffingRender
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerRenderer
import com.weibo.xvideo.camera.manager.render.sticker.trigger.OnTriggerStartListener

class EffectFilterChain(private val mContext: Context) : FilterGroup(), IRequireFace {

    private var effectConfig: EffectConfig? = null
    private var listener: OnTriggerStartListener? = null
    var effect: EffectConfig?
        get() = effectConfig
        set(effectConfig) { setEffectWithListener(effectConfig, null) }

    /**
     * Variant of the config being shown; it stays in 0 until count, and entries whose index is -1
     * join every variant.
     */
    private var currentIndex = 0

    /**
     * The listener is stored before rebuilding because rebuildFilters hands it to each
     * StickerRenderer it creates. The index restarts at 0 for any new config; a null config leaves
     * an empty chain.
     */
    fun setEffectWithListener(effectConfig: EffectConfig?, listener: OnTriggerStartListener?) {
        this.effectConfig = effectConfig
        this.listener = listener
        currentIndex = 0
        clearFilters()
        rebuildFilters()
    }

    override fun destroy() {
        super.destroy()
        if (currentIndex != 0) {
            currentIndex = 0
            clearFilters()
        }
    }

    fun nextEffect() {
        // Needs an effect to be set, since the !! throws on null. With count 3 the index goes 0,
        // 1, 2, 0; with count 1 or less nothing is rebuilt.
        effectConfig!!.let {
            if (it.count > 1) {
                currentIndex++
                currentIndex %= it.count
                clearFilters()
                rebuildFilters()
            }
        }
    }

    /**
     * The old filters are copied before the clear and released later through runOnDraw, so the GL
     * objects are freed on the render thread rather than on the caller's.
     */
    private fun clearFilters() {
        // Only the members of filters get released; nextFilters and endFilters are just emptied,
        // each under its own lock.
        synchronized(nextFilters) { nextFilters.clear() }
        synchronized(filters) {
            val filters = ArrayList(filters)
            runOnDraw(FilterReleaseTask(filters))
            this.filters.clear()
        }
        synchronized(endFilters) { endFilters.clear() }
    }

    private fun rebuildFilters() {
        val filters = ArrayList<GlFilter>()
        effectConfig?.let {
            it.filter?.let {
                // A filter entry applies when its index equals the current variant or is -1; entry
                // types not matched below are skipped.
                it.filter { it.index == currentIndex || it.index == -1 }
                    .forEach {
                        when (it.type) {
                            EffectConfig.Filter.TYPE_SKIN_SMOOTH -> {
                                val filter = FaceBuffingRender()
                                // Strength is given as a percentage, so 60 becomes 0.6.
                                filter.adjust(it.strength / 100f)
                                filters.add(filter)
                            }
                            EffectConfig.Filter.TYPE_EYE_ENLARGE -> {
                                val filter = EyeEnlargeFilter()
                                filter.adjust(it.strength / 100f)
                                filters.add(filter)
                            }
                            EffectConfig.Filter.TYPE_FACE_SLIM -> {
                                val filter = FaceSlimFilter()
                                filter.adjust(it.strength / 100f)
                                filters.add(filter)
                            }
                            EffectConfig.Filter.TYPE_BRIGHTNESS -> {
                                val filter = BrightnessFilter()
                                filter.adjust(it.strength / 100f)
                                filters.add(filter)
                            }
                            EffectConfig.Filter.TYPE_STICKER -> {
                                val filter = StickerRenderer(mContext)
                                val sticker = Sticker()
                                sticker.infos = it.components
                                sticker.faceCount = it.faceCount
                                sticker.paths = it.textureMap
                                filter.sticker = sticker
                                filter.triggerStartListener = listener
                                filters.add(filter)
                            }
                            EffectConfig.Filter.TYPE_MULTI_TEXTURE -> {
                                val filter = MultiTextureFilter()
                                it.textures?.let {
                                    filter.setAssetNames(mContext, it.toTypedArray())
                                }
                                // Null or empty shader sources are skipped, leaving whatever
                                // shader the filter already has.
                                if (!TextUtils.isEmpty(it.fragmentShader)) {
                                    filter.setFragmentShader(it.fragmentShader)
                                }
                                if (!TextUtils.isEmpty(it.vertexShader)) {
                                    filter.setVertexShader(it.vertexShader)
                                }
                                filters.add(filter)
                            }
                        }
                    }
            }
        }
        // With one filter, it targets the group and is both the next and the end filter. With two,
        // the first feeds the second and the second feeds the group. An empty list links nothing.
        if (filters.size == 1) {
            filters[0].apply {
                addTarget(this@EffectFilterChain)
                addNextFilter(this)
                addEndFilter(this)
            }
        } else if (filters.size == 2) {
            val first = filters[0]
            val second = filters[1]
            first.addTarget(second)
            second.addTarget(this@EffectFilterChain)
            addNextFilter(first)
            addEndFilter(second)
        } else if (filters.size > 2) {
            // For three filters A, B and C: A targets B, B targets C and C targets the group. A
            // and B go through addFilter, A is the next filter and C is the end filter.
            val first = filters[0]
            val last = filters[filters.size - 1]
            addNextFilter(first)
            for (i in 0 until filters.size - 1) {
                val now = filters[i]
                val next = filters[i + 1]
                now.addTarget(next)
                addFilter(now)
            }
            last.addTarget(this@EffectFilterChain)
            addEndFilter(last)
        }
    }

    override fun setFaces(faces: Array<Face>?) {
        // Passes the same array, possibly null, to each member of filters that implements
        // IRequireFace.
        filters.filter { it is IRequireFace }.forEach { (it as IRequireFace).setFaces(faces) }
    }

    /**
     * Runs on the render thread via runOnDraw and calls release on every filter in its own copy of
     * the list.
     */
    private class FilterReleaseTask(private val list: ArrayList<GLRender>) : Runnable {
        override fun run() {
            list.forEach { it.release() }
        }
    }
}
