/*
 * Keeps the text stickers as children of containerLayout and keeps each sticker's VideoDraftText
 * in data.textWatermarks. Every sticker is tagged with its entry, so its change and delete
 * listeners update that entry in the list. textSticker records which sticker the text input is
 * editing, and the protocols hide the top, publish and draft bars while the input is open.
 * textInputResult applies the typed text and brings the bars back. restoreStickers rebuilds
 * stickers from a draft, and create() exports them as image overlays.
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
import com.weibo.cd.base.util.FileUtils
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.xvideo.base.module.draft.VideoDraftText
import com.weibo.xvideo.base.util.PathUtil
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.model.TimedEffect
import com.weibo.xvideo.camera.module.edit.segment.protocol.DraftLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.PublishLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TextWatermarkInputProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TextWatermarksProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TopBarLayoutProtocol
import com.weibo.xvideo.camera.view.TextStickerView

/**
 * Places text stickers over the video preview and keeps data.textWatermarks in step with them.
 * create() turns the stickers into image overlays at video scale.
 */
class TextWatermarksSegment(activity: BaseActivity, data: EditData) : BaseSegment<EditData>(activity, data), TextWatermarksProtocol {

    private lateinit var textButton: TextView
    private lateinit var containerLayout: RelativeLayout
    /**
     * Bars hidden while text input is open and shown again in textInputResult; an unset protocol
     * is skipped.
     */
    private var topBarProtocol: TopBarLayoutProtocol? = null
    private var publishProtocol: PublishLayoutProtocol? = null
    private var draftProtocol: DraftLayoutProtocol? = null
    private var textWatermarkInputProtocol: TextWatermarkInputProtocol? = null
    /**
     * The sticker the open input is editing, or null when the input is for a new one.
     */
    private var textSticker: TextStickerView? = null

