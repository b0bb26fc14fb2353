/*
 * Draws sticker images over the camera frame with OpenGL ES 2.0. Each draw asks the helper for a
 * map from (component, face) keys to bitmaps. Each entry becomes one of three shapes: a quad
 * pinned between two face landmarks, a quad anchored to the surface edges, or a mesh warped over
 * every landmark. An optional trigger action then decides whether it is drawn, with blending for
 * premultiplied alpha. setSticker must run before setFaces, because setFaces reads the sticker's
 * face limit; one texture name is reused quad by quad and freed in destroy.
 */
package com.weibo.xvideo.camera.manager.render.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Pair
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.glcore.GLRender
import com.weibo.xvideo.camera.manager.render.IRequireFace
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.trigger.OnTriggerStartListener
import com.weibo.xvideo.camera.manager.render.sticker.trigger.TriggerActionFactory
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Receives detected faces through IRequireFace and keeps them between draws; each setFaces call
 * replaces the stored array rather than merging into it.
 */
class StickerRender(context: Context) : FilterRender(), IRequireFace {

    /**
     * The helper gets this renderer; it supplies the per-frame bitmaps and is also handed to every
     * trigger action check.
     */
    private val renderHelper = StickerRenderHelper(context, this)
    /**
     * Name of the last uploaded sticker texture, 0 when none is held; drawQuad swaps it for every
     * quad and destroy deletes the last one.
     */
    private var textureId = 0
    private var sticker: Sticker? = null
    /**
     * Faces from the latest setFaces call, possibly trimmed; draw turns null into an empty array
     * so the helper and the trigger loop never see null.
     */
    private var faces: Array<Face>? = null
    private var triggerStartListener: OnTriggerStartListener? = null
    /**
     * onFrame is called once per draw, so the rate counts frames actually rendered.
     */
    private val frameRate = FrameRateCounter()

    /**
     * The measured draw rate the sticker frames are paced against (0 until a second was drawn).
     */
    val targetFps: Int
        get() = frameRate.fps

    /**
     * Hands out the bitmap cache inherited from the base render.
     */
    fun getBitmapCache(): GLRender.BitmapCache = bitmapCache

    /**
     * The sticker is kept for the face limit in setFaces and passed to the helper, which picks
     * images from it; null clears both.
     */
    fun setSticker(sticker: Sticker?) {
        this.sticker = sticker
        renderHelper.setCurrentSticker(sticker)
    }

    /**
     * Forwarded unchanged to every trigger action check in dispatchComponent.
     */
    fun setTriggerStartListener(triggerStartListener: OnTriggerStartListener?) {
        this.triggerStartListener = triggerStartListener
    }

    /**
     * Base cleanup runs first, then the texture kept from the last drawQuad is freed and the
     * helper cleared; resetting textureId to 0 stops a later drawQuad or a second destroy from
     * deleting a name already freed.
     */
    override fun destroy() {
        super.destroy()
        if (textureId != 0) {
            val textures = IntArray(1)
            textures[0] = textureId
            GLES20.glDeleteTextures(1, textures, 0)
            textureId = 0
        }
        renderHelper.clearAll()
    }

    override fun setFaces(faces: Array<Face>?) {
        // Keeps at most faceCount faces, the first ones in detector order. A count of 0 or less
        // means no limit. Throws if no sticker is set yet.
        if (sticker!!.faceCount > 0 && faces != null) {
            // With 5 detected faces and faceCount 2, count is 2 and faces[0] and faces[1] are
            // kept.
            val count = Math.min(faces.size, sticker!!.faceCount)
            this.faces = Array(count) { index ->
                faces[index]
            }
            System.arraycopy(faces, 0, this.faces!!, 0, count)
        } else {
            // Without a positive limit, or with null, the caller's array reference itself is
            // stored.
            this.faces = faces
        }
    }

