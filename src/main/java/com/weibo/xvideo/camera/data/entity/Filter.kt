/*
 * Holds a filter's path, name, type, index and optional render object.
 */
package com.weibo.xvideo.camera.data.entity

import com.weibo.lib.glcore.FilterRender

open class Filter {
    var path: String? = null
    var name: String? = null
    var type: Int = 0
    var index: Int = 0
    var render: FilterRender? = null
}
