/*
 * Narrows the cheeks and jaw of up to four faces by warping texture coordinates in a fragment
 * shader. setFaces() copies eight landmark points per face into facePoints as fractions of the
 * view size. onDraw() uploads them with the face count, the strength from adjust(), and the image
 * size in 1/1000 units. For each face, the shader moves four contour points toward either the nose
 * or a chin centre. It then displaces every pixel's sampling coordinate with a falloff around each
 * point. onInit() must run before onDraw() so the uniform locations are set.
 */
package com.weibo.xvideo.camera.manager.render.beautify

import android.opengl.GLES20
import com.weibo.lib.glcore.GlFilter
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.camera.manager.render.IRequireFace
import com.weibo.xvideo.camera.manager.render.face.Face
import kotlin.math.min

class FaceSlimFilter : GlFilter(), IAdjustable, IRequireFace {

    private var nFaceLocation = 0
    private var facePointsLocation = 0
    private var mixLocation = 0
    private var faceCount = 0

    /**
     * The shader computes scale = 1.5 − progress. The default 0.5 gives scale 1, and its check
     * abs(scale − 1.0) > 0.001 then skips the warp entirely.
     */
    private var progress: Float = 0.5f

    private var imageWidthLocation = 0
    private var imageHeightLocation = 0

    /**
     * Sixteen floats per face, written in the order the shader unpacks them: p_faceleft, p_chin,
     * p_faceright, p_nose, p_eyea, p_eyeb, p_chinleft, p_chinright, each as x then y. This totals
     * 64 floats for four faces.
     */
    private val facePoints = FloatArray(MAX_FACES * FACE_FLOATS)

    override fun onInit() {
        super.onInit()
        imageWidthLocation = GLES20.glGetUniformLocation(program, "imageWidth")
        imageHeightLocation = GLES20.glGetUniformLocation(program, "imageHeight")
        nFaceLocation = GLES20.glGetUniformLocation(program, "nFace")
        facePointsLocation = GLES20.glGetUniformLocation(program, "facePoints")
        mixLocation = GLES20.glGetUniformLocation(program, "u_mix")
    }

