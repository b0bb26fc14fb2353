/*
 * Tracks animation frame state for each part of a sticker and returns the bitmap for each part's
 * current frame. Six maps share the same keys, a pair of sticker info and face (null for face-less
 * parts), and are kept in step. Each getBitmaps call first syncs keys with the faces present, then
 * loads each key's current frame through the renderer's bitmap cache, then advances every frame.
 * Until a sticker with paths is set through setStickerInfo, getBitmaps returns null.
 */
package com.weibo.xvideo.camera.manager.render.sticker

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Pair
import com.weibo.lib.glcore.util.BitmapUtil
import com.weibo.xvideo.camera.manager.render.face.Face

class StickerFrameManager(context: Context, private val mStickerRender: StickerRenderer) {

    private val appContext = context.applicationContext
    private var stickerInfo: Sticker? = null
    /**
     * Current frame per key, an index into that info's path list; starts at 0.
     */
    var frameIndexes: MutableMap<Pair<Sticker.StickerInfo, Face?>, Int> = LinkedHashMap()
    /**
     * Render frames since the key's last advance, counted only when a bitmap was produced.
     */
    var frameTicks: MutableMap<Pair<Sticker.StickerInfo, Face?>, Int> = LinkedHashMap()
    var finishedFlags: MutableMap<Pair<Sticker.StickerInfo, Face?>, Boolean> = LinkedHashMap()
    var prevFrameIndexes: MutableMap<Pair<Sticker.StickerInfo, Face?>, Int> = LinkedHashMap()
    var pendingFlags: MutableMap<Pair<Sticker.StickerInfo, Face?>, Boolean> = LinkedHashMap()
    var prevTicks: MutableMap<Pair<Sticker.StickerInfo, Face?>, Int> = LinkedHashMap()

    fun setStickerInfo(stickerInfo: Sticker?) {
        this.stickerInfo = stickerInfo
        // Clears every map so keys of the previous sticker never carry into the new one.
        reset()
    }

    fun reset() {
        finishedFlags.clear()
        prevFrameIndexes.clear()
        pendingFlags.clear()
        prevTicks.clear()
        frameIndexes.clear()
        frameTicks.clear()
    }

    // Drops entries bound to faces that are no longer present; face-less entries are kept.
    private fun <T> removeUnused(target: MutableMap<Pair<Sticker.StickerInfo, Face?>, T>, faces: Array<Face>?) {
        val keysToRemove = mutableListOf<Pair<Sticker.StickerInfo, Face?>>()
        for (key in target.keys) {
            val face = key.second ?: continue
            // A null faces array counts as no faces, so every face-bound key is dropped.
            val exists = faces?.any { it == face } == true
            if (!exists) {
                keysToRemove.add(key)
            }
        }
        // Removal waits until iteration ends, since removing from a map while iterating its keys
        // throws ConcurrentModificationException.
        keysToRemove.forEach { target.remove(it) }
    }

    // Adds missing keys with initial values; existing keys are re-inserted to move them to the end of the insertion order.
    private fun ensureKey(key: Pair<Sticker.StickerInfo, Face?>) {
        if (!frameIndexes.containsKey(key)) {
            frameIndexes[key] = 0
        } else {
            frameIndexes.remove(key)?.let { frameIndexes[key] = it }
        }
        if (!frameTicks.containsKey(key)) {
            frameTicks[key] = 0
        } else {
            frameTicks.remove(key)?.let { frameTicks[key] = it }
        }
        if (!pendingFlags.containsKey(key)) {
            pendingFlags[key] = false
        } else {
            pendingFlags.remove(key)?.let { pendingFlags[key] = it }
        }
        if (!finishedFlags.containsKey(key)) {
            finishedFlags[key] = false
        } else {
            finishedFlags.remove(key)?.let { finishedFlags[key] = it }
        }
        if (!prevFrameIndexes.containsKey(key)) {
            prevFrameIndexes[key] = 0
        } else {
            prevFrameIndexes.remove(key)?.let { prevFrameIndexes[key] = it }
        }
        if (!prevTicks.containsKey(key)) {
            prevTicks[key] = 0
        } else {
            prevTicks.remove(key)?.let { prevTicks[key] = it }
        }
    }

