/*
 * Draws the current sticker's bitmaps over the camera frame after the base filter has drawn. On
 * each draw it counts the frame, then asks the frame manager for bitmaps paired with sticker
 * pieces and faces. Each piece is placed by type: type 0 is a four-corner quad anchored to two
 * face landmarks, type 1 is a quad anchored to the screen, and type 2 is a triangle mesh built
 * from the landmarks plus a box around the bitmap. Corner positions are worked out in pixels,
 * rotated about the first landmark and mapped to -1..1 before they go to GL, and a trigger action
 * may hold a piece back. The sticker must be set before setFaces, which reads it with !!, and
 * setFaces feeds the face state that draw reads.
 */
package com.weibo.xvideo.camera.manager.render.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Pair
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.glcore.GlFilter
import com.weibo.xvideo.camera.manager.render.IRequireFace
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.trigger.OnTriggerStartListener
import com.weibo.xvideo.camera.manager.render.sticker.trigger.TriggerActionFactory
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.sqrt

/**
 * 贴纸渲染器，处理三种贴纸类型
 */
class StickerRenderer(context: Context) : GlFilter(), IRequireFace {

    /**
     * GL texture holding the bitmap of the quad being drawn, 0 when none; drawQuad replaces it for
     * every quad and destroy deletes the last one.
     */
    private var textureId: Int = 0

    /**
     * Gets this renderer and every sticker assigned through the sticker setter; draw pulls bitmaps
     * from it and trigger actions receive it too.
     */
    private val frameManager = StickerFrameManager(context, this)
    /**
     * Ticked once per draw call; targetFps reads its rate.
     */
    private val frameRate = FrameRateCounter()

    /**
     * The measured draw rate the sticker frames are paced against (0 until a second was drawn).
     */
    val targetFps: Int
        get() = frameRate.fps

    fun getBitmapCache(): GLRender.BitmapCache = bitmapCache

    /**
     * Faces from setFaces, possibly cut to the sticker's faceCount; draw swaps null for an empty
     * array so the frame manager and the loops below always get an array.
     */
    private var faces: Array<Face>? = null

    /**
     * 触发起始帧的回调接口
     */
    var triggerStartListener: OnTriggerStartListener? = null

    /**
     * 当前贴纸
     */
    var sticker: Sticker? = null
        set(value) {
            // The field is stored before the frame manager is told, so the renderer already holds
            // the new sticker when setStickerInfo runs.
            field = value
            frameManager.setStickerInfo(value)
        }

