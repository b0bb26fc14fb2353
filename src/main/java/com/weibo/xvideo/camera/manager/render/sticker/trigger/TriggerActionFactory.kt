package com.weibo.xvideo.camera.manager.render.sticker.trigger

object TriggerActionFactory {

    /**
     * Maps a condition code 1 to 8 to its trigger; returns null for any other code.
     */
    fun create(condition: Int): ITriggerAction? {
        return when (condition) {
            // Codes passed to TriggerEvent do not always match these codes: code 2 reports 1.
            1 -> CountedOnceTrigger()
            2 -> PressedTrigger()
            3 -> CounterLimitTrigger()
            4 -> CounterStopTrigger()
            5 -> CounterReleaseTrigger()
            6 -> HeldEdgeTrigger()
            7 -> RisingEdgeTrigger()
            8 -> CounterFallbackTrigger()
            else -> null
        }
    }
}
