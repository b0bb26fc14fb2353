package com.weibo.xvideo.camera.module.edit.segment.protocol

interface PublishLayoutProtocol {

    fun show()

    fun hide()

    /**
     * content and topic may be null.
     */
    fun textInputResult(content: String?, topic: String?, saveLocal: Boolean, shareWeibo: Boolean)

    /**
     * Stores the current checked states.
     */
    fun saveCheckedState()
}