    private fun syncKeys(faces: Array<Face>?) {
        removeUnused(frameIndexes, faces)
        removeUnused(frameTicks, faces)
        removeUnused(pendingFlags, faces)
        removeUnused(finishedFlags, faces)
        removeUnused(prevFrameIndexes, faces)
        removeUnused(prevTicks, faces)
        // Relies on stickerInfo and its paths being non-null; getBitmaps checks both before
        // calling.
        for (info in stickerInfo!!.paths!!.keys) {
            when (info.type) {
                0, 2 -> {
                    // Types 0 and 2 get one key per face, none when faces is null; any other type
                    // gets a single key with a null face.
                    faces?.map { Pair<Sticker.StickerInfo, Face?>(info, it) }?.forEach { ensureKey(it) }
                }
                else -> ensureKey(Pair(info, null))
            }
        }
    }

    fun getBitmaps(faces: Array<Face>?): Map<Pair<Sticker.StickerInfo, Face?>, Bitmap>? {
        val stickerInfo = stickerInfo ?: return null
        val paths = stickerInfo.paths ?: return null
        syncKeys(faces)
        val cache = mStickerRender.getBitmapCache()
        val bitmaps = mutableMapOf<Pair<Sticker.StickerInfo, Face?>, Bitmap>()
        frameIndexes.forEach { (key, index) ->
            if (index >= 0) {
                val stickerInfo = key.first!!
                val stickers = paths[stickerInfo]
                // An index past the end of the path list yields no bitmap for this key on this
                // call.
                if (stickers != null && stickers.size > index) {
                    val path = stickers[index]
                    var bitmap = cache[path]
                    if (bitmap == null) {
                        bitmap = BitmapUtil.loadBitmap(appContext, path, stickerInfo.width, stickerInfo.height)
                        // If loading fails, the key is left out of the result and its tick is not
                        // counted.
                        if (bitmap == null || TextUtils.isEmpty(path)) {
                            return@forEach
                        }
                        cache.put(path, bitmap)
                    }
                    bitmaps[key] = bitmap
                    frameTicks[key] = frameTicks[key]!!.plus(1)
                }
            }
        }
        // Advancing runs after the map is built, so this call returns the current frame and the
        // next call shows the advanced one.
        for (info in paths.keys) {
            when (info.type) {
                0, 2 -> {
                    faces?.map { Pair<Sticker.StickerInfo, Face?>(info, it) }?.forEach { advanceFrame(it) }
                }
                else -> advanceFrame(Pair(info, null))
            }
        }
        return bitmaps
    }

    // Moves to the next animation frame, pacing the sticker's own frame rate against the render frame rate.
    private fun advanceFrame(key: Pair<Sticker.StickerInfo, Face?>) {
        val info = key.first!!
        val fps = mStickerRender.targetFps
        if (fps > 0) {
            // Example: frameCount 30 over duration 1000 gives animFps 30; at targetFps 15, skip =
            // round(2.0) = 2 and timer = round(0.5) = 1, so each counted tick jumps two frames. At
            // animFps 10 and targetFps 30, skip = 1 and timer = 3, so the frame moves by one every
            // three ticks.
            val animFps = Math.round(1000 * (info.frameCount * 1.0f) / info.duration)
            var skip = Math.max(1, Math.round(animFps * 1.0f / fps))
            val timer = Math.round(fps * 1.0f / animFps)
            if (timer <= frameTicks!![key]!!) {
                var index = frameIndexes!![key]!!.plus(skip)
                // Overshoot wraps to frame 0, not by remainder: with 30 frames, index 28 plus skip
                // 2 gives 30, which becomes 0.
                if (index > info.frameCount - 1) {
                    index = 0
                }
                prevFrameIndexes!![key] = frameIndexes!![key]!!
                frameIndexes!![key] = index
                frameTicks!![key] = 0
            }
        } else {
            // With no positive target fps, each call steps exactly one frame and wraps after the
            // last.
            val index = if (frameIndexes!![key]!! + 1 > info.frameCount - 1) 0 else frameIndexes!![key]!! + 1
            prevFrameIndexes!![key] = frameIndexes!![key]!!
            frameIndexes!![key] = index
        }
    }

}
