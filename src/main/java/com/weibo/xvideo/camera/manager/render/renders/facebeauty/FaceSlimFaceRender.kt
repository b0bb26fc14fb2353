/*
 * Slims up to four faces by pulling contour points inward on the camera image. setFaces normalizes
 * eight landmarks per face into facePoints. onDraw uploads these each frame with the face count,
 * image size and progress. For each face, the fragment shader applies four displacements in a
 * fixed order, and each one fades to zero at a radius based on the distance between the eyes. A
 * progress of 0.5 gives a scale of 1, and the shader then skips the warp entirely.
 */
package com.weibo.xvideo.camera.manager.render.renders.facebeauty

import android.opengl.GLES20
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.camera.manager.render.IRequireFace
import com.weibo.xvideo.camera.manager.render.face.Face
import kotlin.math.min

/**
 * 瘦脸算子
 * */
class FaceSlimFaceRender : FilterRender(), IAdjustable, IRequireFace {

    /**
     * Uniform locations are filled in by onInit and read by onDraw.
     */
    private var nFaceLocation = 0
    private var facePointsLocation = 0
    private var mixLocation = 0

    /**
     * Capped at nMaxFaces. The shader reads only this many 16-float slots, so later slots may hold
     * older values.
     */
    private var faceCount = 0
    /**
     * Each face takes 16 floats in the order labelled in setFaces. Each coordinate is divided by
     * the image width or height.
     */
    private val facePoints = FloatArray(nMaxFaces * nFloatNeeded)

    /**
     * The shader uses scale = 1.5 - progress. At 1.0 the scale is 0.5, which moves each contour
     * target halfway to its center. At 0.0 the scale is 1.5, which pushes the targets outward.
     */
    private var progress = 0.5f
    private var imageWidthLocation = 0
    private var imageHeightLocation = 0

    companion object {
        private const val nMaxFaces = 4
        private const val nFloatNeeded = 16

        /**
         * faceStretch takes the vector from origin to target, clips it to radius length, and
         * multiplies it by clamp(1 - d / radius, 0, 1), where d is the pixel's distance from the
         * origin. Subtracting this vector makes the contour appear to move toward the target.
         * Example: nose x 0.36, faceleft x 0.20 and scale 0.5 give a target of 0.28. The pixel at
         * faceleft then samples x 0.12. The `!=` checks skip zero-length moves, where lengthB /
         * lengthA would divide by zero. Each step starts from the coordinate moved by the steps
         * before it.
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
    }

    /**
     * Locations are read from program after super.onInit. A missing name gives -1, which GL
     * ignores in uniform calls.
     */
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
        // Scaling by 1000 keeps the shader's distances proportional to pixels, so each circular
        // falloff stays round.
        GLES20.glUniform1f(imageWidthLocation, width * 1.0f / 1000)
        GLES20.glUniform1f(imageHeightLocation, height * 1.0f / 1000)
        GLES20.glUniform1i(nFaceLocation, faceCount)
        // All 64 floats are sent every frame, including slots past faceCount.
        GLES20.glUniform1fv(facePointsLocation, nMaxFaces * nFloatNeeded, facePoints, 0)
        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun getFragmentShader() = FRAGMENT_SHADER

    /**
     * Null or empty input sets faceCount to 0. A non-positive width or height returns early and
     * keeps the previous faces. Each `!!` throws if a landmark index used here is null.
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
                // In the shader, faceleft and faceright are pulled toward the nose point (base +
                // 6). Their radius equals the distance between eyea and eyeb.
                facePoints[base] = points[9]!!.x / width.toFloat() // faceleft
                facePoints[base + 1] = points[9]!!.y / height.toFloat() // faceleft
                facePoints[base + 2] = points[16]!!.x / width.toFloat() // chin
                facePoints[base + 3] = points[16]!!.y / height.toFloat() // chin
                facePoints[base + 4] = points[23]!!.x / width.toFloat() // faceright
                facePoints[base + 5] = points[23]!!.y / height.toFloat() // faceright
                facePoints[base + 6] = points[46]!!.x / width.toFloat() // nose
                facePoints[base + 7] = points[46]!!.y / height.toFloat() // nose
                facePoints[base + 8] = points[74]!!.x / width.toFloat() // eyea
                facePoints[base + 9] = points[74]!!.y / height.toFloat() // eyea
                facePoints[base + 10] = points[77]!!.x / width.toFloat() // eyeb
                facePoints[base + 11] = points[77]!!.y / height.toFloat() // eyeb
                // In the shader, chinleft and chinright are pulled toward a point 70% of the way
                // from the nose to the chin. Their radius is 1.2 times the eye distance.
                facePoints[base + 12] = points[13]!!.x / width.toFloat() // chinleft
                facePoints[base + 13] = points[13]!!.y / height.toFloat() // chinleft
                facePoints[base + 14] = points[19]!!.x / width.toFloat() // chinright
                facePoints[base + 15] = points[19]!!.y / height.toFloat() // chinright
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