    /**
     * The base frame is drawn first and the stickers are layered over it; a key's face may be
     * null, but types 0 and 2 dereference it with !!.
     */
    override fun draw() {
        super.draw()
        frameRate.onFrame()
        if (faces == null) {
            faces = arrayOf()
        }
        // A null map means nothing to draw; returning here happens before GL_BLEND is enabled, so
        // no blend state is left on.
        val bitmaps = renderHelper.buildBitmaps(faces!!) ?: return
        GLES20.glEnable(GLES20.GL_BLEND)
        // Source colour is added as is and the destination is kept in proportion to one minus
        // source alpha, the blend that suits premultiplied bitmaps.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        bitmaps.forEach { (key, bitmap) ->
            val component = key.first
            val face = key.second
            var index: Int
            // A component tied to a face slot draws only on the face now at that slot, matched
            // with ==; with face_index 1, the entry for the face at position 0 is skipped, and a
            // face no longer in the array gives -1 and is skipped too. Type 1 components bypass
            // this check.
            if (component.face_index != -1 && component.type != 1) {
                index = faces!!.indexOfFirst { f: Face -> f == face }
                if (component.face_index != index) return@forEach
            }
            val buffers: Array<FloatBuffer>
            // Type 0 sorts the two reference points left to right, scales them to bitmap pixels,
            // finds the matching landmarks and fits one rotated quad between them.
            if (component.type == 0) {
                var leftIndex = component.faces!![0]
                var rightIndex = component.faces!![1]
                if (leftIndex.x > rightIndex.x) {
                    val temp = leftIndex
                    leftIndex = rightIndex
                    rightIndex = temp
                }
                // A 200-pixel-wide bitmap with component.width 100 gives ratio 2, so a reference
                // point at (30, 40) becomes (60, 80).
                val stickerRatio = 1f * bitmap.width / component.width
                val leftPoint = PointF(leftIndex.x * stickerRatio, leftIndex.y * stickerRatio)
                val rightPoint = PointF(rightIndex.x * stickerRatio, rightIndex.y * stickerRatio)
                // pointIndexMap turns the reference point's id into an index into face.points; a
                // missing landmark throws.
                val faceLeft = face!!.points[StickerGeometry.geometry.pointIndexMap[leftIndex.id]]!!
                val faceRight = face.points[StickerGeometry.geometry.pointIndexMap[rightIndex.id]]!!
                val vertices = buildFaceVertices(
                    face, faceLeft, faceRight, leftPoint, rightPoint,
                    component.scale * bitmap.width, component.scale * bitmap.height
                )
                // True when the face's action bits overlap the component's trigger mask, e.g.
                // faceAction 6 and trigger 4 share bit 4, or whenever trigger is exactly 1.
                val trigger = (face.faceAction and component.trigger) != 0 || component.trigger == 1
                buffers = arrayOf(vertices, texCoordBuffers[2])
                dispatchComponent(component, bitmap, buffers, trigger, face)
            } else if (1 == component.type) {
                var trigger = component.trigger == 1
                for (current in faces!!) {
                    if ((current.faceAction and component.trigger) != 0) {
                        trigger = true
                        break
                    }
                }
                val vertices = buildComponentVertices(component, bitmap)
                buffers = arrayOf(vertices, texCoordBuffers[2])
                dispatchComponent(component, bitmap, buffers, trigger, null)
            } else if (2 == component.type) {
                var leftIndex = component.faces!![0]
                var rightIndex = component.faces!![1]
                if (leftIndex.x > rightIndex.x) {
                    val temp = leftIndex
                    leftIndex = rightIndex
                    rightIndex = temp
                }
                val stickerRatio = 1f * bitmap.width / component.width
                val leftPoint = PointF(leftIndex.x * stickerRatio, leftIndex.y * stickerRatio)
                val rightPoint = PointF(rightIndex.x * stickerRatio, rightIndex.y * stickerRatio)
                val faceLeft = face!!.points[StickerGeometry.geometry.pointIndexMap[leftIndex.id]]!!
                val faceRight = face.points[StickerGeometry.geometry.pointIndexMap[rightIndex.id]]!!
                buffers = buildFaceBuffers(
                    face, faceLeft, faceRight, leftPoint, rightPoint,
                    component.scale * bitmap.width, component.scale * bitmap.height
                )
                val trigger = (face.faceAction and component.trigger) != 0 || component.trigger == 1
                dispatchComponent(component, bitmap, buffers, trigger, face)
            }
        }
        // Blending is switched on only for the sticker pass; leaving it on would change whatever
        // draws next on this context.
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * The component's action value selects a trigger action; with none the quad is always drawn,
     * otherwise check receives the trigger flag, helper and listener, and the quad is drawn only
     * if it returns true.
     */
    private fun dispatchComponent(component: Sticker.Component, bitmap: Bitmap, buffers: Array<FloatBuffer>, trigger: Boolean, face: Face?) {
        val triggerAction = TriggerActionFactory.createAction(component.action)
        if (triggerAction != null) {
            if (triggerAction.check(Pair(component, face), trigger, renderHelper, triggerStartListener)) {
                drawQuad(buffers, bitmap)
            }
        } else {
            drawQuad(buffers, bitmap)
        }
    }

