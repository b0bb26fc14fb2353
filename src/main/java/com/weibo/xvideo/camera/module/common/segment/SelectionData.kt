/*
 * Holds a nullable selected music item and a nullable item id, both null initially.
 */
package com.weibo.xvideo.camera.module.common.segment

import com.weibo.cd.base.segment.IData
import com.weibo.xvideo.base.data.entity.Music

open class SelectionData : IData {

    var selectedItem: Music? = null

    var itemId: String? = null
}
