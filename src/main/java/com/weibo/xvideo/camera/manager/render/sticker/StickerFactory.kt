/*
 * Wraps one image file as a single-entry sticker in a new StickerRenderer, reading only the file's
 * pixel size and sizing the entry as width and height divided by scale.
 */
package com.weibo.xvideo.camera.manager.render.sticker

import android.content.Context
import android.graphics.BitmapFactory

object StickerFactory {

    fun createWatermark(context: Context, watermark: String, width: Int, height: Int, scale: Float): StickerRenderer {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(watermark, options)
        val filterWidth = options.outWidth
        val filterHeight = options.outHeight
        return StickerRenderer(context).apply {
            sticker = Sticker().apply {
                infos = ArrayList()
                val info = Sticker.StickerInfo().apply {
                    // Type 1 is not 0 or 2, so StickerFrameManager keeps one face-less frame
                    // sequence for it.
                    type = 1
                    // For example, width 720 at scale 2.0 gives 360.
                    this.width = Math.round(width / scale)
                    this.height = Math.round(height / scale)
                    sourceWidth = filterWidth
                    sourceHeight = filterHeight
                    this.scale = scale
                }
                paths = LinkedHashMap()
                paths!!.put(info, listOf(watermark))
            }
        }
    }

}