    /**
     * On entry leftEyeTop and rightEyeTop are the two face landmarks and the delta points are the
     * reference points in bitmap pixels; the names are reused below for the four rectangle
     * corners. The sticker is laid out unrotated from the left landmark, turned about it,
     * normalized, and expanded into a mesh.
     */
    private fun buildFaceBuffers(
        face: Face,
        leftEyeTop: PointF,
        rightEyeTop: PointF,
        deltaLeftTop: PointF,
        deltaRightTop: PointF,
        stickerWidth: Float,
        stickerHeight: Float
    ): Array<FloatBuffer> {
        var leftEyeTop = leftEyeTop
        var rightEyeTop = rightEyeTop
        var deltaLeftTop = deltaLeftTop
        var deltaRightTop = deltaRightTop
        val leftPoint = PointF(leftEyeTop.x, leftEyeTop.y)
        val rightPoint = PointF(rightEyeTop.x, rightEyeTop.y)
        // Landmark gap over reference gap: a 100-pixel landmark gap and a 50-pixel reference gap
        // give 2, doubling the sticker; equal reference points make this infinite or NaN.
        val scale: Float = distance(leftPoint, rightPoint) / distance(deltaLeftTop, deltaRightTop)
        deltaLeftTop = PointF(deltaLeftTop.x * scale, deltaLeftTop.y * scale)
        deltaRightTop = PointF(deltaRightTop.x * scale, deltaRightTop.y * scale)
        val scaledDeltaRightTop = deltaRightTop
        // The first corner is the left landmark offset by the scaled reference point, x subtracted
        // and y added: landmark (300, 400) with offset (60, 80) gives (240, 480). The other
        // corners follow from it: (240, 480 − H), (240 + W, 480) and (240 + W, 480 − H), where W
        // and H are the sticker width and height times scale.
        deltaLeftTop = PointF(leftPoint.x - deltaLeftTop.x, leftPoint.y + deltaLeftTop.y)
        leftEyeTop = PointF(deltaLeftTop.x, deltaLeftTop.y - stickerHeight * scale)
        rightEyeTop = PointF(deltaLeftTop.x + stickerWidth * scale, deltaLeftTop.y)
        deltaRightTop = PointF(rightEyeTop.x, leftEyeTop.y)
        var yaw: Double
        if (face.roll == Face.unsetValue.toFloat()) {
            // No roll from the detector: derive the angle from the sticker anchor and the face's right point
            val stickerRight = PointF(deltaLeftTop.x + scaledDeltaRightTop.x, deltaLeftTop.y - scaledDeltaRightTop.y)
            val a = distance(leftPoint, stickerRight)
            val b = distance(leftPoint, rightPoint)
            val c = distance(stickerRight, rightPoint)
            // Law of cosines for the angle at the left landmark between stickerRight and the right
            // landmark; zero-length sides make it NaN.
            yaw = Math.acos(((a * a + b * b - c * c) / (2.0f * a * b)).toDouble())
            // acos only returns 0 to π, so the angle is negated when the right landmark lies left
            // of stickerRight and has a smaller y than stickerRight reflected through the left
            // landmark's y.
            if (rightPoint.x < stickerRight.x && rightPoint.y < 2 * leftPoint.y - stickerRight.y) {
                yaw = -yaw
            }
        } else {
            // Converts the detector roll in degrees to radians about an inverted axis.
            yaw = (180.0 - face.roll) / 180.0 * Math.PI
        }
        // Every corner turns about the left landmark, so that landmark stays fixed while the
        // rectangle follows the face's tilt.
        deltaLeftTop = rotatePoint(deltaLeftTop, leftPoint, yaw)
        leftEyeTop = rotatePoint(leftEyeTop, leftPoint, yaw)
        rightEyeTop = rotatePoint(rightEyeTop, leftPoint, yaw)
        deltaRightTop = rotatePoint(deltaRightTop, leftPoint, yaw)
        // Pixel to clip space on this surface: with width 720, x 540 maps to (540 − 360) / 360 =
        // 0.5.
        val normalizedDeltaLeftTop = toNormalized(deltaLeftTop, width.toFloat(), height.toFloat())
        val normalizedLeftEyeTop = toNormalized(leftEyeTop, width.toFloat(), height.toFloat())
        val normalizedRightEyeTop = toNormalized(rightEyeTop, width.toFloat(), height.toFloat())
        val normalizedDeltaRightTop = toNormalized(deltaRightTop, width.toFloat(), height.toFloat())
        // One vertex per triangle index, two floats each; the texture array matches it one to one.
        val vertices = FloatArray(StickerGeometry.geometry.triangleIndices.size * 2)
        val textures = FloatArray(vertices.size)
        // Texture coordinates per mesh point, read below in pairs at index * 2 and index * 2 + 1.
        val originalTextures = FloatArray(StickerGeometry.geometry.textureCoords.size * 2)
        for (i in StickerGeometry.geometry.textureCoords.indices step 2) {
            originalTextures[i] = StickerGeometry.geometry.textureCoords[i]
            originalTextures[i + 1] = StickerGeometry.geometry.textureCoords[i + 1]
        }
        val points = mutableListOf<PointF>()
        // Every face landmark is added first, so indices in StickerGeometry.geometry.triangleIndices below
        // 'face.points.size' address landmarks. The eight sticker corner and edge-midpoint points
        // follow in the fixed order listed next.
        for (i in face.points.indices) {
            // Landmarks are taken through pointIndexMap, so mesh point i is the landmark the map
            // assigns to i, not face.points[i].
            val point = face.points[StickerGeometry.geometry.pointIndexMap[i]]!!
            val normalized = toNormalized(point, width.toFloat(), height.toFloat())
            points.add(normalized)
        }
        // Midpoints of the rectangle's four edges, taken from the already normalized corners.
        val centerLeftTopDelta = PointF(normalizedDeltaLeftTop.x / 2f + normalizedRightEyeTop.x / 2f, normalizedDeltaLeftTop.y / 2f + normalizedRightEyeTop.y / 2f)
        val centerLeftBottom = PointF(normalizedLeftEyeTop.x / 2f + normalizedDeltaLeftTop.x / 2f, normalizedLeftEyeTop.y / 2f + normalizedDeltaLeftTop.y / 2f)
        val centerRightTopDelta = PointF(normalizedLeftEyeTop.x / 2f + normalizedDeltaRightTop.x / 2f, normalizedLeftEyeTop.y / 2f + normalizedDeltaRightTop.y / 2f)
        val centerRightBottom = PointF(normalizedDeltaRightTop.x / 2f + normalizedRightEyeTop.x / 2f, normalizedDeltaRightTop.y / 2f + normalizedRightEyeTop.y / 2f)
        // Appended as a walk around the rectangle, corner then edge midpoint, ending on the
        // midpoint back to the first corner; triangleIndices relies on this order.
        points.add(normalizedDeltaLeftTop)
        points.add(centerLeftBottom)
        points.add(normalizedLeftEyeTop)
        points.add(centerRightTopDelta)
        points.add(normalizedDeltaRightTop)
        points.add(centerRightBottom)
        points.add(normalizedRightEyeTop)
        points.add(centerLeftTopDelta)
        // Each index k reads points[k] and texture pair k; an index beyond the points list throws.
        for (i in StickerGeometry.geometry.triangleIndices.indices) {
            val index = StickerGeometry.geometry.triangleIndices[i]
            val point = points[index]
            vertices[i * 2 + 0] = point.x
            vertices[i * 2 + 1] = point.y
            textures[i * 2 + 0] = originalTextures[index * 2 + 0]
            textures[i * 2 + 1] = originalTextures[index * 2 + 1]
        }
        // Direct buffers in native byte order, four bytes per float, because glVertexAttribPointer
        // reads from native memory; position is reset after put so drawing starts at the first
        // vertex.
        val vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(vertices)
        vertexBuffer.position(0)
        val textureBuffer = ByteBuffer.allocateDirect(textures.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(textures)
        textureBuffer.position(0)
        return arrayOf(vertexBuffer, textureBuffer)
    }

    /**
     * Same placement, scale and rotation as buildFaceBuffers, but only the four corners are
     * returned, for a strip drawn with the shared quad texture coordinates.
     */
    private fun buildFaceVertices(
        face: Face,
        leftEyeTop: PointF,
        rightEyeTop: PointF,
        deltaLeftTop: PointF,
        deltaRightTop: PointF,
        stickerWidth: Float,
        stickerHeight: Float
    ): FloatBuffer {
        var leftEyeTop = leftEyeTop
        var rightEyeTop = rightEyeTop
        var deltaLeftTop = deltaLeftTop
        var deltaRightTop = deltaRightTop
        val leftPoint = PointF(leftEyeTop.x, leftEyeTop.y)
        val rightPoint = PointF(rightEyeTop.x, rightEyeTop.y)
        val scale: Float = distance(leftPoint, rightPoint) / distance(deltaLeftTop, deltaRightTop)
        deltaLeftTop = PointF(deltaLeftTop.x * scale, deltaLeftTop.y * scale)
        deltaRightTop = PointF(deltaRightTop.x * scale, deltaRightTop.y * scale)
        val scaledDeltaRightTop = deltaRightTop
        deltaLeftTop = PointF(leftPoint.x - deltaLeftTop.x, leftPoint.y + deltaLeftTop.y)
        leftEyeTop = PointF(deltaLeftTop.x, deltaLeftTop.y - stickerHeight * scale)
        rightEyeTop = PointF(deltaLeftTop.x + stickerWidth * scale, deltaLeftTop.y)
        deltaRightTop = PointF(rightEyeTop.x, leftEyeTop.y)
        var yaw: Double
        if (face.roll == Face.unsetValue.toFloat()) {
            // No roll from the detector: derive the angle from the sticker anchor and the face's right point
            val stickerRight = PointF(deltaLeftTop.x + scaledDeltaRightTop.x, deltaLeftTop.y - scaledDeltaRightTop.y)
            val a = distance(leftPoint, stickerRight)
            val b = distance(leftPoint, rightPoint)
            val c = distance(stickerRight, rightPoint)
            yaw = Math.acos(((a * a + b * b - c * c) / (2.0f * a * b)).toDouble())
            if (rightPoint.x < stickerRight.x && rightPoint.y < 2 * leftPoint.y - stickerRight.y) {
                yaw = -yaw
            }
        } else {
            // A roll of 0 gives π, a half turn, and a roll of 90 gives π / 2.
            yaw = Math.PI * ((180.0 - face.roll) / 180.0)
        }
        deltaLeftTop = rotatePoint(deltaLeftTop, leftPoint, yaw)
        leftEyeTop = rotatePoint(leftEyeTop, leftPoint, yaw)
        rightEyeTop = rotatePoint(rightEyeTop, leftPoint, yaw)
        deltaRightTop = rotatePoint(deltaRightTop, leftPoint, yaw)
        val normalizedDeltaLeftTop = toNormalized(deltaLeftTop, width.toFloat(), height.toFloat())
        val normalizedLeftEyeTop = toNormalized(leftEyeTop, width.toFloat(), height.toFloat())
        val normalizedRightEyeTop = toNormalized(rightEyeTop, width.toFloat(), height.toFloat())
        val normalizedDeltaRightTop = toNormalized(deltaRightTop, width.toFloat(), height.toFloat())
        // Same corner order as the component quad (right-bottom, left-bottom, right-top,
        // left-top), so it can share texCoordBuffers[2] and be drawn as a four-vertex strip.
        val vertices = floatArrayOf(
            normalizedDeltaRightTop.x, normalizedDeltaRightTop.y,
            normalizedLeftEyeTop.x, normalizedLeftEyeTop.y,
            normalizedRightEyeTop.x, normalizedRightEyeTop.y,
            normalizedDeltaLeftTop.x, normalizedDeltaLeftTop.y
        )
        val vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(vertices)
        vertexBuffer.position(0)
        return vertexBuffer
    }

    /**
     * Lays out a screen-anchored quad in surface pixels, with y growing upward, then normalizes
     * it. The local width and height are the scaled bitmap size and shadow the surface's
     * this.width and this.height; the four edge offsets are scaled by the same factor.
     */
    private fun buildComponentVertices(component: Sticker.Component, bitmap: Bitmap): FloatBuffer {
        val vertices = FloatArray(8)
        var width = bitmap.width * component.scale
        var height = bitmap.height * component.scale
        val ratio = width / height
        val top = component.scale * component.top
        val right = component.scale * component.right
        val left = component.scale * component.left
        val bottom = component.scale * component.bottom
        // full 1 fits the surface width and 2 its height, both keeping the aspect ratio; 3 covers
        // the whole surface, e.g. a square bitmap on 720×1280 (ratio 0.5625) becomes 1280×1280 and
        // overflows the sides. Other values keep the scaled bitmap size.
        when (component.full) {
            1 -> {
                width = this.width.toFloat()
                height = width / ratio
            }
            2 -> {
                height = this.height.toFloat()
                width = height * ratio
            }
            3 -> {
                if (ratio > this.width * 1.0f / this.height) {
                    height = this.height.toFloat()
                    width = height * ratio
                } else {
                    width = this.width.toFloat()
                    height = width / ratio
                }
            }
        }
        // For anchor values outside 0 to 8 every corner stays at the origin and the quad has no
        // area.
        var leftBottom = PointF(0f, 0f)
        var leftTop = PointF(0f, 0f)
        var rightBottom = PointF(0f, 0f)
        var rightTop = PointF(0f, 0f)
        // Place the quad relative to the anchor corner, edge or center of the surface
        when (component.anchor) {
            // Anchor 0 pins the top-left corner left pixels from the left edge and top pixels
            // below the top edge: with surface height 1280 and top 100, the top edge lands at y
            // 1180.
            0 -> {
                leftTop = PointF(left, this.height - top)
                rightTop = PointF(leftTop.x + width, leftTop.y)
                leftBottom = PointF(leftTop.x, leftTop.y - height)
                rightBottom = PointF(leftTop.x + width, leftBottom.y)
            }
            // Anchor 1 pins the top-right corner, measuring right from the surface's right edge.
            1 -> {
                rightTop = PointF(this.width - right, this.height - top)
                leftTop = PointF(rightTop.x - width, rightTop.y)
                leftBottom = PointF(leftTop.x, leftTop.y - height)
                rightBottom = PointF(rightTop.x, leftBottom.y)
            }
            // Anchors 2 and 3 pin the bottom-left and bottom-right corners, with bottom measured
            // up from y 0.
            2 -> {
                leftBottom = PointF(left, bottom)
                rightBottom = PointF(leftBottom.x + width, leftBottom.y)
                rightTop = PointF(rightBottom.x, rightBottom.y + height)
                leftTop = PointF(leftBottom.x, rightTop.y)
            }
            3 -> {
                rightBottom = PointF(this.width - right, bottom)
                leftBottom = PointF(rightBottom.x - width, rightBottom.y)
                leftTop = PointF(leftBottom.x, leftBottom.y + height)
                rightTop = PointF(rightBottom.x, leftTop.y)
            }
            // Anchors 4 to 8 centre the quad on one or both axes while left and top still shift
            // it: 4 centres both ways, 5 horizontally at the top, 6 vertically at the right, 7
            // horizontally at the bottom, 8 vertically at the left. this.width / 2 is integer
            // division, so a surface 721 wide centres at 360.
            4 -> {
                leftTop = PointF(this.width / 2 - width / 2 + left, this.height / 2 + height / 2 - top)
                rightTop = PointF(leftTop.x + width, leftTop.y)
                leftBottom = PointF(leftTop.x, leftTop.y - height)
                rightBottom = PointF(rightTop.x, leftBottom.y)
            }
            5 -> {
                leftTop = PointF(this.width / 2 - width / 2 + left, this.height - top)
                rightTop = PointF(leftTop.x + width, leftTop.y)
                leftBottom = PointF(leftTop.x, leftTop.y - height)
                rightBottom = PointF(rightTop.x, leftBottom.y)
            }
            6 -> {
                rightTop = PointF(this.width - right, this.height / 2 + height / 2 - top)
                leftTop = PointF(rightTop.x - width, rightTop.y)
                leftBottom = PointF(leftTop.x, leftTop.y - height)
                rightBottom = PointF(rightTop.x, leftBottom.y)
            }
            7 -> {
                leftBottom = PointF(this.width / 2 - width / 2 + left, bottom)
                rightBottom = PointF(leftBottom.x + width, leftBottom.y)
                leftTop = PointF(leftBottom.x, leftBottom.y + height)
                rightTop = PointF(rightBottom.x, leftTop.y)
            }
            8 -> {
                leftTop = PointF(left, this.height / 2 + height / 2 - top)
                rightTop = PointF(leftTop.x + width, leftTop.y)
                leftBottom = PointF(leftTop.x, leftTop.y - height)
                rightBottom = PointF(leftTop.x + width, leftBottom.y)
            }
        }
        // Normalized against the surface size, so offsets and sizes stay in surface pixels up to
        // here.
        val normalizedLeftTop = toNormalized(leftTop, this.width.toFloat(), this.height.toFloat())
        val normalizedLeftBottom = toNormalized(leftBottom, this.width.toFloat(), this.height.toFloat())
        val normalizedRightTop = toNormalized(rightTop, this.width.toFloat(), this.height.toFloat())
        val normalizedRightBottom = toNormalized(rightBottom, this.width.toFloat(), this.height.toFloat())
        // Corner order is right-bottom, left-bottom, right-top, left-top. This strip order must
        // pair with the texture coordinates in texCoordBuffers[2]; reordering one without the
        // other flips or tears the image.
        vertices[0] = normalizedRightBottom.x
        vertices[1] = normalizedRightBottom.y
        vertices[2] = normalizedLeftBottom.x
        vertices[3] = normalizedLeftBottom.y
        vertices[4] = normalizedRightTop.x
        vertices[5] = normalizedRightTop.y
        vertices[6] = normalizedLeftTop.x
        vertices[7] = normalizedLeftTop.y
        val vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(vertices)
        vertexBuffer.position(0)
        return vertexBuffer
    }

    /**
     * Both buffers are rewound because texCoordBuffers[2] is shared by every quad. The previous
     * texture is deleted and the bitmap uploaded into a fresh one for each quad; a null or
     * recycled bitmap leaves textureId 0, so no texture is bound. Unit 2 is activated and the
     * sampler uniform set to 2 to match.
     */
    private fun drawQuad(buffers: Array<FloatBuffer>, bitmap: Bitmap?) {
        buffers[0].position(0)
        buffers[1].position(0)
        if (textureId != 0) {
            val textures = intArrayOf(textureId)
            GLES20.glDeleteTextures(1, textures, 0)
            textureId = 0
        }
        if (bitmap != null && !bitmap.isRecycled) {
            textureId = createTexture(bitmap)
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(textureHandle, 2)
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, buffers[0])
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, buffers[1])
        // Face meshes carry more than four vertices and are drawn as triangles; plain quads as a strip
        if (buffers[0].limit() > 8) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, buffers[0].limit() / 2)
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    /**
     * Returns 0 for a null or recycled bitmap. Only level 0 is uploaded, with no mipmaps, and both
     * filters are linear, so the texture is complete without a mipmap chain.
     */
    private fun createTexture(bitmap: Bitmap?): Int {
        if (bitmap == null || bitmap.isRecycled) {
            return 0
        }
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, 33071f)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, 33071f)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        return textures[0]
    }

    /**
     * Standard 2D rotation about centerPoint: rotating (1, 0) about the origin by π / 2 gives (0,
     * 1).
     */
    private fun rotatePoint(point: PointF, centerPoint: PointF, angle: Double): PointF {
        return PointF(
            (Math.cos(angle) * (point.x - centerPoint.x) - Math.sin(angle) * (point.y - centerPoint.y) + centerPoint.x).toFloat(),
            (Math.sin(angle) * (point.x - centerPoint.x) + Math.cos(angle) * (point.y - centerPoint.y) + centerPoint.y).toFloat()
        )
    }

    /**
     * Maps [0, size] to [−1, 1] on each axis: with height 1280, y 0 maps to −1 and y 1280 to 1.
     */
    private fun toNormalized(point: PointF, width: Float, height: Float): PointF {
        return PointF((point.x - width / 2) / (width / 2), (point.y - height / 2) / (height / 2))
    }

    /**
     * Euclidean distance, computed in double and narrowed to float.
     */
    private fun distance(p1: PointF, p2: PointF): Float {
        return Math.sqrt(((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y)).toDouble())
            .toFloat()
    }
}
