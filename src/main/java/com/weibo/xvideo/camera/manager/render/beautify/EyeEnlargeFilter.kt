/*
 * Warps the image around each detected eye to enlarge or shrink it, for up to four faces.
 * setFaces() picks three landmark points per face, divides them by the view size, and stores them
 * in facePoints. It also stores one radius per face in eyeRadii. onDraw() uploads those arrays
 * with the face count, the strength from adjust(), and the image size in 1/1000 units. The shader
 * scales texture coordinates into those same units, so distances and radii compare directly.
 * onInit() must run first because onDraw() writes to the uniform locations it looks up.
 */
package com.weibo.xvideo.camera.manager.render.beautify

import android.opengl.GLES20
import com.weibo.lib.glcore.GlFilter
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.camera.manager.render.IRequireFace
import com.weibo.xvideo.camera.manager.render.face.Face
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class EyeEnlargeFilter : GlFilter(), IAdjustable, IRequireFace {

    private var nFaceLocation = 0
    private var facePointsLocation = 0
    private var eyeRadiiLocation = 0
    private var mixLocation = 0
    private var faceCount = 0

    /**
     * At 0.5 the shader's weight is exactly 1, so coordinates are unchanged. Values above 0.5 pull
     * sampling toward the eye centre, and values below push it away.
     */
    private var progress: Float = 0.5f

    private var imageWidthLocation = 0
    private var imageHeightLocation = 0

    /**
     * Six floats per face, in the order the shader reads them: p_nose, then p_eyea, then p_eyeb,
     * each as x then y, as fractions of the view size. Slots past faceCount keep old values, and
     * the shader ignores them because it loops only up to nFace.
     */
    private val facePoints = FloatArray(MAX_FACES * FACE_FLOATS)
    /**
     * One radius per face, in thousandths of a pixel, in the same units as the shader's scaled
     * coordinates.
     */
    private val eyeRadii = FloatArray(MAX_FACES)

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
        // A 720-pixel width becomes 0.72. The shader multiplies texture coordinates (0 to 1) by
        // this, so a fraction of 0.5 maps to 0.36, which equals pixel 360 ÷ 1000.
        GLES20.glUniform1f(imageWidthLocation, getWidth() * 1.0f / 1000)
        GLES20.glUniform1f(imageHeightLocation, getHeight() * 1.0f / 1000)

        GLES20.glUniform1i(nFaceLocation, faceCount)
        // The whole fixed-size array is uploaded every time, matching the shader's nMaxFaces ×
        // nFloatNeeded declaration.
        GLES20.glUniform1fv(facePointsLocation, facePoints.size, facePoints, 0)
        GLES20.glUniform1fv(eyeRadiiLocation, eyeRadii.size, eyeRadii, 0)

        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun setFaces(faces: Array<Face>?) {
        if (faces?.isNotEmpty() == true) {
            // Dividing by a zero size would produce non-finite values, so this returns early.
            // faceCount and the arrays then keep whatever the previous call stored.
            if (getWidth() <= 0 || getHeight() <= 0) {
                return
            }
            // Faces beyond the fourth are dropped, because the arrays and the shader hold only
            // MAX_FACES entries.
            faceCount = min(faces.size, MAX_FACES)
            (0 until MAX_FACES).forEach {
                if (it < faceCount) {
                    val face = faces[it]
                    val points = face.points
                    // Each coordinate is divided by the view size to give a 0–1 fraction, which
                    // keeps stored points independent of resolution until the shader rescales
                    // them.
                    facePoints[FACE_FLOATS * it + 0] = points[46]!!.x / getWidth()
                    facePoints[FACE_FLOATS * it + 1] = points[46]!!.y / getHeight()
                    facePoints[FACE_FLOATS * it + 2] = points[74]!!.x / getWidth()
                    facePoints[FACE_FLOATS * it + 3] = points[74]!!.y / getHeight()
                    facePoints[FACE_FLOATS * it + 4] = points[77]!!.x / getWidth()
                    facePoints[FACE_FLOATS * it + 5] = points[77]!!.y / getHeight()
                    // Eye spans measured in the same 1/1000 units as the image size uniforms
                    val eyeRadius1 = sqrt(
                            (points[61]!!.x - points[58]!!.x) / 1000 * (points[61]!!.x - points[58]!!.x) / 1000 + (points[61]!!.y - points[58]!!.y) / 1000 * (points[61]!!.y - points[58]!!.y) / 1000)
                    val eyeRadius2 = sqrt(
                            (points[55]!!.x - points[52]!!.x) / 1000 * (points[55]!!.x - points[52]!!.x) / 1000 + (points[55]!!.y - points[52]!!.y) / 1000 * (points[55]!!.y - points[52]!!.y) / 1000)
                    // Points 58/61 and 52/55 each give a span in thousandths of a pixel. For
                    // example, a (30, 40)-pixel difference gives sqrt(0.0009 + 0.0016) = 0.05. The
                    // larger span, times 0.75, becomes the radius of influence.
                    eyeRadii[it] = max(eyeRadius1, eyeRadius2) * 0.75f
                }

            }
        } else {
            // A null or empty array sets the count to zero, so the shader's loop runs no
            // iterations and samples the input unchanged.
            faceCount = 0
        }
    }

    override fun getProgress() = progress

    override fun adjust(progress: Float) {
        this.progress = progress
    }

    /**
     * Inside the radius, weight = (1 − (r − d)/r × (u_mix − 0.5))^1.5. At the centre with u_mix 1,
     * that is 0.5^1.5 ≈ 0.35, so the pixel samples about a third of the way out, which magnifies
     * the eye. At d = r the weight is 1, so the warp's edge is seamless. The second eye's test
     * uses the coordinate after the first eye's warp.
     */
    override fun getFragmentShader() = """
            precision highp float;

            #define nMaxFaces 4
            #define nFloatNeeded 6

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

    companion object {
        private const val MAX_FACES = 4
        private const val FACE_FLOATS = 6
    }

}
