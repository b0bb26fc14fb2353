/*
 * Gates ARouter navigation on runtime permissions. The camera and dance routes wait for camera,
 * microphone and storage, gallery waits for storage only, and any other path continues at once.
 * Navigation resumes through callback.onContinue, which the permission callback only calls from
 * onAllPermissionsGranted, its single override. No other permission outcome touches the
 * interceptor callback here.
 */
package com.weibo.xvideo.camera.hardware

import android.content.Context
import cn.ezandroid.ezpermission.EZPermission
import cn.ezandroid.ezpermission.Permission
import cn.ezandroid.ezpermission.PermissionCallback
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.annotation.Interceptor
import com.alibaba.android.arouter.facade.callback.InterceptorCallback
import com.alibaba.android.arouter.facade.template.IInterceptor
import com.weibo.cd.base.BaseApplication

@Interceptor(name = "摄像头拦截器", priority = 9)
class PermissionInterceptor: IInterceptor {
    override fun process(postcard: Postcard, callback: InterceptorCallback) {
        when (postcard.path) {
            "/camera/camera", "/camera/dance" -> {
                EZPermission.permissions(
                    Permission.CAMERA,
                    Permission.MICROPHONE,
                    Permission.STORAGE
                ).apply(BaseApplication.instance, object : PermissionCallback {
                    override fun onAllPermissionsGranted() {
                        callback.onContinue(postcard)
                    }
                })
            }
            "/camera/gallery" -> {
                // Gallery needs only storage, the one permission it shares with the camera routes.
                EZPermission.permissions(Permission.STORAGE).apply(
                    BaseApplication.instance,
                    object : PermissionCallback {
                        override fun onAllPermissionsGranted() {
                            callback.onContinue(postcard)
                        }
                    })
            }
            else -> {
                // Routes without permission needs pass straight through.
                callback.onContinue(postcard)
            }
        }
    }

    /**
     * Nothing needs setting up before process runs.
     */
    override fun init(context: Context) {

    }
}
