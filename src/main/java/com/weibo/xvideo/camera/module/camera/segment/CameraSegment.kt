/*
 * Drives the live camera preview: it opens the camera in onResume and closes it in onPause, sets
 * orientation, sizes, focus and flash, then builds a render pipeline that draws into the texture
 * view. Each openCamera call passes the new pipeline to the record, beauty and prop bridges, so
 * those bridges must be set before the first resume to take part. The chosen camera index is
 * stored in SpUtils under "camera_facing", so the last-used camera opens on the next launch. Face
 * tracking, tap focus and pinch zoom all act on whichever camera and pipeline were opened last.
 */
package com.weibo.xvideo.camera.module.camera.segment

import android.content.res.Configuration
import android.hardware.Camera
import android.os.Handler
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.DelayHandler
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.view.dialog.MessageDialog
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.lib.glcore.environment.FitViewHelper
import com.weibo.lib.glcore.environment.TextureFitView
import com.weibo.lib.media.record.RecordableRender
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.hardware.CameraHolder
import com.weibo.xvideo.camera.manager.render.PinchZoomHandler
import com.weibo.xvideo.camera.manager.render.CameraFocusController
import com.weibo.xvideo.camera.manager.render.FaceTrackManager
import com.weibo.xvideo.camera.manager.render.face.ITrackFaceListener
import com.weibo.xvideo.camera.manager.render.pipeline.PreviewPipelineBuilder
import com.weibo.xvideo.camera.module.common.protocol.bridge.BeautyBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.CameraBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.PropBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.RecordBridge
import com.weibo.xvideo.camera.module.common.segment.CameraSegments
import com.weibo.xvideo.camera.view.FocusIndicatorView

/**
 * 相机片段
 */
class CameraSegment(activity: BaseActivity) : BaseSegment<CameraSegments>(activity), CameraBridge {

    companion object

    private val textureView: TextureFitView = activity.findViewById(R.id.camera_texture_view)
    private val switchCameraButton: ImageView
    private val flashButton: ImageView
    private val faceTrackNoneView:ImageView
    /**
     * Used both as the Camera.open index and as a facing value: 1 (CAMERA_FACING_FRONT) counts as
     * front and any other value counts as rear.
     */
    private var cameraFacing: Int
    private var flashOn = false
    private var camera: Camera? = null
    /**
     * Set only after openCamera succeeds, so getWidth or getHeight called before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var renderPipeline: RenderPipeline
    private var recordBridge: RecordBridge? = null
    private var beautyBridge: BeautyBridge? = null
    private var propBridge: PropBridge? = null
    private var faceTrackManager:FaceTrackManager? = null
    /**
     * Remembers which pipeline the current faceTrackManager was built on; an identity check in
     * openCamera compares against it.
     */
    private var faceTrackPipeline: RenderPipeline? = null

    private val handler: DelayHandler
    private val focusHelper: PinchZoomHandler
    @Suppress("DEPRECATION")
    private var touchHandler: CameraFocusController? = null

    init {
        switchCameraButton = activity.findViewById(R.id.switch_camera)
        flashButton = activity.findViewById(R.id.flash)
        faceTrackNoneView = activity.findViewById(R.id.face_track_none)
        // Defaults to the front camera when nothing has been saved.
        cameraFacing = SpUtils.getInt("camera_facing", Camera.CameraInfo.CAMERA_FACING_FRONT)
        focusHelper = PinchZoomHandler()
        // 消息的 what 为当前摄像头朝向
        handler = DelayHandler(Handler.Callback { msg ->
            if (msg.what == 1) {
                // what == 1 is the front camera, which gets a disabled flash icon because
                // applyFlashMode always turns the front flash off.
                flashButton.setImageResource(R.drawable.shoot_set_button_flash_disabled)
                switchCameraButton.setImageResource(R.drawable.shoot_nav_button_flip_front)
                SpUtils.putInt("camera_facing", Camera.CameraInfo.CAMERA_FACING_FRONT)
            } else {
                switchCameraButton.setImageResource(R.drawable.shoot_nav_button_flip_rear)
                SpUtils.putInt("camera_facing", Camera.CameraInfo.CAMERA_FACING_BACK)
            }
            false
        })
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        openCamera(cameraFacing)
    }

    override fun onPause() {
        super.onPause()
        releaseCamera()
    }

    fun showControls() {
        switchCameraButton.visibility = View.VISIBLE
        flashButton.visibility = View.VISIBLE
    }

    fun hideControls() {
        switchCameraButton.visibility = View.GONE
        flashButton.visibility = View.GONE
    }

