/*
 * Manages text stickers layered over the video preview and keeps them in sync with the draft's
 * list of VideoDraftText records. The text button and a click on a sticker both hide the top bar,
 * publish and draft layouts and open the text input. The input reports back through
 * textInputResult, which edits or removes selectedSticker, or adds a centered new sticker when
 * none is selected. Each sticker's tag holds its draft record, which the change and delete
 * listeners use to rewrite or drop it. restoreStickers rebuilds stickers from the draft, and
 * create crops each sticker into an image file and returns them as watermarks scaled to the video.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.graphics.Bitmap
import android.graphics.Matrix
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.FileUtil
import com.weibo.xvideo.base.module.draft.VideoDraftText
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Watermark
import com.weibo.xvideo.camera.module.edit.segment.protocol.DraftLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.PublishLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TextWatermarkInputProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TextWatermarksProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TopBarLayoutProtocol
import com.weibo.xvideo.camera.view.TextStickerView

class VideoTextSegment(activity: BaseActivity, data: VideoEditData) : BaseSegment<VideoEditData>(activity, data), TextWatermarksProtocol {

    private val textButton: TextView
    private val textContainer: RelativeLayout

    /**
     * The sticker being edited; null means the next input result creates a new sticker instead.
     */
    private var selectedSticker: TextStickerView? = null
    /**
     * Each collaborator is optional, so its hide or show call is skipped until its setter has run.
     */
    private var topBarLayout: TopBarLayoutProtocol? = null
    private var publishLayout: PublishLayoutProtocol? = null
    private var draftLayout: DraftLayoutProtocol? = null
    private var watermarkInput: TextWatermarkInputProtocol? = null

    init {
        textButton = activity.findViewById(R.id.text_btn)
        textButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Clearing the selection makes textInputResult add a new sticker rather than edit
                // an old one.
                selectedSticker = null
                topBarLayout?.hide()
                publishLayout?.hide()
                draftLayout?.hide()
                watermarkInput?.show(null, -1)
            }
        })
        textContainer = activity.findViewById(R.id.text_container_layout)
    }

    /**
     * Builds one watermark per TextStickerView child, in child order. Other children are skipped,
     * and a container with no children gives an empty list.
     */
    override fun create(): List<Watermark> {
        val result = ArrayList<Watermark>()
        val childCount = textContainer.childCount
        if (childCount > 0) {
            // For example, a 720-pixel-wide video over a 360-pixel-wide container gives a scale of
            // 2.0, so a sticker whose first vertex is at (10, 20) lands at (20, 40) in the video.
            val originalWidth = textContainer.width
            // Ratio from container coordinates to video coordinates
            val scale = data.getPlayer().getVideoWidth() / 1f / originalWidth
            for (i in 0 until childCount) {
                val child = textContainer.getChildAt(i)
                if (child is TextStickerView) {
                    val childVertex = child.getVertexCoordinate()
                    // Crops the sticker's bitmap to the rectangle between its first and second
                    // vertex, so only that area is saved.
                    val childBitmap = Bitmap.createBitmap(child.getBitmap(), childVertex[0].x, childVertex[0].y, childVertex[1].x - childVertex[0].x, childVertex[1].y - childVertex[0].y)
                    val path = Storage.saveBitmap(childBitmap)
                    // A sticker whose image file is missing after saving is left out, and the rest
                    // of the list is still built.
                    if (FileUtil.exists(path)) {
                        val sticker = Watermark()
                        sticker.imagePath = path
                        sticker.x = (childVertex[0].x * scale).toInt()
                        sticker.y = (childVertex[0].y * scale).toInt()
                        // The ratio used for the position is kept with the watermark, since the
                        // cropped image is still in container pixels.
                        sticker.scale = scale
                        result.add(sticker)
                    }
                }
            }
        }
        return result
    }

    /**
     * Recreates a sticker for each saved draft text, restores its matrix and tags it with the
     * record, so later edits update that record. The work is posted to the container's queue, so
     * it runs later on the UI thread.
     */
    fun restoreStickers() {
        textContainer.post(object : Runnable {
            override fun run() {
                val textList = data.getDraftTexts()
                textList?.let {
                    for (text in textList) {
                        val matrix = Matrix()
                        // Draft matrices hold the nine values of a 3x3 Matrix, as written by
                        // getValues in textInputResult and the change listener.
                        matrix.setValues(text.matrix)
                        val view = addSticker(text.text, text.color)
                        view.setStickerMatrix(matrix)
                        view.tag = text
                        // Restored stickers start without their controller drawn.
                        view.setShowDrawController(false)
                    }
                }
            }
        })
    }

    /**
     * Creates a sticker, wires its change, click and delete listeners and adds it to the
     * container; callers set its matrix and tag. text must not be null.
     */
    private fun addSticker(text: String?, color: Int): TextStickerView {
        // Turns off the controller on every existing sticker, so no earlier one keeps showing it.
        hideDrawControllers()
        val sticker = TextStickerView(activity)
        sticker.setText(text!!, color)
        sticker.setOnStickerChangedListener(object : TextStickerView.OnStickerChangedListener {
            override fun onChanged() {
                val tag = sticker.tag
                if (tag is VideoDraftText) {
                    val textList = data.getDraftTexts()
                    // The record is removed and then added back after updating, so an edited text
                    // moves to the end of the draft list.
                    if (textList != null && textList.contains(tag)) {
                        textList.remove(tag)
                        tag.text = sticker.getText()
                        tag.color = sticker.getTextColor()
                        val matrix = sticker.getStickerMatrix()
                        val values = FloatArray(9)
                        matrix.getValues(values)
                        tag.matrix = values
                        textList.add(tag)
                    }
                    data.setDraftTexts(textList)
                }
            }
        })
        sticker.setOnStickerClickListener(object : TextStickerView.OnStickerClickListener {
            override fun onClick() {
                // Remembering this sticker makes textInputResult edit it instead of creating a new
                // one.
                selectedSticker = sticker
                topBarLayout?.hide()
                publishLayout?.hide()
                draftLayout?.hide()
                watermarkInput?.show(sticker.getText(), sticker.getTextColor())
            }
        })
        sticker.setOnStickerDeleteListener(object : TextStickerView.OnStickerDeleteListener {
            override fun onDelete() {
                val tag = sticker.tag
                // A sticker with no VideoDraftText tag leaves the draft list untouched.
                if (tag is VideoDraftText) {
                    val textList = data.getDraftTexts()
                    if (textList != null) {
                        if (textList.contains(tag)) {
                            textList.remove(tag)
                        }
                    }
                    data.setDraftTexts(textList)
                }
            }
        })
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.text_container_layout)
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.text_container_layout)
        textContainer.addView(sticker, layoutParams)
        return sticker
    }

    private fun hideDrawControllers() {
        val childCount = textContainer.childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val child = textContainer.getChildAt(i)
                if (child is TextStickerView) {
                    child.setShowDrawController(false)
                    child.invalidate()
                }
            }
        }
    }

    fun setTopBarLayout(topBarProtocol: TopBarLayoutProtocol) {
        this.topBarLayout = topBarProtocol
    }

    fun setPublishLayout(protocol: PublishLayoutProtocol) {
        this.publishLayout = protocol
    }

    fun setDraftLayout(protocol: DraftLayoutProtocol) {
        this.draftLayout = protocol
    }

    fun setWatermarkInput(protocol: TextWatermarkInputProtocol) {
        this.watermarkInput = protocol
    }

    /**
     * Called with the text input's result. The hidden bars come back first, and then the text
     * updates, removes or creates a sticker, depending on selectedSticker.
     */
    override fun textInputResult(content: String?, color: Int) {
        topBarLayout?.show()
        publishLayout?.show()
        draftLayout?.show()
        if (selectedSticker != null) {
            // An empty result removes the selected sticker, and its draft record with it.
            if (TextUtils.isEmpty(content)) {
                (selectedSticker!!.tag as? VideoDraftText)?.let { data.getDraftTexts().remove(it) }
                selectedSticker!!.setText("", color)
                textContainer.removeView(selectedSticker)
            } else {
                selectedSticker!!.setText(content!!, color)
            }
        } else {
            // Empty input with no sticker selected creates nothing.
            if (!TextUtils.isEmpty(content)) {
                val newSticker = addSticker(content, color)
                val matrix = Matrix()
                val originalSize = newSticker.getTextOriginalSize()
                // Center the new sticker in the preview
                var x = data.getPreviewView().width / 2.0f
                var y = data.getPreviewView().height / 2.0f
                // For example, a 1080x1920 preview and a 400x100 text give a top-left of (340,
                // 910); with no size known, the top-left sits at the preview center.
                if (originalSize != null) {
                    x = x - originalSize.x / 2
                    y = y - originalSize.y / 2
                }
                matrix.postTranslate(x, y)
                newSticker.setStickerMatrix(matrix)
                // A new draft record copies the sticker's text, color and starting matrix. Tagging
                // the sticker with it lets the change and delete listeners find it later.
                val text = VideoDraftText()
                text.text = content
                text.color = color
                val values = FloatArray(9)
                matrix.getValues(values)
                text.matrix = values
                var textList = data.getDraftTexts()
                // A draft that has no list yet gets a fresh one.
                if (textList == null) {
                    textList = ArrayList()
                }
                textList.add(text)
                data.setDraftTexts(textList)
                newSticker.tag = text
            }
        }
    }
}
