/*
 * Holds the sound chosen for a draft; it starts as null.
 */
package com.weibo.xvideo.camera.module.common.segment

import com.weibo.cd.base.segment.IData
import com.weibo.xvideo.base.module.draft.VideoDraftSound

open class CommonMusicData : IData {
    var sound: VideoDraftSound? = null
}
