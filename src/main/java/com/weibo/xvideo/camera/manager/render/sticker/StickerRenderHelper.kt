/*
 * Tracks per-frame animation state for a sticker's components and turns that state into the
 * bitmaps to draw on each frame. Six insertion-ordered maps share one key: a component paired with
 * a face for face-bound types 0 and 2, or with null for other types. refreshEntries keeps those
 * keys in step with the current faces. buildBitmaps then emits bitmaps for the current frame
 * indices and advances them. Trigger actions read and rewrite the same maps between calls, and
 * setting a new sticker wipes all of this state.
 */
package com.weibo.xvideo.camera.manager.render.sticker

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Pair
import com.weibo.lib.glcore.util.BitmapUtil
import com.weibo.xvideo.camera.manager.render.face.Face
import java.util.LinkedHashMap

class StickerRenderHelper(context: Context, private val render: StickerRender) {
    /**
     * Current frame index into the component's resource list. A negative value keeps the entry out
     * of buildBitmaps, and an index past the end of the list yields no bitmap.
     */
    val frameIndices: MutableMap<Pair<Sticker.Component, Face?>, Int> = LinkedHashMap()
    /**
     * How many times the current frame has been emitted since the last advance; advanceFrame
     * compares this with the repeat count it derives from the target fps.
     */
    private val shownCounts: MutableMap<Pair<Sticker.Component, Face?>, Int> = LinkedHashMap()

    /**
     * Trigger value seen on the previous check, which trigger actions use to detect rising and
     * falling edges.
     */
    val triggerStates: MutableMap<Pair<Sticker.Component, Face?>, Boolean> = LinkedHashMap()
    /**
     * Index held before the last advance. A value above frameIndices means the animation just
     * restarted at 0, and trigger actions treat that as the end of a playback.
     */
    val previousFrames: MutableMap<Pair<Sticker.Component, Face?>, Int> = LinkedHashMap()
    val activeFlags: MutableMap<Pair<Sticker.Component, Face?>, Boolean> = LinkedHashMap()
    /**
     * Finished playbacks, counted by trigger actions; several of them freeze the component once
     * this reaches 1.
     */
    val playCounts: MutableMap<Pair<Sticker.Component, Face?>, Int> = LinkedHashMap()

    private var mCurrentSticker: Sticker? = null

    private val mContext: Context = context.applicationContext

    fun setCurrentSticker(sticker: Sticker?) {
        this.mCurrentSticker = sticker
        clearAll()
    }

    fun clearAll() {
        triggerStates.clear()
        previousFrames.clear()
        activeFlags.clear()
        playCounts.clear()
        frameIndices.clear()
        shownCounts.clear()
    }

    /**
     * Drops keys bound to a face that is no longer in faces. A null faces array drops every
     * face-bound key, while keys with a null face always stay. A face's state is lost here, so a
     * face that reappears starts again from the defaults.
     */
    private fun <T> removeStaleFaces(map: MutableMap<Pair<Sticker.Component, Face?>, T>, faces: Array<Face>?) {
        val staleKeys = map.entries.map { it.key }
                .filter { key ->
                    val face = key.second
                    face != null && (faces?.any { it == face } != true)
                }
        staleKeys.forEach { map.remove(it) }
    }

    // 不存在时以默认值插入, 已存在时重新插入以移到末尾
    private fun ensureEntry(pair: Pair<Sticker.Component, Face?>) {
        // Every map gets the same treatment, so all six always hold the same keys. Reinserting an
        // existing key moves it to the end, so map order follows the latest refresh order, which
        // is also the order of the bitmaps returned.
        if (!frameIndices.containsKey(pair)) {
            frameIndices[pair] = 0
        } else {
            frameIndices[pair] = frameIndices.remove(pair)!!
        }
        if (!shownCounts.containsKey(pair)) {
            shownCounts[pair] = 0
        } else {
            shownCounts[pair] = shownCounts.remove(pair)!!
        }
        if (!activeFlags.containsKey(pair)) {
            activeFlags[pair] = false
        } else {
            activeFlags[pair] = activeFlags.remove(pair)!!
        }
        if (!triggerStates.containsKey(pair)) {
            triggerStates[pair] = false
        } else {
            triggerStates[pair] = triggerStates.remove(pair)!!
        }
        if (!previousFrames.containsKey(pair)) {
            previousFrames[pair] = 0
        } else {
            previousFrames[pair] = previousFrames.remove(pair)!!
        }
        if (!playCounts.containsKey(pair)) {
            playCounts[pair] = 0
        } else {
            playCounts[pair] = playCounts.remove(pair)!!
        }
    }

