/*
 * Receives the event that a trigger rule sends when it starts its effect.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

interface OnTriggerStartListener {

    fun onTriggerStart(event: TriggerEvent)
}
