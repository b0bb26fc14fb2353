package com.weibo.xvideo.router

import android.content.Context
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.facade.service.DegradeService
import com.alibaba.android.arouter.launcher.ARouter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * No screen of the app is built yet, so every route the app asks ARouter for is lost; ARouter then
 * hands the postcard (path and extras) to the DegradeService, which this records.
 */
class LostRoutes : DegradeService {
    override fun init(context: Context?) {}

    override fun onLost(context: Context?, postcard: Postcard) {
        asked += postcard
    }

    companion object {
        val asked = CopyOnWriteArrayList<Postcard>()

        /** Registers the recorder as ARouter's DegradeService (once per JVM) and empties the record. */
        fun record() {
            val meta = RouteMeta.build(RouteType.PROVIDER, LostRoutes::class.java, "/test/lost", "test", null, -1, Int.MIN_VALUE)
            ARouter.getInstance().addRouteGroup { it[meta.path] = meta }
            val index = Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredField("providersIndex")
            index.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            (index.get(null) as MutableMap<String, RouteMeta>)[DegradeService::class.java.name] = meta
            asked.clear()
        }

        /** "path key=value ..." of each route asked for, extras in key order. */
        fun paths(): List<String> = asked.map { card ->
            val extras = card.extras
            (listOf(card.path) + extras.keySet().sorted().map { "$it=${extras.get(it)}" }).joinToString(" ")
        }
    }
}
