/*
 * Turns the current Effect's filter entries into a chain of GL renders inside this group render,
 * and rebuilds that chain whenever the effect or its variant index changes. applyEffect stores the
 * effect and the sticker trigger listener, resets to variant 0, then calls clearFilters followed
 * by buildFilters. nextEffect cycles the variant index and rebuilds the same way. clearFilters
 * empties the input, all and output render lists and defers releasing the old renders to the draw
 * thread. setFaces passes face data on to whichever renders in the built chain accept it.
 */
package com.weibo.xvideo.camera.manager.render.effect

import android.content.Context
import android.text.TextUtils

import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.render.extra.GroupFilterRender
import com.weibo.lib.render.extra.MultiBitmapInputRender
import com.weibo.xvideo.camera.manager.render.IRequireFace
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceBuffingRender
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceEnlargeEyeRender
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceSlimFaceRender
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceWhiteningRender
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerRender
import com.weibo.xvideo.camera.manager.render.sticker.trigger.OnTriggerStartListener

/**
 * 按特效配置构建滤镜链
 */
class EffectRender(private val mContext: Context) : GroupFilterRender(), IRequireFace {

    // 当前展示的特效
    var effect: Effect? = null
        /**
         * Only applyEffect assigns this. nextEffect and buildFilters read it to choose the filters
         * for the current variant.
         */
        private set
    private var triggerStartListener: OnTriggerStartListener? = null
    // 当前特效的序号
    private var currentIndex = 0

    fun applyEffect(effect: Effect?) {
        applyEffect(effect, null)
    }

    override fun destroy() {
        super.destroy()
        // The chain is cleared here only when a variant other than 0 is selected.
        if (currentIndex != 0) {
            currentIndex = 0
            clearFilters()
        }
    }

    fun nextEffect() {
        // Throws if no effect has been applied.
        val effect = effect!!
        if (effect.count > 1) {
            // The index wraps around: with count 3, index 2 becomes 3 % 3 = 0. Effects with a
            // count of 1 or less are left as they are.
            currentIndex = (++currentIndex) % effect.count
            clearFilters()
            buildFilters()
        }
    }

    private fun clearFilters() {
        synchronized(inputRenders) { inputRenders.clear() }
        synchronized(allRenders) {
            // The copy is released later on the draw thread, where the renders' GL resources live.
            // allRenders is cleared immediately, so the copy is what keeps those renders reachable
            // until then.
            val renders = ArrayList(allRenders)
            runOnDraw(Runnable {
                for (render in renders) {
                    render.release()
                }
            })
            allRenders.clear()
        }
        synchronized(outputRenders) { outputRenders.clear() }
    }

    /**
     * Renders are wired in the order their filters appear in the effect's list. If no filter
     * matches, or the effect has no filter list, nothing is added and the group has no input or
     * output render.
     */
    private fun buildFilters() {
        val renders = ArrayList<GLRender>()
        if (effect?.filter != null) {
            // 序号为 -1 的滤镜对所有序号生效
            val filters = effect!!.filter!!
                    .filterTo(ArrayList()) { it.index == currentIndex || it.index == -1 }
            for (filter in filters) {
                // Each strength is scaled by 1/100 before adjust, so a strength of 50 becomes 0.5.
                // Type codes not handled below add no render.
                when (filter.type) {
                    0 -> {
                        val faceBuffingRender = FaceBuffingRender()
                        faceBuffingRender.adjust(filter.strength / 100f)
                        renders.add(faceBuffingRender)
                    }
                    1 -> {
                        val faceEnlargeEyeRender = FaceEnlargeEyeRender()
                        faceEnlargeEyeRender.adjust(filter.strength / 100f)
                        renders.add(faceEnlargeEyeRender)
                    }
                    3 -> {
                        val whiteningRender = FaceWhiteningRender()
                        whiteningRender.adjust(filter.strength / 100f)
                        renders.add(whiteningRender)
                    }
                    2 -> {
                        val faceSlimFaceRender = FaceSlimFaceRender()
                        faceSlimFaceRender.adjust(filter.strength / 100f)
                        renders.add(faceSlimFaceRender)
                    }
                    4 -> {
                        // 贴纸滤镜类型
                        val stickerRender = StickerRender(mContext)
                        val sticker = Sticker()
                        sticker.component = filter.component
                        sticker.faceCount = filter.face_count
                        sticker.componentResourceMap = filter.componentResourceMap
                        stickerRender.setSticker(sticker)
                        // The listener is read when the chain is built, so applyEffect assigns it
                        // before calling buildFilters. nextEffect reuses the last one stored.
                        stickerRender.setTriggerStartListener(triggerStartListener)
                        renders.add(stickerRender)
                    }
                    5 -> {
                        val multiBitmapInputRender = MultiBitmapInputRender()
                        // The texture paths and any non-empty shader sources are set before the
                        // render is added. An empty shader string leaves the render's own shader
                        // in place.
                        if (filter.textures != null) {
                            multiBitmapInputRender.setInputPaths(mContext, filter.textures!!.toTypedArray())
                        }
                        if (!TextUtils.isEmpty(filter.fshader)) {
                            multiBitmapInputRender.setFragmentShader(filter.fshader)
                        }
                        if (!TextUtils.isEmpty(filter.vshader)) {
                            multiBitmapInputRender.setVertexShader(filter.vshader)
                        }
                        renders.add(multiBitmapInputRender)
                    }
                    else -> {
                    }
                }
            }
            when {
                // A single render is both the group's input and its output, and it draws straight
                // into this group.
                renders.size == 1 -> {
                    // Each built render is cast to FilterRender, so a render of any other type
                    // throws here.
                    val filter = renders[0] as FilterRender
                    filter.addTarget(this)
                    addInputRender(filter)
                    addOutputRender(filter)
                }
                renders.size == 2 -> {
                    val filter1 = renders[0] as FilterRender
                    val filter2 = renders[1] as FilterRender
                    filter1.addTarget(filter2)
                    filter2.addTarget(this)
                    addInputRender(filter1)
                    addOutputRender(filter2)
                }
                // For renders A, B and C, the links are A to B, B to C and C to this group. A is
                // the input, C is the output, and addRender registers only A and B, because the
                // loop stops before the last render.
                renders.size > 2 -> {
                    val first = renders[0] as FilterRender
                    val last = renders[renders.size - 1] as FilterRender
                    addInputRender(first)
                    for (i in 0 until renders.size - 1) {
                        val current = renders[i] as FilterRender
                        val next = renders[i + 1] as FilterRender
                        current.addTarget(next)
                        addRender(current)
                    }
                    last.addTarget(this)
                    addOutputRender(last)
                }
            }
        }
    }

    /**
     * Passing null for the listener leaves sticker renders without a trigger listener. The
     * one-argument overload does exactly that.
     */
    fun applyEffect(effect: Effect?, listener: OnTriggerStartListener?) {
        this@EffectRender.effect = effect
        triggerStartListener = listener
        currentIndex = 0
        clearFilters()
        buildFilters()
    }

    /**
     * Only renders that implement IRequireFace receive the faces, in the order they appear in
     * allRenders.
     */
    override fun setFaces(faces: Array<Face>?) {
        val renders = allRenders
        for (render in renders) {
            if (render is IRequireFace) {
                render.setFaces(faces)
            }
        }
    }
}
