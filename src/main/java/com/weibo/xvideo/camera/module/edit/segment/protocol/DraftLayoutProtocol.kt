/*
 * Contract for a draft layout that can be shown, hidden and saved.
 */
package com.weibo.xvideo.camera.module.edit.segment.protocol

interface DraftLayoutProtocol {

    fun show()

    fun hide()

    fun saveDraft(auto: Boolean)
}
