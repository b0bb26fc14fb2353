/*
 * Holds one detected face: bounding rect, landmark points, pose angles, action value, id, score
 * and eye distance. Two faces compare equal when their classes and ids match.
 */
package com.weibo.xvideo.camera.manager.render.face

import android.graphics.PointF
import android.graphics.Rect

class Face(num: Int) : Cloneable {

    var rect: Rect? = null
    /**
     * Sized by the constructor's num, with null entries until a detector fills them.
     */
    var points: Array<PointF?>
    var faceAction: Int = 0
    var id: Int = 0
    /**
     * Pose angles start at Integer.MAX_VALUE as a float until a detector sets them.
     */
    var yaw: Float = unsetValue.toFloat()
    var pitch: Float = unsetValue.toFloat()
    var roll: Float = unsetValue.toFloat()
    var score: Float = 0f
    var eyeDist: Float = 0f

    init {
        points = arrayOfNulls(num)
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        // super.clone copies fields shallowly, so the rect is shared while the points array and
        // each non-null PointF are copied fresh.
        val face = super.clone() as Face
        face.points = arrayOfNulls(points.size)
        for (i in points.indices) {
            val point = points[i]
            if (point != null) {
                val copy = PointF()
                copy.x = point.x
                copy.y = point.y
                face.points[i] = copy
            }
        }
        return face
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val face = other as Face
        return id == face.id
    }

    override fun hashCode(): Int {
        return id
    }

    companion object {

        private const val FLAG_2 = 0b00010
        private const val FLAG_8 = 0b01000
        private const val FLAG_16 = 0b10000

        val unsetValue = Integer.MAX_VALUE

        private const val FLAG_4 = 0b00100

        private const val FLAG_32 = 0b100000
    }
}
