/*
 * Groups inner filters into one multi-input render and routes each incoming texture according to
 * the render it came from. The inner FBOs are resized and released together with this render.
 * Subclasses register inner renders through addFilter or addPassThroughFilter before textures
 * arrive, because routing checks those lists.
 */
package com.weibo.xvideo.camera.manager.render.renders.common

import com.weibo.lib.glcore.FBORender
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.glcore.GLRender

/**
 * Description:复合多纹理滤镜
 */
abstract class CompositeMultiPixelRender(numOfInputs: Int) : MultiInputPixelRender(numOfInputs) {

    private val filterRenders = mutableListOf<FilterRender>()
    private val passThroughFilters = mutableListOf<FBORender>()
    private val inputFilters = mutableListOf<FBORender>()
    /**
     * Every registered inner render, held without duplicates; these are the renders resized in
     * onSizeChanged and released in release.
     */
    private val fboFilters = mutableListOf<FBORender>()

    override fun release() {
        super.release()
        fboFilters.forEach {
            it.release()
        }
    }

    /**
     * Textures from an input filter go to this render and to every inner filter, but only the
     * first time that source is accepted. Textures from a pass-through filter go only to this
     * render. Textures from any other source are forwarded only to the inner filters.
     */
    override fun onTextureAcceptable(texture: Int, source: GLRender) {
        if (inputFilters.contains(source)) {
            if (!acceptedRenders.contains(source)) {
                super.onTextureAcceptable(texture, source)
                filterRenders.forEach {
                    it.onTextureAcceptable(texture, source)
                }
            }
        } else if (passThroughFilters.contains(source)) {
            super.onTextureAcceptable(texture, source)
        } else {
            filterRenders.forEach {
                it.onTextureAcceptable(texture, source)
            }
        }
    }

    protected fun addFbo(filter: FBORender) {
        if (!fboFilters.contains(filter)) {
            fboFilters.add(filter)
        }
    }

    protected fun addFilter(filter: FilterRender) {
        filterRenders.add(filter)
        addFbo(filter)
    }

    protected fun addPassThroughFilter(filter: FBORender) {
        passThroughFilters.add(filter)
        addFbo(filter)
    }

    /**
     * Inner renders are resized before this render's own size is updated.
     */
    override fun onSizeChanged(width: Int, height: Int) {
        fboFilters.forEach {
            it.onSizeChanged(width, height)
        }
        super.onSizeChanged(width, height)
    }
}
