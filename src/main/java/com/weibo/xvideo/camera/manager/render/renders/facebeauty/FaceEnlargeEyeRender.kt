/*
 * Enlarges or shrinks the eyes of up to four detected faces by warping the camera image. setFaces
 * turns each face's landmarks into normalized nose and eye positions and an eye radius. onDraw
 * uploads these each frame as shader uniforms, along with the face count, image size and progress.
 * The fragment shader then pulls each pixel's sample point toward or away from each eye center
 * within that radius. A progress of 0.5 leaves the image unchanged.
 */
package com.weibo.xvideo.camera.manager.render.renders.facebeauty

import android.opengl.GLES20
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.camera.manager.render.IRequireFace
import com.weibo.xvideo.camera.manager.render.face.Face
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class FaceEnlargeEyeRender : FilterRender(), IAdjustable, IRequireFace {

    /**
     * Uniform locations are filled in by onInit and read by onDraw; they stay 0 until onInit runs.
     */
    private var nFaceLocation = 0
    private var facePointsLocation = 0
    private var eyeRadiiLocation = 0
    private var mixLocation = 0

    /**
     * Capped at nMaxFaces. The shader loop reads only this many slots, so slots past it may hold
     * older values.
     */
    private var faceCount = 0
    private var imageWidthLocation = 0
    private var imageHeightLocation = 0

    /**
     * Each face takes six floats: nose x,y, then eyea x,y, then eyeb x,y. Each value is divided by
     * the image width or height.
     */
    private val facePoints = FloatArray(nMaxFaces * nFloatNeeded)
    private val eyeRadii = FloatArray(nMaxFaces)

    /**
     * The shader scales the warp by progress minus 0.5. Values above 0.5 enlarge the eyes and
     * values below shrink them.
     */
    private var progress = 0.5f

    companion object {
        private const val nMaxFaces = 4
        private const val nFloatNeeded = 6

        /**
         * Inside radius r of an eye, the sample point is moved to center + offset * weight, where
         * weight = (1 - (r - d) / r * (u_mix - 0.5)) ^ 1.5. Example: u_mix 1.0 and d = r/2 give 1
         * - 0.5 * 0.5 = 0.75, and 0.75^1.5 ≈ 0.65, so the eye looks larger. At d = r the weight is
         * 1, so the edge stays continuous. The second eye starts from the point already moved by
         * the first. A face is skipped if its nose x or y is at or below 0.03.
         */
        private const val FRAGMENT_SHADER = """
            precision highp float;

            #define nMaxFaces $nMaxFaces
            #define nFloatNeeded $nFloatNeeded

             varying highp vec2 textureCoordinate;
             uniform sampler2D inputImageTexture;

             uniform float imageWidth;
             uniform float imageHeight;

             uniform int nFace;
             uniform float facePoints[nMaxFaces * nFloatNeeded];
             uniform float eyeRadii[nMaxFaces];

             uniform float u_mix;

            #define x_a imageWidth
            #define y_a imageHeight

             void main()
                {
                    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);

                    vec2 newCoord = vec2(textureCoordinate.x * x_a,textureCoordinate.y * y_a);

                    for (int iFace = 0; iFace < nFace; iFace++)
                    {
                        int prefix = iFace * nFloatNeeded;
                        vec2 p_nose = vec2(facePoints[prefix + 0], facePoints[prefix + 1]);
                        vec2 p_eyea = vec2(facePoints[prefix + 2], facePoints[prefix + 3]);
                        vec2 p_eyeb = vec2(facePoints[prefix + 4], facePoints[prefix + 5]);
                        float eyeRadius = eyeRadii[iFace];

                        if (p_nose.x > 0.03 && p_nose.y > 0.03) {
                            vec2 eyea = vec2(p_eyea.x * x_a, p_eyea.y * y_a);
                            vec2 eyeb = vec2(p_eyeb.x * x_a, p_eyeb.y * y_a);

                            float weight = 0.0;

                            // eye1
                            float dis_eye1 = distance(newCoord, eyea);
                            if(dis_eye1 <= eyeRadius) {
                                weight = 1.0 - (eyeRadius - dis_eye1) / eyeRadius * (u_mix - 0.5);
                                weight = pow(weight, 1.5);
                                newCoord = eyea + (newCoord - eyea) * weight;
                            }

                            // eye2
                            float dis_eye2 = distance(newCoord, eyeb);
                            if(dis_eye2 <= eyeRadius) {
                                weight = 1.0 - (eyeRadius - dis_eye2) / eyeRadius * (u_mix - 0.5);
                                weight = pow(weight, 1.5);
                                newCoord = eyeb + (newCoord - eyeb) * weight;
                            }
                        }
                    }

                    newCoord = vec2(newCoord.x/x_a, newCoord.y/y_a);
                    gl_FragColor = texture2D(inputImageTexture, newCoord);
                }
            """
    }

    /**
     * The locations are read from program after super.onInit. A name missing from the linked
     * shader gives -1, and GL ignores uniform calls on -1.
     */
    override fun onInit() {
        super.onInit()
        imageWidthLocation = GLES20.glGetUniformLocation(program, "imageWidth")
        imageHeightLocation = GLES20.glGetUniformLocation(program, "imageHeight")
        nFaceLocation = GLES20.glGetUniformLocation(program, "nFace")
        facePointsLocation = GLES20.glGetUniformLocation(program, "facePoints")
        eyeRadiiLocation = GLES20.glGetUniformLocation(program, "eyeRadii")
        mixLocation = GLES20.glGetUniformLocation(program, "u_mix")
    }

    override fun onDraw() {
        super.onDraw()
        // Dividing by 1000 keeps the shader's coordinates proportional to pixels, so the eye
        // circles stay round at any aspect ratio. Example: a width of 720 gives 0.72, so texture x
        // 0.5 maps to 0.36.
        GLES20.glUniform1f(imageWidthLocation, width * 1.0f / 1000)
        GLES20.glUniform1f(imageHeightLocation, height * 1.0f / 1000)
        GLES20.glUniform1i(nFaceLocation, faceCount)
        // All four slots are sent every frame, because the uniform array has a fixed size.
        GLES20.glUniform1fv(facePointsLocation, nMaxFaces * nFloatNeeded, facePoints, 0)
        GLES20.glUniform1fv(eyeRadiiLocation, nMaxFaces, eyeRadii, 0)
        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun getFragmentShader() = FRAGMENT_SHADER

    /**
     * Null or empty input sets faceCount to 0, which turns the warp off. A non-positive width or
     * height returns early and keeps the previous faces. Each `!!` throws if a landmark index used
     * here is null.
     */
    override fun setFaces(faces: Array<Face>?) {
        if (faces.isNullOrEmpty()) {
            faceCount = 0
            return
        }
        if (width <= 0 || height <= 0) {
            return
        }
        faceCount = min(faces.size, nMaxFaces)
        for (i in 0 until nMaxFaces) {
            if (i < faceCount) {
                val points = faces[i].points
                val base = i * nFloatNeeded
                val eye = 0.5f * 1.5f // 位移算子的系数
                facePoints[base] = points[46]!!.x / width.toFloat()
                facePoints[base + 1] = points[46]!!.y / height.toFloat()
                facePoints[base + 2] = points[74]!!.x / width.toFloat()
                facePoints[base + 3] = points[74]!!.y / height.toFloat()
                facePoints[base + 4] = points[77]!!.x / width.toFloat()
                facePoints[base + 5] = points[77]!!.y / height.toFloat()

                // 由特征点61、58与55、52之间的距离估算眼睛半径
                val dist1 = sqrt((points[61]!!.x - points[58]!!.x) / 1000 * (points[61]!!.x - points[58]!!.x) / 1000 + (points[61]!!.y - points[58]!!.y) / 1000 * (points[61]!!.y - points[58]!!.y) / 1000)
                val dist2 = sqrt((points[55]!!.x - points[52]!!.x) / 1000 * (points[55]!!.x - points[52]!!.x) / 1000 + (points[55]!!.y - points[52]!!.y) / 1000 * (points[55]!!.y - points[52]!!.y) / 1000)
                // Each distance comes out as pixels/1000, matching the shader's units. Example:
                // spans of 40 and 36 pixels give 0.04 and 0.036, so the radius is 0.75 * 0.04 =
                // 0.03.
                eyeRadii[i] = eye * max(dist1, dist2)
            }
        }
    }

    /**
     * Stored without clamping; the next onDraw applies it.
     */
    override fun adjust(progress: Float) {
        this.progress = progress
    }

    override fun getProgress() = progress
}
