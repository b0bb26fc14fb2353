/*
 * Injector that ARouter applies to CameraService: it fetches the serialization service, then
 * navigates to "/camera/service" and stores the result, which may be null, in the target.
 */
package com.weibo.xvideo.api

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

class `CameraService$$ARouter$$Autowired` : ISyringe {
    private var serializationService: SerializationService? = null

    override fun inject(target: Any?) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        // Any target other than CameraService throws ClassCastException here.
        target as CameraService
        target.service = ARouter.getInstance().build("/camera/service").navigation() as ICameraService?
    }
}
