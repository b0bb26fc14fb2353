package com.weibo.xvideo.router

import android.content.Context
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.InterceptorCallback
import com.alibaba.android.arouter.facade.template.IInterceptor
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.facade.service.DegradeService
import com.alibaba.android.arouter.launcher.ARouter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Records each route the app asks ARouter for, path and extras: a lost route reaches the
 * DegradeService, a found one the interceptors (Found, registered first).
 */
class LostRoutes : DegradeService {
    override fun init(context: Context?) {}

    override fun onLost(context: Context?, postcard: Postcard) {
        asked += postcard
    }

    class Found : IInterceptor {
        override fun init(context: Context?) {}

        override fun process(postcard: Postcard, callback: InterceptorCallback) {
            asked += postcard
            // Without onContinue the navigation is held until ARouter's interceptor timeout
            // instead of going on to its route.
            callback.onContinue(postcard)
        }
    }

    companion object {
        /**
         * Written from ARouter's threads and read from the test thread, so a copy-on-write list
         * lets paths() iterate while a route is still being recorded.
         */
        val asked = CopyOnWriteArrayList<Postcard>()

        /** Registers the recorder as ARouter's DegradeService (once per JVM) and empties the record. */
        fun record() {
            // A provider route, so ARouter can create a LostRoutes itself when it is asked for a
            // DegradeService.
            val meta = RouteMeta.build(RouteType.PROVIDER, LostRoutes::class.java, "/test/lost", "test", null, -1, Int.MIN_VALUE)
            ARouter.getInstance().addRouteGroup { it[meta.path] = meta }
            val index = Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredField("providersIndex")
            index.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            (index.get(null) as MutableMap<String, RouteMeta>)[DegradeService::class.java.name] = meta
            val interceptors = Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredField("interceptors")
            interceptors.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val list = interceptors.get(null) as MutableList<IInterceptor>
            // record() runs before every test, so this check keeps a single Found in the list; at
            // index 0 it sees each postcard before any other interceptor can stop it.
            if (list.none { it is Found }) {
                list.add(0, Found())
            }
            // Cleared last, so a test starts with an empty record.
            asked.clear()
        }

        /** "path key=value ..." of each route asked for, extras in key order. */
        fun paths(): List<String> = asked.map { card ->
            val extras = card.extras
            (listOf(card.path) + extras.keySet().sorted().map { "$it=${extras.get(it)}" }).joinToString(" ")
        }
    }
}
