/*
 * Checks ARouter navigations, holding camera-related routes until their runtime permissions are
 * granted and letting every other route through at once. Permission requests use the application
 * context from BaseApplication, not the calling screen.
 */
package com.weibo.xvideo.camera.util

import android.content.Context

import cn.ezandroid.ezpermission.EZPermission
import cn.ezandroid.ezpermission.Permission
import cn.ezandroid.ezpermission.PermissionCallback

import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.annotation.Interceptor
import com.alibaba.android.arouter.facade.callback.InterceptorCallback
import com.alibaba.android.arouter.facade.template.IInterceptor
import com.weibo.cd.base.BaseApplication

@Interceptor(priority = 8, name = "摄像头拦截器")
class CameraInterceptor : IInterceptor {

    override fun process(postcard: Postcard, callback: InterceptorCallback) {
        // Capture routes need camera, microphone and storage; the gallery route needs storage
        // only; any other path continues unchanged.
        when (postcard.path) {
            "/camera/camera", "/camera/framed", "/camera/dance" -> {
                EZPermission.permissions(Permission.CAMERA, Permission.MICROPHONE, Permission.STORAGE)
                        .apply(BaseApplication.gContext, object : PermissionCallback {
                            // Only the all-granted callback is overridden, so navigation proceeds
                            // just when every listed permission is granted.
                            override fun onAllPermissionsGranted() {
                                callback.onContinue(postcard)
                            }
                        })
            }
            "/camera/gallery" -> {
                EZPermission.permissions(Permission.STORAGE)
                        .apply(BaseApplication.gContext, object : PermissionCallback {
                            override fun onAllPermissionsGranted() {
                                callback.onContinue(postcard)
                            }
                        })
            }
            else -> {
                callback.onContinue(postcard)
            }
        }
    }

    /**
     * No setup is needed, since the interceptor keeps no state.
     */
    override fun init(context: Context) {}
}
