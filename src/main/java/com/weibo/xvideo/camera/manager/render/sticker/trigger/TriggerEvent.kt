package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face

/**
 * Carries the pair that fired (a StickerInfo or a Component with its face) and an action code set by the trigger class.
 */
class TriggerEvent(mPair: Pair<*, Face?>, private var mAction: Int) {

    var pair: Pair<*, Face?> = mPair
        private set
}
