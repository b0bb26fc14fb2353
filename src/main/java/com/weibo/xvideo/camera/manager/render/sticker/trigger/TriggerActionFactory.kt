/*
 * Maps a sticker's trigger condition code to a new rule instance; codes outside 1 to 8 give null.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

object TriggerActionFactory {

    /**
     * The returned classes keep no fields and override only the StickerInfo form of check, so the
     * Component form gives the interface default of false. All per-pair state lives in the
     * StickerFrameManager maps.
     */
    fun create(condition: Int): ITriggerAction? {
        return when (condition) {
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

    /**
     * The same codes for StickerRender's components: each Action* is the twin of the trigger
     * above with the same code.
     */
    fun createAction(condition: Int): ITriggerAction? {
        return when (condition) {
            1 -> ActionHideUntilNotTrigger()
            2 -> ActionShowUntilNotTrigger()
            3 -> ActionShowOnceUntilNotTrigger()
            4 -> ActionShowOnce()
            5 -> ActionShowLast()
            6 -> ActionShowAlways()
            7 -> ActionHideAlways()
            8 -> ActionShowLastUntilNotTrigger()
            else -> null
        }
    }
}
