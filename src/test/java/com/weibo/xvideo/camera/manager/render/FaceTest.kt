/*
 * Tests face tracking at three levels. FaceTrackManager on a RenderPipeline turns on the
 * accelerometer and face detection only while the pipeline holds a render that implements
 * IRequireFace, and reports tracing and stop events to its listener. FacesOutput runs a detector
 * on every Nth frame at a reduced size and hands back the last faces between detections.
 * FaceEnlargeEyeRender turns 106-point landmarks into normalised positions and an eye radius,
 * which the test reads through reflection.
 */
package com.weibo.xvideo.camera.manager.render

import android.graphics.PointF
import android.graphics.Rect
import com.weibo.lib.glcore.FBORender
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.face.FacesOutput
import com.weibo.xvideo.camera.manager.render.face.IFaceDetect
import com.weibo.xvideo.camera.manager.render.face.ITrackFaceListener
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceEnlargeEyeRender
import com.weibo.xvideo.camera.util.Accelerometer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class FaceTest {

    /**
     * Records every faces array it is given, null included, so the test can count deliveries.
     */
    private class FaceRender : FilterRender(), IRequireFace {
        val received = mutableListOf<Array<Face>?>()
        override fun setFaces(faces: Array<Face>?) {
            received.add(faces)
        }
    }

    @Test
    fun detectionRunsOnlyWhileARenderFollowsFacesAndGetsNoFacesWithoutALicence() {
        // The surface is 720x1280, and the root FBO renders at 72x128.
        val pipeline = RenderPipeline().apply {
            onSurfaceChanged(null, 720, 1280)
            addRootRender(FBORender().apply { setRenderSize(72, 128) })
            startRender()
        }
        val events = mutableListOf<String>()
        // The manager is started before any render is added, so only the renders that come later
        // turn detection on.
        val manager = FaceTrackManager(pipeline)
        manager.setTrackFaceListener(object : ITrackFaceListener {
            override fun tracing(result: Boolean) { events.add("tracing $result") }
            override fun stopTrace() { events.add("stop") }
        })
        manager.start()

        // A plain FilterRender does not implement IRequireFace, so the accelerometer stays off.
        pipeline.addRender(FilterRender())
        assertFalse(Accelerometer.isStarted())
        val faceRender = FaceRender()
        pipeline.addRender(faceRender)
        // Adding the first face-following render starts the accelerometer.
        assertTrue(Accelerometer.isStarted())

        // the SenseTime licence never passes here, so the detector finds nothing
        pipeline.onDrawFrame(null)
        // Before the tracing result, the listener hears stop.
        assertEquals(listOf("stop", "tracing false"), events)
        // One frame drawn gives exactly one delivery, and it is null.
        assertNull(faceRender.received.single())

        // Removing the last face-following render stops the accelerometer and sends stop again.
        pipeline.removeRender(faceRender)
        assertFalse(Accelerometer.isStarted())
        assertEquals("stop", events.last())
    }

    /**
     * Logs the orientation and size of each trackCamera call and returns one 106-point face whose
     * id is the call count, so each delivered face shows which detection produced it.
     */
    private class FakeDetector : IFaceDetect {
        val calls = mutableListOf<List<Int>>()
        override fun trackCamera(data: ByteArray, cameraOrientation: Int, width: Int, height: Int): Array<Face>? {
            calls.add(listOf(cameraOrientation, width, height))
            return arrayOf(Face(106).apply { id = calls.size })
        }
        override fun trackVideo(data: ByteArray, timeStamp: Int, width: Int, height: Int): Array<Face>? = null
        override fun trackBitmap(data: ByteArray, cameraOrientation: Int, width: Int, height: Int): Array<Face>? = null
        override fun destroy() {}
    }

    @Test
    fun facesAreDetectedOnEveryNthFrameAtTheReducedSizeAndHeldBetween() {
        // The 2 passed to the constructor is the reduction ratio, so a 200x100 render size is
        // detected at 100x50. The buffer holds 100 * 50 * 4 bytes.
        val output = FacesOutput(2).apply { setRenderSize(200, 100) }
        val detector = FakeDetector()
        val delivered = mutableListOf<Array<Face>?>()
        output.setFaceDetector(detector)
        // With interval 2, detection runs on the first and third of the three frames.
        output.setDetectInterval(2)
        output.setCallback(object : FacesOutput.FacesOutputCallback {
            override fun facesOutput(faces: Array<Face>?) { delivered.add(faces) }
        })
        repeat(3) { output.processFrame(ByteBuffer.allocate(100 * 50 * 4)) }

        // portrait screen: the detector is told orientation 3; sizes are halved by the ratio
        assertEquals(listOf(listOf(3, 100, 50), listOf(3, 100, 50)), detector.calls)
        // Ids 1, 1, 2: the middle frame reuses the first detection's result.
        assertEquals(listOf(1, 1, 2), delivered.map { it!!.single().id })
        // Between detections, the very same array instance is passed on, not a copy.
        assertSame(delivered[0], delivered[1])

        // With no detector, the next frame delivers null.
        output.setFaceDetector(null)
        output.processFrame(ByteBuffer.allocate(4))
        assertNull(delivered.last())
    }

    @Test
    fun eyeEnlargeTakesEyeCentresAndRadiusFromTheLandmarks() {
        // With a 1000x500 render size, x is divided by 1000 and y by 500.
        val render = FaceEnlargeEyeRender().apply { setRenderSize(1000, 500) }
        val face = Face(106).apply {
            // Every landmark gets a point, so the indices not set below are still present.
            for (i in points.indices) points[i] = PointF(0f, 0f)
            points[46] = PointF(500f, 250f)
            points[74] = PointF(400f, 200f)
            points[77] = PointF(600f, 200f)
            // left eye corners 80 px apart, right eye corners 100 px apart
            points[52] = PointF(360f, 200f); points[55] = PointF(440f, 200f)
            points[58] = PointF(550f, 200f); points[61] = PointF(650f, 200f)
            rect = Rect(300, 100, 700, 400)
        }
        // Nose 46 at (500, 250) becomes (0.5, 0.5), and eye points 74 and 77 become (0.4, 0.4) and
        // (0.6, 0.4). The wider eye spans 650 - 550 = 100 px, and 0.75 * 100 / 1000 = 0.075.
        render.setFaces(arrayOf(face))

        // Reads a private FloatArray field of the render by reflection.
        fun floats(name: String) = FaceEnlargeEyeRender::class.java.getDeclaredField(name).let {
            it.isAccessible = true
            it.get(render) as FloatArray
        }
        // nose tip and eye centres as fractions of the frame
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, 0.4f, 0.4f, 0.6f, 0.4f), floats("facePoints").copyOf(6), 1e-6f)
        // 0.75 of the wider eye, in pixels/1000
        assertEquals(0.075f, floats("eyeRadii")[0], 1e-6f)
    }
}