    override fun onDraw() {
        super.onDraw()
        // The size is in units of 1000 pixels (1080 becomes 1.08), so the shader's distances and
        // radii are in thousandths of a pixel.
        GLES20.glUniform1f(imageWidthLocation, getWidth() * 1.0f / 1000)
        GLES20.glUniform1f(imageHeightLocation, getHeight() * 1.0f / 1000)
        GLES20.glUniform1i(nFaceLocation, faceCount)
        // The full 64-float array is sent each draw. Stale slots beyond faceCount are harmless
        // because the shader loops only up to nFace.
        GLES20.glUniform1fv(facePointsLocation, facePoints.size, facePoints, 0)

        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun setFaces(faces: Array<Face>?) {
        if (faces?.isNotEmpty() == true) {
            // Dividing by a zero size would give non-finite fractions, so this returns early. The
            // previous faceCount and points stay in effect.
            if (getWidth() <= 0 || getHeight() <= 0) {
                return
            }
            // At most four faces are stored, and extra detected faces are ignored.
            faceCount = min(faces.size, MAX_FACES)
            (0 until MAX_FACES).forEach {
                if (it < faceCount) {
                    val face = faces[it]
                    val points = face.points
                    // Points 9, 16, 23, 46, 74, 77, 13 and 19 fill the eight slots above in
                    // sequence. Each x is divided by the width and each y by the height. For
                    // example, x = 540 on a 1080-wide view stores 0.5.
                    facePoints[FACE_FLOATS * it + 0] = points[9]!!.x / getWidth()
                    facePoints[FACE_FLOATS * it + 1] = points[9]!!.y / getHeight()
                    facePoints[FACE_FLOATS * it + 2] = points[16]!!.x / getWidth()
                    facePoints[FACE_FLOATS * it + 3] = points[16]!!.y / getHeight()
                    facePoints[FACE_FLOATS * it + 4] = points[23]!!.x / getWidth()
                    facePoints[FACE_FLOATS * it + 5] = points[23]!!.y / getHeight()
                    facePoints[FACE_FLOATS * it + 6] = points[46]!!.x / getWidth()
                    facePoints[FACE_FLOATS * it + 7] = points[46]!!.y / getHeight()
                    facePoints[FACE_FLOATS * it + 8] = points[74]!!.x / getWidth()
                    facePoints[FACE_FLOATS * it + 9] = points[74]!!.y / getHeight()
                    facePoints[FACE_FLOATS * it + 10] = points[77]!!.x / getWidth()
                    facePoints[FACE_FLOATS * it + 11] = points[77]!!.y / getHeight()
                    facePoints[FACE_FLOATS * it + 12] = points[13]!!.x / getWidth()
                    facePoints[FACE_FLOATS * it + 13] = points[13]!!.y / getHeight()
                    facePoints[FACE_FLOATS * it + 14] = points[19]!!.x / getWidth()
                    facePoints[FACE_FLOATS * it + 15] = points[19]!!.y / getHeight()
                }

            }
        } else {
            // A null or empty array sets the count to zero, so the shader's loop runs no
            // iterations and the image passes through unwarped.
            faceCount = 0
        }
    }

    override fun getProgress() = progress

    override fun adjust(progress: Float) {
        this.progress = progress
    }

    /**
     * faceStretch clamps the origin-to-target vector to the radius and scales it by the falloff (1
     * − d/radius)^curve. For example, origin (0, 0), target (0.3, 0) and radius 0.2 clamp it to
     * (0.2, 0). A pixel 0.1 away then gets infect 0.5 and a displacement of (0.1, 0). Subtracting
     * that from the sampling coordinate drags content from the origin toward the target. The cheek
     * targets are nose + (point − nose) × scale with radius equal to the eye distance. The chin
     * targets are scaled from a point 70% of the way from nose to chin, with radius 1.2 × the eye
     * distance. A face whose nose fraction is at most 0.03 on either axis is skipped.
     */
    override fun getFragmentShader() = """
            precision highp float;

            #define nMaxFaces 4
            #define nFloatNeeded 16

             varying highp vec2 textureCoordinate;
             uniform sampler2D inputImageTexture;

             uniform float imageWidth;
             uniform float imageHeight;

             uniform int nFace;
             uniform float facePoints[nMaxFaces * nFloatNeeded];

             uniform float u_mix;

            #define x_a imageWidth
            #define y_a imageHeight

             vec2 faceStretch(vec2 textureCoord, vec2 originPosition, vec2 targetPosition, float radius, float curve)
            {
                vec2 direction = targetPosition - originPosition;
                float lengthA = length(direction);
                float lengthB = min(lengthA, radius);
                direction *= lengthB / lengthA;
                float infect = distance(textureCoord, originPosition) / radius;
                infect = clamp(1.0 - infect, 0.0, 1.0);
                infect = pow(infect, curve);

                return direction * infect;
            }

             void main()
            {
                gl_FragColor = texture2D(inputImageTexture,textureCoordinate);

                vec2 newCoord = vec2(textureCoordinate.x * x_a,textureCoordinate.y * y_a);

                float scale = 1.5 - u_mix;
                for (int iFace = 0; iFace < nFace; iFace++)
                {
                    int prefix = iFace * nFloatNeeded;
                    vec2 p_faceleft = vec2(facePoints[prefix + 0], facePoints[prefix + 1]);
                    vec2 p_chin = vec2(facePoints[prefix + 2], facePoints[prefix + 3]);
                    vec2 p_faceright = vec2(facePoints[prefix + 4], facePoints[prefix + 5]);
                    vec2 p_nose = vec2(facePoints[prefix + 6], facePoints[prefix + 7]);
                    vec2 p_eyea = vec2(facePoints[prefix + 8], facePoints[prefix + 9]);
                    vec2 p_eyeb = vec2(facePoints[prefix + 10], facePoints[prefix + 11]);
                    vec2 p_chinleft = vec2(facePoints[prefix + 12], facePoints[prefix + 13]);
                    vec2 p_chinright = vec2(facePoints[prefix + 14], facePoints[prefix + 15]);

                    if (p_nose.x > 0.03 && p_nose.y > 0.03 && abs(scale - 1.0) > 0.001) {
                        vec2 eyea = vec2(p_eyea.x * x_a, p_eyea.y * y_a);
                        vec2 eyeb = vec2(p_eyeb.x * x_a, p_eyeb.y * y_a);

                        vec2 faceleft = vec2(p_faceleft.x * x_a, p_faceleft.y * y_a);
                        vec2 faceright = vec2(p_faceright.x * x_a, p_faceright.y * y_a);

                        vec2 chinleft = vec2(p_chinleft.x * x_a, p_chinleft.y * y_a);
                        vec2 chinright = vec2(p_chinright.x * x_a, p_chinright.y * y_a);

                        vec2 nose = vec2(p_nose.x * x_a, p_nose.y * y_a);
                        vec2 chin = vec2(p_chin.x * x_a, p_chin.y * y_a);

                        vec2 chinCenter = nose + (chin - nose) * 0.7;

                        float weight = 0.0;

                        float face_width = distance(eyea, eyeb);
                        float radius = face_width * 1.0;
                        vec2 leftF = faceleft;
                        vec2 targetleftF = nose + (leftF - nose) * scale;
                        if (leftF != targetleftF) {
                            vec2 leftFplus = faceStretch(newCoord, leftF, targetleftF, radius, 1.0);
                            newCoord = newCoord - leftFplus;
                        }

                        vec2 rightF = faceright;
                        vec2 targetrightF = nose + (rightF - nose) * scale;
                        if (rightF != targetrightF) {
                            vec2 rightFplus = faceStretch(newCoord, rightF, targetrightF, radius, 1.0);
                            newCoord = newCoord - rightFplus;
                        }

                        radius = face_width * 1.2;
                        vec2 leftC = chinleft;
                        vec2 targetleftC = chinCenter + (leftC - chinCenter) * scale;
                        if (leftC != targetleftC) {
                            vec2 leftCplus = faceStretch(newCoord, leftC, targetleftC, radius, 1.0);
                            newCoord = newCoord - leftCplus;
                        }

                        vec2 rightC = chinright;
                        vec2 targetrightC = chinCenter + (rightC - chinCenter) * scale;
                        if (rightC != targetrightC) {
                            vec2 rightCplus = faceStretch(newCoord, rightC, targetrightC, radius, 1.0);
                            newCoord = newCoord - rightCplus;
                        }
                    }
                }
                newCoord = vec2(newCoord.x/x_a, newCoord.y/y_a);
                gl_FragColor = texture2D(inputImageTexture, newCoord);
            }
            """

    companion object {
        private const val MAX_FACES = 4
        /**
         * This must equal the shader's nFloatNeeded (16), because both the Kotlin array layout and
         * the shader's prefix = iFace × nFloatNeeded indexing rely on it.
         */
        private const val FACE_FLOATS = 16
    }

}
