/*
 * Lazy singleton that has ARouter fill its service field with whatever is registered at
 * "/camera/service" during construction.
 */
package com.weibo.xvideo.api

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.launcher.ARouter

class CameraService {

    companion object {
        val instance: CameraService by lazy { CameraService() }
    }

    init {
        // Injects the @Autowired fields through ARouter.
        ARouter.getInstance().inject(this)
    }

    @JvmField
    @Autowired(name = "/camera/service")
    var service: ICameraService? = null
}