    private fun initListeners() {
        switchCameraButton.setOnClickListener { cycleCamera() }
        flashButton.setOnClickListener {
            // Taps are ignored on the front camera, so flashOn keeps its last rear value and is
            // applied again when the rear camera is reopened.
            if (!isCameraFront()) {
                flashOn = !flashOn
                applyFlashMode()
            }
        }
        updateFlashIcon()
        textureView.setScaleType(FitViewHelper.ScaleType.CENTER_CROP)
    }

    /**
     * Shows the open icon only when the rear camera is active and the flash is on, which matches
     * the mode applyFlashMode tries to set.
     */
    private fun updateFlashIcon() {
        flashButton.setImageResource(if (flashOn && !isCameraFront()) R.drawable.shoot_set_button_flash_open
        else R.drawable.shoot_set_button_flash_close)
    }

    private fun cycleCamera() {
        handler.post(Runnable {
            // Steps through the device's cameras in a loop; with two cameras, index 1 becomes (1 +
            // 1) % 2 = 0, and the next tap gives 1 again.
            cameraFacing = (cameraFacing + 1) % Camera.getNumberOfCameras()
            openCamera(cameraFacing)
        })
    }

    private fun showCameraError(error: Int) {
        MessageDialog.builder(mActivity)
            .setCancelable(false)
            .setTitle(R.string.camera_error_title)
            .setMessage(error, Gravity.CENTER)
            .setNegativeButton(R.string.dialog_ok) { dialog, _ ->
                dialog.dismiss()
                // The dialog cannot be cancelled, so confirming it is the only way out, and that
                // closes the screen.
                mActivity.finish()
            }
            .create()
            .show()
    }

    /**
     * The order matters: configureCamera and applyFlashMode change the camera's parameters first,
     * and the preview size is read only after that, so the pipeline is built with the size the
     * camera accepted.
     */
    private fun openCamera(cameraIndex: Int) {
        if (!CameraHolder.isCameraEnabled(mActivity)) {
            showCameraError(R.string.camera_disabled)
            return
        }
        // A null result, such as a camera that is busy or missing, shows the connection error and
        // leaves the old pipeline and controllers in place.
        camera = CameraHolder.open(cameraIndex)
        val currentCamera = camera
        if (currentCamera == null) {
            showCameraError(R.string.cannot_connect_camera)
            return
        }
        configureCamera()
        applyFlashMode()
        // The message's what is the facing value, so the callback updates the icons and saves the
        // choice for this camera.
        handler.sendEmptyMessage(cameraFacing)
        val parameters = currentCamera.parameters
        val size = parameters.previewSize
        renderPipeline = PreviewPipelineBuilder.create(currentCamera, size)
            .enableRecord("", true, true)
            .into(textureView, false)
        val pipeline = renderPipeline
        // Only RecordableRender entries are handed to the record bridge; if several exist, each
        // call replaces the previous one, so the last one stays set.
        for (renderer in pipeline.renders) {
            if (renderer is RecordableRender) {
                recordBridge?.setRecordableRender(renderer)
            }
        }
        // The face tracker is created for each new pipeline, so it stays bound to the pipeline
        // currently in use after camera switches and resumes, and listens before the bridges add
        // their renders to it.
        if (faceTrackPipeline !== pipeline) {
            // Reached only for a new pipeline instance; while the same pipeline is in use, the
            // existing tracker and listener are kept.
            faceTrackPipeline = pipeline
            faceTrackManager = FaceTrackManager(pipeline).apply {
                start()
                setTrackFaceListener(object:ITrackFaceListener{
                    override fun tracing(isTracing: Boolean) {
                        // Visibility changes are made inside runOnUiThread, so the listener can be
                        // called from any thread.
                        mActivity.runOnUiThread {
                            if(isTracing) {
                                faceTrackNoneView.visibility = View.GONE
                            }else{
                                // The no-face hint is shown only while a prop is set; with no
                                // prop, losing the face changes nothing.
                                propBridge?.getProp()?.let {
                                    faceTrackNoneView.visibility = View.VISIBLE
                                }
                            }
                        }
                    }

                    override fun stopTrace() {
                        mActivity.runOnUiThread { faceTrackNoneView.visibility = View.GONE }
                    }
                })
            }
        }
        // These calls come after the tracker is started, so the tracker listens before the bridges
        // add their renders.
        beautyBridge?.setRenderPipeline(pipeline)
        propBridge?.setRenderPipeline(pipeline)
        val indicatorView: FocusIndicatorView = mActivity.findViewById(R.id.focus_indicator)
        // Rebuilt on every open so that taps act on the camera that was just opened.
        touchHandler = CameraFocusController(
            currentCamera,
            textureView,
            indicatorView
        )
    }

