package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker

/**
 * Carries the pair that fired and an action code set by the trigger class.
 */
class TriggerEvent(mPair: Pair<Sticker.StickerInfo, Face>, private var mAction: Int) {

    var pair: Pair<Sticker.StickerInfo, Face> = mPair
        private set
}