    /**
     * Issues GL calls, so it has to run with the renderer's GL context current; after it, the
     * frame manager is reset and no sticker texture remains.
     */
    override fun destroy() {
        super.destroy()
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
            textureId = 0
        }
        frameManager.reset()
    }

    /**
     * Throws if no sticker was set. With faceCount > 0 only the first faceCount faces are kept,
     * e.g. 3 faces and faceCount 2 keep faces 0 and 1; otherwise the array, or null, is stored as
     * given.
     */
    override fun setFaces(faces: Array<Face>?) {
        val sticker = sticker!!
        if (sticker.faceCount > 0 && faces != null) {
            val count = Math.min(faces.size, sticker.faceCount)
            this.faces = Array(count) { faces[it] }
            System.arraycopy(faces, 0, this.faces!!, 0, count)
        } else {
            this.faces = faces
        }
    }

    override fun draw() {
        super.draw()
        // Counted on every draw, including frames where no sticker bitmap is returned.
        frameRate.onFrame()

        if (faces == null) {
            faces = arrayOf()
        }

        // Each entry pairs (piece info, face) with a bitmap; null means nothing is drawn and
        // blending is never turned on.
        val infos = frameManager.getBitmaps(faces)
        if (infos != null) {
            GLES20.glEnable(GLES20.GL_BLEND)
            // Source color is added unscaled and the frame is dimmed by source alpha, which
            // expects colors premultiplied by alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

            for ((info, bitmap) in infos) {
                val stickerInfo = info.first
                val face = info.second

                val stickerFaceIndex = stickerInfo.faceIndex
                // A face-bound piece (faceIndex not -1) of type 0 or 2 is drawn only for the face
                // found at that position in faces, matched by equality; e.g. faceIndex 0 paired
                // with the face at position 1 is skipped. Type 1 pieces ignore faceIndex.
                if (stickerFaceIndex != -1 && stickerInfo.type != 1
                        && stickerFaceIndex != (faces!!.indices.firstOrNull { faces!![it] == face } ?: -1)) {
                    continue
                }

                if (stickerInfo.type == 0) { //人脸贴纸
                    // The two anchor points in the sticker art are ordered so p1 is the left one.
                    var p1 = stickerInfo.points!![0]
                    var p2 = stickerInfo.points!![1]
                    if (p1.x > p2.x) {
                        val temp = p1
                        p1 = p2
                        p2 = temp
                    }
                    // Anchors are given for baseWidth and scaled to the real bitmap width:
                    // baseWidth 200 and a 400-wide bitmap give 2, turning anchor (50, 30) into
                    // (100, 60).
                    val scaleDouble = 1.0f * bitmap.width / stickerInfo.baseWidth
                    val p1_ = PointF((p1.x * scaleDouble), (p1.y * scaleDouble))
                    val p2_ = PointF((p2.x * scaleDouble), (p2.y * scaleDouble))

                    // pointIndexMap turns the anchor's index into a landmark index on the face; a
                    // missing landmark throws here.
                    val p1_preview = face!!.points[StickerGeometry.geometry.pointIndexMap[p1.index]]!!
                    val p2_preview = face.points[StickerGeometry.geometry.pointIndexMap[p2.index]]!!

                    val bitmapWidth = bitmap.width * stickerInfo.scale
                    val bitmapHeight = bitmap.height * stickerInfo.scale
                    val vertexBuff = computeWarpVertices(face, p1_preview, p2_preview, p1_, p2_, bitmapWidth, bitmapHeight)

                    // True when any bit of mask is set in the face's action flags, e.g. mask 4 and
                    // faceAction 6 give 4, or when mask is exactly 1; the trigger action decides
                    // what this means.
                    val needDraw = (face.faceAction and stickerInfo.mask) != 0 || stickerInfo.mask == 1
                    val buffers = arrayOf(vertexBuff, texCoordBuffers[2])
                    drawComponent(stickerInfo, bitmap, buffers, needDraw, face)

                } else if (1 == stickerInfo.type) { //普通贴纸
                    // Screen-anchored pieces have no face of their own, so any face whose action
                    // flags match the mask is enough.
                    var toDraw = stickerInfo.mask == 1
                    if (!toDraw) {
                        for (temp in faces!!) {
                            if ((temp.faceAction and stickerInfo.mask) != 0) {
                                toDraw = true
                                break
                            }
                        }
                    }
                    // Vertices come in the same 4, 2, 3, 1 corner order as the face quad, so the
                    // shared texCoordBuffers[2] fits both.
                    val vertexBuff = computeComponentVertices(stickerInfo, bitmap)
                    val buffers = arrayOf(vertexBuff, texCoordBuffers[2])
                    drawComponent(stickerInfo, bitmap, buffers, toDraw, null)
                } else if (2 == stickerInfo.type) { //人脸变形贴纸
                    // Same anchor scaling as type 0, but the result is a mesh with its own texture
                    // coordinates instead of a four-corner quad.
                    var p1 = stickerInfo.points!![0]
                    var p2 = stickerInfo.points!![1]
                    if (p1.x > p2.x) {
                        val temp = p1
                        p1 = p2
                        p2 = temp
                    }
                    val scaleDouble = 1.0f * bitmap.width / stickerInfo.baseWidth
                    val p1_ = PointF((p1.x * scaleDouble), (p1.y * scaleDouble))
                    val p2_ = PointF((p2.x * scaleDouble), (p2.y * scaleDouble))

                    val p1_preview = face!!.points[StickerGeometry.geometry.pointIndexMap[p1.index]]!!
                    val p2_preview = face.points[StickerGeometry.geometry.pointIndexMap[p2.index]]!!
                    val bitmapWidth = bitmap.width * stickerInfo.scale
                    val bitmapHeight = bitmap.height * stickerInfo.scale
                    val buffers = computeWarpBuffers(face, p1_preview, p2_preview, p1_, p2_, bitmapWidth, bitmapHeight)

                    val needDraw = (face.faceAction and stickerInfo.mask) != 0 || stickerInfo.mask == 1
                    drawComponent(stickerInfo, bitmap, buffers, needDraw, face)
                }
            }
            GLES20.glDisable(GLES20.GL_BLEND)
        }
    }

    /**
     * A new trigger action is built from stickerInfo.trigger on every call; with none the quad is
     * always drawn, otherwise only when check returns true for this piece and face.
     */
    private fun drawComponent(stickerInfo: Sticker.StickerInfo, bitmap: Bitmap, buffers: Array<FloatBuffer>, needDraw: Boolean, face: Face?) {
        val action = TriggerActionFactory.create(stickerInfo.trigger)
        if (action != null) {
            if (action.check(Pair(stickerInfo, face), needDraw, frameManager, triggerStartListener)) {
                drawQuad(buffers, bitmap)
            }
        } else {
            drawQuad(buffers, bitmap)
        }
    }

    /**
     * Returns GL_TRIANGLES vertices and matching texture coordinates: face landmarks plus eight
     * points around the rotated sticker box, picked out in the order of triangleIndices.
     */
    private fun computeWarpBuffers(face: Face, p1_preview: PointF, p2_preview: PointF, p1_: PointF, p2_: PointF,
                                   bitmapWidth: Float, bitmapHeight: Float): Array<FloatBuffer> {
        val p1 = PointF(p1_preview.x, p1_preview.y)
        val p2 = PointF(p2_preview.x, p2_preview.y)
        // Ratio of landmark spacing on the preview to anchor spacing in the bitmap; landmarks 100
        // px apart and anchors 50 px apart give k = 2, doubling the anchors and box. p1_ and p2_
        // are changed in place.
        val k = p1.distance(p2) / p1_.distance(p2_)
        p1_.x *= k
        p1_.y *= k
        p2_.x *= k
        p2_.y *= k
        // p11 is the box's bottom-left corner, placed so anchor p1_ lands on landmark p1 with its
        // y measured up from the bottom edge; p13 is top-left, p15 bottom-right, p17 top-right.
        // Landmark (300, 400) and scaled anchor (40, 60) give p11 = (260, 460).
        var p11 = PointF(p1.x - p1_.x, p1.y + p1_.y)
        var p13 = PointF(p11.x, p11.y - bitmapHeight * k)
        var p15 = PointF(p11.x + bitmapWidth * k, p11.y)
        var p17 = PointF(p15.x, p13.y)
        var r: Double
        // When roll equals Face.unsetValue.toFloat(), the tilt is measured from the landmarks. The
        // law of cosines gives the angle at p1 between where anchor p2 would fall without rotation
        // (p21) and the real landmark p2. acos only returns 0..π, so the side test below restores
        // the sign.
        if (face.roll == Face.unsetValue.toFloat()) {
            val p21 = PointF(p11.x + p2_.x, p11.y - p2_.y)
            val a = p1.distance(p21)
            val b = p1.distance(p2)
            val c = p2.distance(p21)
            val cosR = (a * a + b * b - c * c) / (2.0f * a * b)
            r = Math.acos(cosR.toDouble())
            if (p2.x < p21.x && p2.y < (2 * p1.y - p21.y)) {
                r = -r
            }
        } else {
            val angle = face.roll.toDouble()
            // Otherwise roll is read in degrees, offset by 180 and converted to radians.
            r = (180.0 - angle) / 180.0 * Math.PI
        }
        // All corners turn about landmark p1, so the anchor stays on the face while the box
        // follows its tilt.
        p11 = rotatePoint(p11, p1, r)
        p13 = rotatePoint(p13, p1, r)
        p15 = rotatePoint(p15, p1, r)
        p17 = rotatePoint(p17, p1, r)

        // Pixel positions go to -1..1 using the renderer's width and height.
        val position1 = normalizePoint(p11, width.toFloat(), height.toFloat())
        val position2 = normalizePoint(p13, width.toFloat(), height.toFloat())
        val position3 = normalizePoint(p15, width.toFloat(), height.toFloat())
        val position4 = normalizePoint(p17, width.toFloat(), height.toFloat())
        val vertexBuff = FloatArray(StickerGeometry.geometry.triangleIndices.size * 2)
        val textureBuff = FloatArray(StickerGeometry.geometry.triangleIndices.size * 2)

        // Texture coordinates are looked up by point index, two floats per point, matching the
        // point list built below.
        val textureBase = FloatArray(StickerGeometry.geometry.textureCoords.size * 2)
        for (i in 0 until StickerGeometry.geometry.textureCoords.size step 2) {
            textureBase[i] = StickerGeometry.geometry.textureCoords[i]
            textureBase[i + 1] = StickerGeometry.geometry.textureCoords[i + 1]
        }

        // triangleIndices index this list: all landmarks first, then the eight box points walked
        // around the box before rotation, namely bottom-left, left middle, top-left, top middle,
        // top-right, right middle, bottom-right, bottom middle. The order here must match those
        // indices.
        val points = ArrayList<PointF>()
        val length = face.points.size
        for (i in 0 until length) {
            val idx = StickerGeometry.geometry.pointIndexMap[i]
            val p = face.points[idx]
            points.add(normalizePoint(p!!, width.toFloat(), height.toFloat()))
        }
        val mid13 = PointF((position1.x / 2.0f + position3.x / 2.0f), (position1.y / 2.0f + position3.y / 2.0f))
        val mid12 = PointF((position2.x / 2.0f + position1.x / 2.0f), (position2.y / 2.0f + position1.y / 2.0f))
        val mid24 = PointF((position2.x / 2.0f + position4.x / 2.0f), (position2.y / 2.0f + position4.y / 2.0f))
        val mid34 = PointF((position4.x / 2.0f + position3.x / 2.0f), (position4.y / 2.0f + position3.y / 2.0f))
        points.add(position1)
        points.add(mid12)
        points.add(position2)
        points.add(mid24)
        points.add(position4)
        points.add(mid34)
        points.add(position3)
        points.add(mid13)

        val trianglesLength = StickerGeometry.geometry.triangleIndices.size
        // Each triangle index gives one vertex and its texture coordinate; index 5 reads points[5]
        // and textureBase[10] and [11].
        for (i in 0 until trianglesLength) {
            val index = StickerGeometry.geometry.triangleIndices[i]
            val point = points[index]
            vertexBuff[i * 2] = point.x
            vertexBuff[i * 2 + 1] = point.y
            textureBuff[i * 2] = textureBase[index * 2]
            textureBuff[i * 2 + 1] = textureBase[index * 2 + 1]
        }
        // Direct buffers in native order for GL client arrays; position is reset after put so GL
        // reads from the first float.
        val vertices = ByteBuffer.allocateDirect(vertexBuff.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertexBuff)
        vertices.position(0)

        val textures = ByteBuffer.allocateDirect(textureBuff.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(textureBuff)
        textures.position(0)
        return arrayOf(vertices, textures)
    }

    /**
     * Same placement and rotation as computeWarpBuffers, but only the four box corners are
     * returned, for a triangle strip.
     */
    private fun computeWarpVertices(face: Face, p1_preview: PointF, p2_preview: PointF, p1_: PointF, p2_: PointF,
                                    bitmapWidth: Float, bitmapHeight: Float): FloatBuffer {
        val p1 = PointF(p1_preview.x, p1_preview.y)
        val p2 = PointF(p2_preview.x, p2_preview.y)
        val k = p1.distance(p2) / p1_.distance(p2_)
        p1_.x *= k
        p1_.y *= k
        p2_.x *= k
        p2_.y *= k
        var p11 = PointF(p1.x - p1_.x, p1.y + p1_.y)
        var p13 = PointF(p11.x, p11.y - bitmapHeight * k)
        var p15 = PointF(p11.x + bitmapWidth * k, p11.y)
        var p17 = PointF(p15.x, p13.y)
        var r: Double
        if (face.roll == Face.unsetValue.toFloat()) {
            val p21 = PointF(p11.x + p2_.x, p11.y - p2_.y)
            val a = p1.distance(p21)
            val b = p1.distance(p2)
            val c = p2.distance(p21)
            val cosR = (a * a + b * b - c * c) / (2.0f * a * b)
            r = Math.acos(cosR.toDouble())
            if (p2.x < p21.x && p2.y < (2 * p1.y - p21.y)) {
                r = -r
            }
        } else {
            val angle = face.roll.toDouble()
            r = (180.0 - angle) / 180.0 * Math.PI
        }
        p11 = rotatePoint(p11, p1, r)
        p13 = rotatePoint(p13, p1, r)
        p15 = rotatePoint(p15, p1, r)
        p17 = rotatePoint(p17, p1, r)

        val position11 = normalizePoint(p11, width.toFloat(), height.toFloat())
        val position22 = normalizePoint(p13, width.toFloat(), height.toFloat())
        val position33 = normalizePoint(p15, width.toFloat(), height.toFloat())
        val position44 = normalizePoint(p17, width.toFloat(), height.toFloat())
        // The corner order 4, 2, 3, 1 (top-right, top-left, bottom-right, bottom-left before
        // rotation) forms a triangle strip. It must match the order of texCoordBuffers[2].
        val positions = floatArrayOf(position44.x, position44.y, position22.x, position22.y, position33.x,
                position33.y, position11.x, position11.y)
        val vertices = ByteBuffer.allocateDirect(positions.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(positions)
        vertices.position(0)
        return vertices
    }

    /**
     * Builds the quad for a screen-anchored piece: size starts as bitmap size times scale, fitMode
     * may refit it keeping the aspect ratio, and anchor plus margins (also times scale) place it,
     * with y pointing down.
     */
    private fun computeComponentVertices(componentSticker: Sticker.StickerInfo, bitmap: Bitmap): FloatBuffer {
        val vertexBuff = FloatArray(8)
        var viewWidth = bitmap.width * componentSticker.scale
        var viewHeight = bitmap.height * componentSticker.scale
        // Aspect ratio kept by every fit mode; a 200 x 100 bitmap gives k = 2.
        val k = viewWidth / viewHeight
        val bottomOffset = componentSticker.scale * componentSticker.marginBottom
        val rightOffset = componentSticker.scale * componentSticker.marginRight
        val leftOffset = componentSticker.scale * componentSticker.marginLeft
        val topOffset = componentSticker.scale * componentSticker.marginTop
        // Any other fitMode keeps the scaled bitmap size.
        when (componentSticker.fitMode) {
            // 宽度撑满
            1 -> {
                viewWidth = width.toFloat()
                viewHeight = viewWidth / k
            }

            // 高度撑满
            2 -> {
                viewHeight = height.toFloat()
                viewWidth = viewHeight * k
            }

            // 铺满屏幕
            3 -> {
                // Covers the screen: a sticker wider than the screen fills the height and spills
                // over the sides. On 720 x 1280, screenK is 0.5625; k = 1 exceeds it, so the
                // sticker becomes 1280 x 1280.
                val screenK = (1.0f * width) / height
                if (k > screenK) {
                    viewHeight = height.toFloat()
                    viewWidth = viewHeight * k
                } else {
                    viewWidth = width.toFloat()
                    viewHeight = viewWidth / k
                }
            }
        }
        // p1 is bottom-left, p2 top-left, p3 bottom-right, p4 top-right; an anchor value outside
        // 0..8 leaves all four at (0, 0), which map to (-1, -1).
        var p1 = PointF(0.0f, 0.0f)
        var p2 = PointF(0.0f, 0.0f)
        var p3 = PointF(0.0f, 0.0f)
        var p4 = PointF(0.0f, 0.0f)
        when (componentSticker.anchor) {
            // 左下
            0 -> {
                p1 = PointF(leftOffset, height - bottomOffset)
                p3 = PointF(p1.x + viewWidth, p1.y)
                p2 = PointF(p1.x, p1.y - viewHeight)
                p4 = PointF(p1.x + viewWidth, p2.y)
            }

            // 右下
            1 -> {
                p3 = PointF(width - rightOffset, height - bottomOffset)
                p1 = PointF(p3.x - viewWidth, p3.y)
                p2 = PointF(p1.x, p1.y - viewHeight)
                p4 = PointF(p3.x, p2.y)
            }

            // 左上
            2 -> {
                p2 = PointF(leftOffset, topOffset)
                p4 = PointF(p2.x + viewWidth, p2.y)
                p3 = PointF(p4.x, p4.y + viewHeight)
                p1 = PointF(p2.x, p3.y)
            }

            // 右上
            3 -> {
                p4 = PointF(width - rightOffset, topOffset)
                p2 = PointF(p4.x - viewWidth, p4.y)
                p1 = PointF(p2.x, p2.y + viewHeight)
                p3 = PointF(p4.x, p1.y)
            }

            // 居中
            4 -> {
                // Centered: left margin shifts right and bottom margin shifts up from the screen
                // center.
                p1 = PointF(width / 2 - viewWidth / 2 + leftOffset, height / 2 + viewHeight / 2 - bottomOffset)
                p3 = PointF(p1.x + viewWidth, p1.y)
                p2 = PointF(p1.x, p1.y - viewHeight)
                p4 = PointF(p3.x, p2.y)
            }

            // 底部居中
            5 -> {
                p1 = PointF(width / 2 - viewWidth / 2 + leftOffset, height - bottomOffset)
                p3 = PointF(p1.x + viewWidth, p1.y)
                p2 = PointF(p1.x, p1.y - viewHeight)
                p4 = PointF(p3.x, p2.y)
            }

            // 右侧居中
            6 -> {
                p3 = PointF(width - rightOffset, height / 2 + viewHeight / 2 - bottomOffset)
                p1 = PointF(p3.x - viewWidth, p3.y)
                p2 = PointF(p1.x, p1.y - viewHeight)
                p4 = PointF(p3.x, p2.y)
            }

            // 顶部居中
            7 -> {
                p2 = PointF(width / 2 - viewWidth / 2 + leftOffset, topOffset)
                p4 = PointF(p2.x + viewWidth, p2.y)
                p1 = PointF(p2.x, p2.y + viewHeight)
                p3 = PointF(p4.x, p1.y)
            }

            // 左侧居中
            8 -> {
                p1 = PointF(leftOffset, height / 2 + viewHeight / 2 - bottomOffset)
                p3 = PointF(p1.x + viewWidth, p1.y)
                p2 = PointF(p1.x, p1.y - viewHeight)
                p4 = PointF(p1.x + viewWidth, p2.y)
            }
        }

        val position1 = normalizePoint(p1, width.toFloat(), height.toFloat())
        val position2 = normalizePoint(p2, width.toFloat(), height.toFloat())
        val position3 = normalizePoint(p3, width.toFloat(), height.toFloat())
        val position4 = normalizePoint(p4, width.toFloat(), height.toFloat())
        // Same 4, 2, 3, 1 strip order as computeWarpVertices.
        vertexBuff[0] = position4.x
        vertexBuff[1] = position4.y
        vertexBuff[2] = position2.x
        vertexBuff[3] = position2.y
        vertexBuff[4] = position3.x
        vertexBuff[5] = position3.y
        vertexBuff[6] = position1.x
        vertexBuff[7] = position1.y
        val vertices = ByteBuffer.allocateDirect(vertexBuff.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertexBuff)
        vertices.position(0)
        return vertices
    }

    /**
     * Rewinds both buffers, uploads the bitmap as a new texture on unit 2 and sets the sampler
     * uniform to 2; the mode depends on vertex count.
     */
    private fun drawQuad(buffers: Array<FloatBuffer>, bitmap: Bitmap?) {
        val vertices = buffers[0]
        vertices.position(0)

        val textures = buffers[1]
        textures.position(0)

        // Only one sticker texture exists at a time. A null or recycled bitmap leaves textureId 0,
        // so texture 0 is bound for this quad.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
            textureId = 0
        }
        if (bitmap != null && !bitmap.isRecycled) {
            textureId = createTexture(bitmap)
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(textureHandle, 2)

        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertices)
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textures)

        // 网格顶点按三角形绘制，四个顶点按三角带绘制
        if (vertices.limit() > 8) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertices.limit() / 2)
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }

        // Unbinds so later GL work does not change this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    /**
     * Linear filtering with clamped edges; returns 0 and creates nothing for a null or recycled
     * bitmap.
     */
    private fun createTexture(bitmap: Bitmap?): Int {
        if (bitmap != null && !bitmap.isRecycled) {
            val texture = IntArray(1)
            GLES20.glGenTextures(1, texture, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0])
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE.toFloat()
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE.toFloat()
            )
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            return texture[0]
        }
        return 0
    }

    /**
     * Standard 2D rotation by r radians about the given point; callers pass landmark p1. Rotating
     * (1, 0) about (0, 0) by π/2 gives (0, 1).
     */
    private fun rotatePoint(point: PointF, faceCenter: PointF, r: Double): PointF {
        val rx = Math.cos(r) * (point.x - faceCenter.x) - Math.sin(r) * (point.y - faceCenter.y) + faceCenter.x
        val ry = (Math.sin(r) * (point.x - faceCenter.x) + Math.cos(r) * (point.y - faceCenter.y) + faceCenter.y)
                .toFloat()
        return PointF(rx.toFloat(), ry)
    }

    /**
     * Maps 0..width to -1..1 and 0..height likewise, y kept in the same direction; with width 720,
     * x = 180 becomes -0.5.
     */
    private fun normalizePoint(point: PointF, widthFloat: Float, heightFloat: Float): PointF {
        val halfWidth = widthFloat / 2f
        val halfHeight = heightFloat / 2f
        val normalizedX = (point.x - halfWidth) / halfWidth
        val normalizedY = (point.y - halfHeight) / halfHeight
        return PointF(normalizedX, normalizedY)
    }

    /**
     * Euclidean distance, computed in double and returned as Float.
     */
    private fun PointF.distance(other: PointF): Float {
        return sqrt(((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y)).toDouble()).toFloat()
    }
}