    /**
     * Touches that arrive after onPause released the camera are dropped.
     */
    fun onFocusTouch(motionEvent: MotionEvent) {
        if (camera == null) {
            return
        }
        touchHandler?.handleTouch(motionEvent)
    }

    /**
     * Reads fresh parameters on every event and passes them to the pinch-zoom handler along with
     * the camera.
     */
    @Suppress("DEPRECATION")
    fun onExposureTouch(motionEvent: MotionEvent) {
        if (camera == null) {
            return
        }
        val currentCamera = camera!!
        val parameters = currentCamera.parameters
        focusHelper.handleZoom(motionEvent, currentCamera, parameters)
    }

    /**
     * Clearing camera makes the touch handlers stop and tells openCamera to start fresh on resume.
     */
    private fun releaseCamera() {
        CameraHolder.close()
        camera = null
    }

    /**
     * In portrait, the front camera is given rotation 270 and display orientation 360 minus the
     * sensor orientation; for example, a sensor at 270 gives 90. The rear camera uses the sensor
     * orientation directly, such as 90. In landscape, the display orientation is 0.
     */
    @Suppress("DEPRECATION")
    private fun configureCamera() {
        val currentCamera = camera!!
        val parameters = currentCamera.parameters
        val resources = mActivity.resources
        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            val cameraInfo = Camera.CameraInfo()
            // cameraFacing is used as the camera id here, which matches the index given to
            // CameraHolder.open.
            Camera.getCameraInfo(cameraFacing, cameraInfo)
            parameters.set("orientation", "portrait")
            val degrees: Int
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                parameters.set("rotation", 270)
                degrees = 360 - cameraInfo.orientation
            } else {
                parameters.set("rotation", 90)
                degrees = cameraInfo.orientation
            }
            try {
                camera!!.setDisplayOrientation(degrees)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            parameters.set("orientation", "landscape")
            try {
                camera!!.setDisplayOrientation(0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 设置相机预览
        parameters.setPreviewSize(1280, 720)
        // 设置拍照尺寸
        parameters.setPictureSize(1280, 720)
        // 设置拍照质量
        parameters.jpegQuality = 100
        // 自动对焦
        val modes = parameters.supportedFocusModes
        // Continuous-picture focus is set only when the device reports it; otherwise the camera
        // keeps its default focus mode.
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        // Camera.setParameters throws a RuntimeException when it rejects a value, such as an
        // unsupported 1280x720 size; the error is only printed and the camera keeps its earlier
        // settings.
        try {
            camera!!.parameters = parameters
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null mode list, meaning the device has no flash, returns false, so no flash mode is set.
     */
    private fun containsMode(value: String?, modes: List<String>?): Boolean {
        return modes != null && modes.indexOf(value) >= 0
    }

    /**
     * The target is torch when flashOn is true and off otherwise, but the front camera always uses
     * off. The mode is written only if the device lists it, and the icon is refreshed either way.
     */
    private fun applyFlashMode() {
        var targetMode = if (flashOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        val currentCamera = camera!!
        val parameters = currentCamera.parameters
        val modes = parameters.supportedFlashModes
        if (isCameraFront()) {
            targetMode = Camera.Parameters.FLASH_MODE_OFF
        }
        if (containsMode(targetMode, modes)) {
            parameters.flashMode = targetMode
            try {
                camera!!.parameters = parameters
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        updateFlashIcon()
    }

    fun setPreviewTouchListener(touchListener: View.OnTouchListener) {
        textureView.setOnTouchListener(touchListener)
    }

    /**
     * Must be called before the camera opens, or the recordable render from that pipeline is not
     * delivered.
     */
    fun setRecordBridge(bridge: RecordBridge) {
        this.recordBridge = bridge
    }

    fun setBeautyBridge(bridge: BeautyBridge) {
        this.beautyBridge = bridge
    }

    fun setPropBridge(bridge: PropBridge) {
        this.propBridge = bridge
    }

    override fun getTextureFitView(): TextureFitView = textureView

    /**
     * Reports the pipeline's size, not the preview size asked for in configureCamera.
     */
    override fun getWidth() = renderPipeline.width
    override fun getHeight() = renderPipeline.height
    override fun isFlashOn() = flashOn
    override fun isCameraFront() = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
}
