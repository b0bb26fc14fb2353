package com.weibo.xvideo.camera.module.edit.segment.protocol

interface PublishLayoutProtocol {

    fun show()

    fun hide()

    /**
     * content and topic may be null.
     */
    fun textInputResult(content: String?, topic: String?, saveLocal: Boolean, shareWeibo: Boolean): Unit =
            textInputResult(content, saveLocal, shareWeibo)

    /**
     * The form without a topic (the challenge is in the data); each side implements one form.
     */
    fun textInputResult(content: String?, saveLocal: Boolean, shareWeibo: Boolean): Unit =
            textInputResult(content, null, saveLocal, shareWeibo)

    /**
     * Stores the current checked states.
     */
    fun saveCheckedState()
}
