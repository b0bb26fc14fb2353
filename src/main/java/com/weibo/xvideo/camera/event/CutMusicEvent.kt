/*
 * Carries a picked music item, its cut audio path and a camera-origin flag.
 */
package com.weibo.xvideo.camera.event

import com.weibo.xvideo.camera.model.ItemInfo

data class CutMusicEvent(var mMusic: ItemInfo, var mCutMusicPath: String, var mIsFromCamera: Boolean)
