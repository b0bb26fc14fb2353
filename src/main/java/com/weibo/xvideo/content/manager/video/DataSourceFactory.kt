/*
 * Keeps one shared list source per type-and-id key so that screens can reuse a loaded list
 * together with its paging state. When cacheSupport is set, getSource looks up the key "type,id",
 * adds the given callback to any match and returns it. Otherwise it builds a source for types 0 to
 * 8, records it and returns it, or returns null for any other type. remove and clearAll reset each
 * source, which also drops its callbacks, before forgetting it.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.xvideo.content.data.response.StatusListResponse

/**
 * @ClassName: DataSourceFactory
 * @PackageName: com.weibo.xvideo.content.manager.video
 * @Description: 数据源单例管理
 */
object DataSourceFactory {

    /**
     * A plain list searched one entry at a time by key.
     */
    private val sources = ArrayList<Pair>()

    fun clearAll() {
        sources.forEach {
            it.source.reset()
        }
        sources.clear()
    }

    fun remove(id: String?, type: Int) {
        val key = buildKey(id, type)
        val pair = findPair(key)
        pair?.let {
            it.source.reset()
            sources.remove(it)
        }
    }

    /**
     * Searches a copy of the list, and find returns the first match when one key appears more than
     * once.
     */
    private fun findPair(key: String) = sources.toList().find {
        it.key == key
    }

    /**
     * A null id gives keys such as "0,null".
     */
    fun getSource(
            owner: LifecycleOwner,
            type: Int,
            callback: Callback<StatusListResponse>
    ) = getSource(owner, null, type, callback)

    /**
     * Always looks in the cache first.
     */
    fun getSource(
            owner: LifecycleOwner,
            id: String?,
            type: Int,
            callback: Callback<StatusListResponse>
    ) = getSource(owner, id, type, true, callback)

    fun getSource(
        owner: LifecycleOwner,
        id: String?,
        type: Int,
        cacheSupport: Boolean,
        callback: Callback<StatusListResponse>?
    ): BaseListDataSource<out StatusListResponse>? {

        val key = buildKey(id, type)
        // With cacheSupport false, a new source is built and still added, so an older entry with
        // the same key stays and lookups keep returning that older one.
        if (cacheSupport) {
            val pair = findPair(key)
            pair?.let {
                val cached = it.source
                callback?.let {
                    cached.addCallback(it)
                }
                return cached
            }
        }

        val source = when (type) {
                0 -> RecommendVideosSource(owner, callback)
                1 -> FocusVideosSource(owner, callback)
                2 -> TopicVideosSource(owner, id, callback)
                // A null id becomes "" for this source, but the key still uses null, giving
                // "3,null".
                3 -> UserVideosSource(owner, id ?: "", callback)
                4 -> PushVideosSource(owner, callback)
                5 -> StarVideosSource(owner, callback)
                6 -> LikeVideosSource(owner, callback)
                7 -> PolymerizeVideosSource(owner, id ?: "", callback)
                8 -> ChallengeVideosSource(owner, id ?: "", callback)
                else -> null
            }
            source?.let {
                sources.add(Pair(key, it))
            }
        return source
    }

    /**
     * For example, type 2 with id "abc" gives "2,abc".
     */
    private fun buildKey(id: String?, type: Int) = "$type,$id"

    class Pair(val key: String, val source: BaseListDataSource<out StatusListResponse>) {}
}
