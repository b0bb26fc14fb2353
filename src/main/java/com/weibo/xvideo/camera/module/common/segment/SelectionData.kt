package com.weibo.xvideo.camera.module.common.segment

import com.weibo.cd.base.segment.IData
import com.weibo.xvideo.camera.model.ItemInfo

/**
 * Current selection; both fields are null until something is chosen.
 */
open class SelectionData : IData {

    var selectedItem: ItemInfo? = null

    var itemId: String? = null
}
