/*
 * Builds a StickerRender that draws one image file as a static overlay not bound to any face. It
 * wraps the file in a sticker whose single type-1 component has that file as its only frame.
 */
package com.weibo.xvideo.camera.manager.render.sticker

import android.content.Context
import android.graphics.BitmapFactory

object WatermarkRenderCreator {
    /**
     * 创建水印的stickerRender
     * @param watermark 背景图地址
     * @param offsetX   背景图x偏移
     * @param offsetY   背景图y偏移
     * @param scale     背景图缩放倍数
     */
    fun createRender(context: Context, watermark: String, offsetX: Int, offsetY: Int,
                     scale: Float): StickerRender {
        // The bounds-only decode reads the image's size without loading its pixels. That size
        // becomes the component size used later when the frame bitmap is loaded.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(watermark, options)
        val width = options.outWidth
        val height = options.outHeight

        val render = StickerRender(context)
        val sticker = Sticker()

        // No component in the list: the one-frame watermark is never advanced.
        sticker.component = mutableListOf()

        val component = Sticker.Component().apply {
            type = 1
            // Offsets are divided by scale and rounded, so offsetX 100 with scale 2 gives left 50.
            left = Math.round(offsetX / scale)
            top = Math.round(offsetY / scale)
            this.width = width
            this.height = height
            this.scale = scale
        }
        sticker.componentResourceMap = LinkedHashMap()
        sticker.componentResourceMap!![component] = listOf(watermark)

        render.setSticker(sticker)

        return render
    }
}
