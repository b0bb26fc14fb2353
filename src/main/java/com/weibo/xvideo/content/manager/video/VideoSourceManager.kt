/*
 * Keeps one registry of feed sources keyed by type and an optional key, so callers asking for the
 * same feed share its pages. obtainSourceCached either reuses the first matching entry and adds
 * the caller's callback, or builds a source by type and registers it. releaseSource and clearAll
 * reset sources before dropping them.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.xvideo.content.response.StatusListBase

object VideoSourceManager {
    private val sources = ArrayList<SourceEntry>()

    fun clearAll() {
        sources.forEach {
            it.source.reset()
        }
        // Reset empties each source's pages and callbacks, so anyone still holding a source keeps
        // an empty one.
        sources.clear()
    }

    fun releaseSource(key: String?, type: Int) {
        val entry = findEntry(buildKey(key, type))
        entry?.let {
            it.source.reset()
            sources.remove(it)
        }
    }

    private fun findEntry(key: String): SourceEntry? {
        // Iterates a copy and returns the first match, so with duplicate keys the earliest entry
        // wins.
        sources.toList().forEach {
            if (it.key == key) return it
        }
        return null
    }

    /**
     * 获取动态源
     */
    fun obtainSource(owner: LifecycleOwner, type: Int, callback: VideoCallback<StatusListBase>): BaseVideoSource<out StatusListBase>? {
        return obtainSourceByKey(owner, null, type, callback)
    }

    fun obtainSourceByKey(owner: LifecycleOwner, key: String?, type: Int, callback: VideoCallback<StatusListBase>)
            : BaseVideoSource<out StatusListBase>? {
        return obtainSourceCached(owner, key, type, true, callback)
    }

    fun obtainSourceCached(owner: LifecycleOwner, key: String?, type: Int, cached: Boolean, callback: VideoCallback<StatusListBase>?)
            : BaseVideoSource<out StatusListBase>? {
        val uniqueKey = buildKey(key, type)
        // With cached false, a new source is still added under the same key, but lookups keep
        // returning the earlier entry.
        if (cached) {
            // 使用已经缓存的动态源
            val entry = findEntry(uniqueKey)
            if (entry != null) {
                val result = entry.source
                callback?.let {
                    result.addCallback(it)
                }
                return result
            }
        }
        // 创建新的动态源
        val result = when (type) {
            0 -> CachedRecommendVideoSource(owner, callback)
            1 -> FocusVideoSource(owner, callback)
            2 -> TopicVideosSource(owner, key, callback)
            3 -> KeyedVideosSource(owner, key, callback)
            4 -> RecommendVideoSource(owner, callback)
            5 -> StarVideoSource(owner, callback)
            6 -> LikeVideoSource(owner, callback)
            // Types 7 and 8 get "" for a null key, yet their registry key still reads "7,null" or
            // "8,null".
            7 -> PolymerizeVideosSource(owner, key ?: "", callback)
            8 -> ChallengeVideosSource(owner, key ?: "", callback)
            else -> null
        }
        result?.let {
            // 缓存动态源
            sources.add(SourceEntry(uniqueKey, result))
        }
        return result
    }

    /**
     * Example: key null with type 1 gives "1,null", and key "abc" with type 2 gives "2,abc".
     */
    private fun buildKey(key: String?, type: Int) = "$type,$key"

    class SourceEntry(val key: String, val source: BaseVideoSource<out StatusListBase>)
}
