package com.weibo.ido

import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.facade.template.IInterceptor
import com.alibaba.android.arouter.facade.template.IInterceptorGroup
import com.alibaba.android.arouter.facade.template.IProvider
import com.alibaba.android.arouter.facade.template.IProviderGroup
import com.alibaba.android.arouter.facade.template.IRouteGroup
import com.alibaba.android.arouter.facade.template.IRouteRoot
import com.weibo.xvideo.content.module.WebViewActivity
import com.weibo.xvideo.content.module.main.MainActivity
import com.weibo.xvideo.content.module.video.VideoListActivity

/**
 * ARouter's route tables. On a device build arouter-compiler writes them from the @Route and
 * @Interceptor classes and ARouter finds them by scanning the dex files; here no processor runs and
 * the Robolectric host has no dex files, so the tables are given by hand, in the form the
 * processor emits, and handed to LogisticsCenter the way the arouter-register plugin does (its
 * register(className) calls in LogisticsCenter.loadRouterMap()), before ARouter.init.
 */
object RouteTables {

    /**
     * The app's routes, one line each, as arouter-compiler writes them:
     * RouteMeta.build(type, class, path, group (the path's first segment), params, priority, extras).
     * One route per path.
     */
    private val routes: List<RouteMeta> = listOf(
            RouteMeta.build(RouteType.ACTIVITY, com.weibo.xvideo.camera.module.crop.GalleryActivity::class.java, "/camera/gallery", "camera", null, -1, Int.MIN_VALUE),
            RouteMeta.build(RouteType.ACTIVITY, com.weibo.xvideo.camera.module.challenge.AddChallengeActivity::class.java, "/camera/add_challenge", "camera", null, -1, Int.MIN_VALUE),
            RouteMeta.build(RouteType.ACTIVITY, com.weibo.xvideo.camera.module.camera.CameraActivity::class.java, "/camera/camera", "camera", null, -1, Int.MIN_VALUE),
            RouteMeta.build(RouteType.ACTIVITY, com.weibo.xvideo.camera.module.dance.DanceActivity::class.java, "/camera/dance", "camera", null, -1, Int.MIN_VALUE),
            RouteMeta.build(RouteType.ACTIVITY, com.weibo.xvideo.camera.module.framed.FramedActivity::class.java, "/camera/framed", "camera", null, -1, Int.MIN_VALUE),
            RouteMeta.build(RouteType.ACTIVITY, SplashActivity::class.java, "/app/splash", "app", null, -1, Int.MIN_VALUE),
            RouteMeta.build(RouteType.ACTIVITY, MainActivity::class.java, "/content/main", "content", null, -1, Int.MIN_VALUE),
            RouteMeta.build(RouteType.ACTIVITY, VideoListActivity::class.java, "/content/video", "content", null, -1, Int.MIN_VALUE),
            RouteMeta.build(RouteType.ACTIVITY, WebViewActivity::class.java, "/content/web", "content", null, -1, Int.MIN_VALUE),
            RouteMeta.build(RouteType.PROVIDER, com.weibo.xvideo.camera.impl.CameraServiceImpl::class.java, "/camera/service", "camera", null, -1, Int.MIN_VALUE),
            RouteMeta.build(RouteType.ACTIVITY, com.weibo.xvideo.content.module.user.UserActivity::class.java, "/content/user", "content", null, -1, Int.MIN_VALUE),
            RouteMeta.build(RouteType.ACTIVITY, com.weibo.xvideo.content.module.topic.TopicActivity::class.java, "/content/topic", "content", null, -1, Int.MIN_VALUE),
            RouteMeta.build(RouteType.ACTIVITY, com.weibo.xvideo.content.module.challenge.ChallengeActivity::class.java, "/content/challenge", "content", null, -1, Int.MIN_VALUE),
            RouteMeta.build(RouteType.ACTIVITY, com.weibo.xvideo.camera.module.edit.VideoEditActivity::class.java, "/camera/edit", "camera", null, -1, Int.MIN_VALUE)
    )

    /**
     * The app's interceptors by priority (no two share one).
     */
    private val interceptors: Map<Int, Class<out IInterceptor>> = mapOf(
            8 to com.weibo.xvideo.camera.util.CameraInterceptor::class.java,
            9 to com.weibo.xvideo.camera.hardware.PermissionInterceptor::class.java,
    )

    /**
     * ARouter's own tables (its autowired, interceptor and path services), then the app's.
     */
    private val tables = listOf(
            "com.alibaba.android.arouter.routes.ARouter\$\$Root\$\$arouterapi",
            "com.alibaba.android.arouter.routes.ARouter\$\$Providers\$\$arouterapi",
            Root::class.java.name,
            Providers::class.java.name,
            Interceptors::class.java.name)

    fun register() {
        // register is private in LogisticsCenter, so it is reached by reflection. It is looked up
        // by name, so renaming it there breaks this at startup.
        val register = LogisticsCenter::class.java.getDeclaredMethod("register", String::class.java)
        register.isAccessible = true
        // ARouter's own tables come first, then the app's, in list order.
        tables.forEach { register.invoke(null, it) }
    }

    /** Every group of the app's routes is loaded from [Group]. */
    class Root : IRouteRoot {
        override fun loadInto(groups: MutableMap<String, Class<out IRouteGroup>>) {
            // Every group maps to the one Group class. Loading any group therefore puts all routes
            // into the atlas.
            routes.forEach { groups[it.group] = Group::class.java }
        }
    }

    class Group : IRouteGroup {
        override fun loadInto(atlas: MutableMap<String, RouteMeta>) {
            // Routes are keyed by path, so a duplicate path would silently replace the earlier
            // entry.
            routes.forEach { atlas[it.path] = it }
        }
    }

    /** Providers by the name of the service interface they implement, for navigation(Class). */
    class Providers : IProviderGroup {
        override fun loadInto(providers: MutableMap<String, RouteMeta>) {
            // getInterfaces lists only the interfaces the class itself declares. One a superclass
            // implements gets no provider key.
            routes.filter { it.type == RouteType.PROVIDER }.forEach { meta ->
                meta.destination.interfaces.filter { IProvider::class.java.isAssignableFrom(it) }
                        .forEach { providers[it.name] = meta }
            }
        }
    }

    class Interceptors : IInterceptorGroup {
        override fun loadInto(map: MutableMap<Int, Class<out IInterceptor>>) {
            // ARouter keys interceptors by priority and runs lower numbers first, so
            // CameraInterceptor (8) runs before PermissionInterceptor (9).
            map.putAll(interceptors)
        }
    }
}