    /**
     * The views are looked up in the constructor, so the activity's layout must be set before this
     * segment is created.
     */
    init {
        textButton = mActivity.findViewById(R.id.text_btn)
        containerLayout = mActivity.findViewById(R.id.text_container_layout)

        textButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A null textSticker makes textInputResult add a new sticker instead of editing an
                // existing one.
                textSticker = null
                topBarProtocol?.hide()
                publishProtocol?.hide()
                draftProtocol?.hide()
                // A null text and a color of -1 open the input empty, for a new watermark.
                textWatermarkInputProtocol?.show(null, -1)
            }
        })
    }

    /**
     * Builds one TimedEffect per TextStickerView child that saves to a file. An empty container
     * gives an empty list. Children of other types are skipped.
     */
    override fun create(): MutableList<TimedEffect> {
        val watermarks: MutableList<TimedEffect> = mutableListOf()
        val count = containerLayout.childCount
        if (count > 0) {
            // This reads the laid-out width, so create() should run only after layout. A width of
            // zero gives an infinite scale.
            val realWidth = containerLayout.width
            // factor from container pixels to video pixels
            val scale = data.videoData.width * 1.0f / realWidth
            // Effects come out in the container's child order, which is the order in which
            // stickers were added.
            for (i in 0 until count) {
                val child = containerLayout.getChildAt(i)
                if (child is TextStickerView) {
                    val coordinates = child.vertexCoordinate
                    // Crops the sticker bitmap to the box between vertex 0 (top-left) and vertex 1
                    // (bottom-right). For example, (10,20) to (110,70) gives a 100x50 image.
                    val bitmap: Bitmap = Bitmap.createBitmap(child.bitmap,
                            coordinates[0].x, coordinates[0].y,
                            coordinates[1].x - coordinates[0].x,
                            coordinates[1].y - coordinates[0].y)

                    val path = PathUtil.saveBitmap(bitmap)
                    // A sticker whose bitmap was not written to disk gets no effect.
                    if (FileUtils.exists(path)) {
                        val watermark: TimedEffect = TimedEffect()
                        watermark.imagePath = path
                        // x and y are the crop's top-left in video pixels. With a 720-pixel-wide
                        // video in a 360-pixel container, (10,20) becomes 20 and 40.
                        watermark.x = (coordinates[0].x * scale).toInt()
                        watermark.y = (coordinates[0].y * scale).toInt()
                        // Every effect gets the same scale, the container-to-video factor.
                        watermark.scale = scale
                        watermarks.add(watermark)
                    }
                }
            }
        }
        return watermarks
    }

    /**
     * Rebuilds stickers from the draft. Each sticker is tagged with its VideoDraftText, so later
     * edits and deletes update that entry.
     */
    fun restoreStickers() {
        // A null list restores nothing.
        data.textWatermarks?.let {
            for (text in it) {
                val matrix: Matrix = Matrix()
                matrix.setValues(text.matrix)
                // The saved container height sizes the container the way it was sized when the
                // text was added.
                val sticker = addSticker(text.text, text.color, text.containerHeight)
                sticker.setStickerMatrix(matrix)
                // The tag is read when a listener fires, so setting it after addSticker still
                // links edits and deletes to this entry.
                sticker.tag = text
                // Restored stickers start without their edit controls showing.
                sticker.setShowDrawController(false)
            }
        }
    }

    /**
     * Only one sticker shows its controls at a time: the others are hidden before this one is
     * added. str must not be null.
     */
    private fun addSticker(str: String?, color: Int, containerHeight: Int): TextStickerView {
        // New stickers start with their controls shown, since only the others are hidden here.
        hideDrawControllers()
        val sticker = TextStickerView(mActivity)
        sticker.setText(str!!, color)
        sticker.setOnStickerChangedListener(object : TextStickerView.OnStickerChangedListener{
            override fun onChanged() {
                // Only stickers tagged with a VideoDraftText update the draft; others change on
                // screen only.
                val tag = sticker.getTag()
                if (tag is VideoDraftText) {
                    var texts = data.textWatermarks
                    texts?.let {
                        // Remove and re-add moves the entry to the end of the list. Untracked tags
                        // are left alone.
                        if (texts.contains(tag)) {
                            texts.remove(tag)
                            tag.text = sticker.getText()
                            tag.color = sticker.getTextColor()
                            val matrix: Matrix = sticker.getStickerMatrix()
                            val v = FloatArray(9)
                            matrix.getValues(v)
                            tag.matrix = v
                            texts.add(tag)
                        }
                    }
                    // The same list is written back; a null list stays null and nothing is added.
                    data.textWatermarks = texts
                }
            }
        })
        // A tap opens the input with this sticker's text and colour and marks it as the sticker to
        // edit.
        sticker.setOnStickerClickListener(object : TextStickerView.OnStickerClickListener {
            override fun onClick() {
                textSticker = sticker
                topBarProtocol?.hide()
                publishProtocol?.hide()
                draftProtocol?.hide()
                textWatermarkInputProtocol?.show(sticker.getText(), sticker.getTextColor())
            }
        })
        sticker.setOnStickerDeleteListener(object : TextStickerView.OnStickerDeleteListener{
            override fun onDelete() {
                val tag = sticker.getTag()
                if (tag is VideoDraftText) {
                    // Only the draft entry is dropped here.
                    var texts = data.textWatermarks
                    texts?.let {
                        if (texts.contains(tag)) {
                            texts.remove(tag)
                        }
                    }
                    data.textWatermarks = texts
                }
            }
        })
        // With no saved height, the container takes the screen width and the video's aspect ratio.
        // For example, a 1080-pixel-wide screen and a 720x1280 video give a height of 1920.
        if (containerHeight <=0) {
            val ratio = data.videoData.height * 1.0f/data.videoData.width
            val width = ScreenUtil.getScreenWidth()
            val layoutParams = containerLayout.layoutParams
            layoutParams.width = width
            layoutParams.height = (width * ratio).toInt()
            containerLayout.layoutParams = layoutParams
        }
        else {
            val layoutParams = containerLayout.layoutParams
            layoutParams.width = ScreenUtil.getScreenWidth()
            layoutParams.height = containerHeight
            containerLayout.layoutParams = layoutParams
        }

        // The sticker is added last, so it draws above the stickers added before it.
        val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.text_container_layout)
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.text_container_layout)
        containerLayout.addView(sticker, params)
        return sticker
    }

    /**
     * Each sticker is invalidated so that the hidden controls disappear at once.
     */
    private fun hideDrawControllers() {
        val childCount = containerLayout.childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val child = containerLayout.getChildAt(i)
                if (child is TextStickerView) {
                    child.setShowDrawController(false)
                    child.invalidate()
                }
            }
        }
    }

    fun setTopBarProtocol(topBarProtocol: TopBarLayoutProtocol) {
        this.topBarProtocol = topBarProtocol
    }

    fun setPublishProtocol(protocol: PublishLayoutProtocol) {
        this.publishProtocol = protocol
    }

    fun setDraftProtocol(protocol: DraftLayoutProtocol) {
        this.draftProtocol = protocol
    }

    fun setTextWatermarkInputProtocol(protocol: TextWatermarkInputProtocol) {
        this.textWatermarkInputProtocol = protocol
    }

    /**
     * Called when text input closes. The bars come back, then the result either edits the chosen
     * sticker or adds a new one.
     */
    override fun textInputResult(content: String?, color: Int) {
        // The bars come back whether the input edited, added or did nothing.
        topBarProtocol?.show()
        publishProtocol?.show()
        draftProtocol?.show()
        textSticker?.let{
            textSticker!!.let {
                // Editing an existing sticker with empty text blanks it rather than removing it.
                if (TextUtils.isEmpty(content)) {
                    textSticker!!.setText("", color)
                }
                else {
                    textSticker!!.setText(content!!, color)
                }
            }
        }?:run {
            // With no selected sticker, empty input adds nothing.
            if (!TextUtils.isEmpty(content)) {
                // -1 makes addSticker size the container from the screen width and the video's
                // ratio.
                val sticker = addSticker(content, color, -1)
                val matrix = Matrix()
                val size = sticker.getTextOriginalSize()
                // center the new sticker in the preview
                matrix.postTranslate(data.preview.width/2f - (size?.x?:0f)/2f, data.preview.height/2f - (size?.y?:0f)/2f)
                sticker.setStickerMatrix(matrix)

                val watermark = VideoDraftText()
                watermark.text = content
                watermark.color = color
                val v = FloatArray(9)
                matrix.getValues(v)
                watermark.matrix = v
                // Saved so that restoreStickers can size the container the same way.
                watermark.containerHeight = containerLayout.height
                var texts: MutableList<VideoDraftText>? = data.textWatermarks
                if (texts == null) {
                    // Creates the list on the first watermark.
                    texts = java.util.ArrayList()
                }
                texts.add(watermark)
                data.textWatermarks = texts
                // The tag links this sticker to its entry, so later edits and deletes update it in
                // the list.
                sticker.tag = watermark
            }
        }
    }
}