    // faces不包含的需要去除
    private fun refreshEntries(faces: Array<Face>?) {
        removeStaleFaces(frameIndices, faces)
        removeStaleFaces(shownCounts, faces)
        removeStaleFaces(activeFlags, faces)
        removeStaleFaces(triggerStates, faces)
        removeStaleFaces(previousFrames, faces)
        removeStaleFaces(playCounts, faces)
        // Keys come from componentResourceMap in its own order, then in face order; face-bound
        // types get no entries when faces is null.
        mCurrentSticker!!.componentResourceMap!!.keys
                .forEach { component ->
                    if (component.type == 0 || component.type == 2) {
                        faces?.map { face -> Pair(component, face) }
                                ?.forEach { pair ->
                                    ensureEntry(pair)
                                }
                    } else {
                        ensureEntry(Pair(component, null))
                    }
                }
    }

    /**
     * Returns null if there is no sticker or resource map. Otherwise it refreshes the keys,
     * collects one bitmap for each entry whose frame loads, and then advances frames so the next
     * call shows the next image.
     */
    fun buildBitmaps(faces: Array<Face>?): Map<Pair<Sticker.Component, Face?>, Bitmap>? {
        if (mCurrentSticker == null || mCurrentSticker!!.componentResourceMap == null) {
            return null
        }
        refreshEntries(faces)
        val cache = render.getBitmapCache()
        val bitmapsToRender = LinkedHashMap<Pair<Sticker.Component, Face?>, Bitmap>()
        frameIndices.entries
                .filter { it.value >= 0 }
                .forEach { entry ->
                    val component = entry.key.first
                    val index = entry.value
                    val frames = mCurrentSticker!!.componentResourceMap!![component]
                    if (frames != null && frames.size > index) {
                        val frame = frames[index]
                        // Bitmaps are cached by frame path. A failed load or an empty path skips
                        // only this entry, and that entry's shown count stays unchanged.
                        var bitmap = cache.get(frame)
                        if (bitmap == null) {
                            bitmap = BitmapUtil.loadBitmap(mContext, frame, component.width, component.height)
                            if (bitmap != null && !TextUtils.isEmpty(frame)) {
                                cache.put(frame, bitmap)
                            } else {
                                return@forEach
                            }
                        }
                        bitmapsToRender[entry.key] = bitmap
                        shownCounts[entry.key] = shownCounts[entry.key]!!.plus(1)
                    }
                }
        // Frames advance only for components in the component list, not for resource-map keys.
        // Each such component must also be a resource-map key, because advanceFrame reads entries
        // that only refreshEntries creates.
        mCurrentSticker!!.component!!
                .forEach { component ->
                    if (component.type == 0 || component.type == 2) {
                        faces?.map { face -> Pair(component, face) }
                                ?.forEach { pair ->
                                    advanceFrame(pair)
                                }
                    } else {
                        advanceFrame(Pair(component, null))
                    }
                }
        return bitmapsToRender
    }

    /**
     * With a positive target fps, the component's own rate is 1000 * length / duration, rounded.
     * Each frame is emitted needFrameTime times before the index moves by step. Example: length
     * 20, duration 1000 and fps 30 give rate 20, needFrameTime 2 and step 1, so each image shows
     * twice. Length 60 at fps 15 gives rate 60, needFrameTime 0 and step 4, so the index moves
     * four frames on every call.
     */
    private fun advanceFrame(pair: Pair<Sticker.Component, Face?>) {
        val component = pair.first
        val fps = render.targetFps
        if (fps > 0) {
            val fpsPerComp = Math.round(1000 * component.length.toFloat() / component.duration).toFloat()
            var needFrameTime = Math.round(fps * 1.0f / fpsPerComp)
            val step = Math.max(1, Math.round(fpsPerComp * 1.0f / fps))
            if (needFrameTime <= shownCounts[pair]!!) {
                shownCounts[pair] = 0
                var frame = frameIndices[pair]!! + step
                // Overshooting the last index restarts at 0 instead of wrapping modulo: with
                // length 60, 56 + 4 gives 0. previousFrames then exceeds the index, which marks
                // the restart.
                frame = if (frame > component.length - 1) 0 else frame
                previousFrames[pair] = frameIndices[pair]!!
                frameIndices[pair] = frame
            }
        } else {
            // Without a positive target fps, the frame moves by one on every call.
            var frame = frameIndices[pair]!! + 1
            frame = if (frame > component.length - 1) 0 else frame
            previousFrames[pair] = frameIndices[pair]!!
            frameIndices[pair] = frame
        }
    }
}
