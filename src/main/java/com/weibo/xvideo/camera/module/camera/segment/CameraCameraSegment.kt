/*
 * Owns the camera for the recording screen: it opens the camera on resume with the stored facing
 * and releases it on pause. Each open configures the camera parameters and flash, then builds a
 * render pipeline into the texture view. It hands that pipeline's recordable render and the
 * pipeline itself to the bridges, starts face tracking that drives a missing-face hint, and builds
 * a focus controller. Bridges must be set before the camera opens to take part. A weak handler,
 * messaged with the facing, swaps the icons and saves the facing.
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
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.cd.base.util.WeakHandler
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.lib.glcore.environment.FitViewHelper
import com.weibo.lib.glcore.environment.TextureFitView
import com.weibo.lib.media.record.RecordableRender
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.render.CameraFocusController
import com.weibo.xvideo.camera.manager.render.CameraZoomController
import com.weibo.xvideo.camera.manager.render.FaceDetectController
import com.weibo.xvideo.camera.manager.render.builder.EZFilter
import com.weibo.xvideo.camera.manager.render.face.ITrackFaceListener
import com.weibo.xvideo.camera.module.common.protocol.bridge.BeautyBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.CameraBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.PropBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.RecordBridge
import com.weibo.xvideo.camera.module.common.segment.CameraBridgeData
import com.weibo.xvideo.camera.util.CameraHolder
import com.weibo.xvideo.camera.view.FocusIndicatorView

class CameraCameraSegment(activity: BaseActivity)
    : BaseSegment<CameraBridgeData>(activity), CameraBridge {

    /**
     * Replaced on every successful open; reading width or height before the first one throws an
     * uninitialized property error.
     */
    private lateinit var cameraRenderPipeline: RenderPipeline
    private var camera: Camera? = null
    /**
     * Camera id passed to open; also compared with the front-facing constant to tell front from
     * back.
     */
    private var facing: Int
    private var flashOn = false
    private var recordBridge: RecordBridge? = null
    private var beautyBridge: BeautyBridge? = null
    private var propBridge: PropBridge? = null
    private var faceDetectController: FaceDetectController? = null
    private var focusController: CameraFocusController? = null
    /**
     * Looked up during construction, so these views must already be in the activity's layout.
     */
    private val textureView: TextureFitView = mActivity.findViewById(R.id.camera_texture_view)
    private val switchCameraView: ImageView = mActivity.findViewById(R.id.switch_camera)
    private val flashView: ImageView = mActivity.findViewById(R.id.flash)
    private val faceNoneView: ImageView = mActivity.findViewById(R.id.face_track_none)
    private val zoomController = CameraZoomController()

    init {
        // Restores the facing saved by the handler callback and defaults to the front camera.
        facing = PreferenceUtil.getInt("camera_facing", Camera.CameraInfo.CAMERA_FACING_FRONT)
        // Property initializers run in order, so the handler declared below is not yet set here;
        // setupListeners only captures it in click lambdas.
        setupListeners()
    }

    override fun onResume() {
        super.onResume()
        // The camera is reopened on every resume because onPause releases it.
        openCamera(facing)
    }

    override fun onPause() {
        super.onPause()
        releaseCamera()
    }

    fun showControls() {
        switchCameraView.visibility = View.VISIBLE
        flashView.visibility = View.VISIBLE
    }

    fun hideControls() {
        switchCameraView.visibility = View.GONE
        flashView.visibility = View.GONE
    }

    private fun setupListeners() {
        switchCameraView.setOnClickListener {
            switchCamera()
        }
        flashView.setOnClickListener {
            // Flash taps are ignored on the front camera.
            if (!isCameraFront()) {
                flashOn = !flashOn
                applyFlashMode()
            }
        }
        updateFlashIcon()
        textureView.setScaleType(FitViewHelper.ScaleType.CENTER_CROP)
    }

    private fun updateFlashIcon() {
        if (flashOn && !isCameraFront()) {
            flashView.setImageResource(R.drawable.shoot_set_button_flash_open)
        } else {
            flashView.setImageResource(R.drawable.shoot_set_button_flash_close)
        }
    }

    private fun switchCamera() {
        handler.post(Runnable {
            // Cycles through camera ids, so with two cameras 0 goes to 1 and 1 goes back to 0.
            facing = (facing + 1) % Camera.getNumberOfCameras()
            openCamera(facing)
        })
    }

    private fun showError(resId: Int) {
        // Any camera error ends the screen: the dialog stays up until OK, which also finishes the
        // activity.
        SimpleAlertDialog.createBuilder(mActivity)
                .setAutoDismiss(false)
                .setTitle(R.string.camera_error_title)
                .setMessage(resId, Gravity.CENTER)
                .setLeftButton(R.string.ok, { d, _ ->
                    d.dismiss()
                    mActivity.finish()
                })
                .build().apply { show() }
    }

    private fun openCamera(id: Int) {
        if (!CameraHolder.isCameraEnabled(mActivity)) {
            showError(R.string.camera_disabled)
        } else {
            camera = CameraHolder.openCamera(id)
            // A missing camera and a camera without permission lead to the same error.
            if (camera == null || !CameraHolder.hasPermission(camera!!)) {
                showError(R.string.cannot_connect_camera)
            } else {
                // Parameters are set before the flash and before the pipeline reads the preview
                // size below.
                configureCamera()
                applyFlashMode()
                // the callback updates the facing icons and stores the facing
                handler.sendEmptyMessage(facing)
                val parameters = camera!!.parameters
                val size = parameters.previewSize
                cameraRenderPipeline = EZFilter.input(camera!!, size).enableRecord("", true, true).into(textureView, false)
                // Every recordable render in the new pipeline goes to the record bridge, so
                // recording follows the current camera.
                for (render in cameraRenderPipeline.getRenders()) {
                    if (render is RecordableRender) {
                        recordBridge?.setRecordableRender(render)
                    }
                }
                // Face detection for each new pipeline (the first one's is gone after a camera
                // switch), listening before the bridges add their renders to it.
                run {
                    faceDetectController = FaceDetectController(cameraRenderPipeline).apply { start() }
                    faceDetectController?.setTrackListener(object : ITrackFaceListener {
                        override fun tracing(result: Boolean) {
                            // The hint shows only when a prop is chosen and no face is tracked.
                            if (propBridge?.getProp() != null && !result) {
                                faceNoneView.visibility = View.VISIBLE
                            } else {
                                faceNoneView.visibility = View.GONE
                            }
                        }

                        override fun stopTrace() {
                            faceNoneView.visibility = View.GONE
                        }
                    })
                }
                beautyBridge?.setRenderPipeline(cameraRenderPipeline)
                propBridge?.setRenderPipeline(cameraRenderPipeline)
                val focusIndicatorView: FocusIndicatorView = mActivity.findViewById(R.id.focus_indicator)
                // A new focus controller is made for each opened camera, because it holds that
                // camera.
                focusController = CameraFocusController(camera!!, textureView, focusIndicatorView)
            }
        }
    }

    fun onFocusTouch(event: MotionEvent) {
        // Touches are ignored while no camera is open, such as after pause or a failed open.
        if (camera == null) return
        focusController?.handleTouch(event)
    }

    fun onZoomTouch(event: MotionEvent) {
        if (camera == null) return
        zoomController.handleZoomEvent(event, camera!!, camera!!.parameters)
    }

    private fun releaseCamera() {
        // The field is cleared so that later touch handlers return early.
        CameraHolder.releaseCamera()
        camera = null
    }

    private fun configureCamera() {
        val parameters = camera!!.parameters
        val configuration = mActivity.resources.configuration
        // In portrait, the front camera's display rotation is 360 minus the sensor orientation, so
        // a sensor at 270 gives 90; a back sensor at 90 is used as is.
        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(facing, info)
            var rotation: Int
            parameters.set("orientation", "portrait")
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                parameters.set("rotation", 270)
                rotation = 360 - info.orientation
            } else {
                parameters.set("rotation", 90)
                rotation = info.orientation
            }
            // A failed rotation is only printed, and opening goes on.
            try {
                camera!!.setDisplayOrientation(rotation)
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
        // Preview and picture sizes are fixed rather than picked from the supported lists; if the
        // camera refuses the parameters, the error is only printed below.
        parameters.setPreviewSize(1280, 720)
        parameters.setPictureSize(1280, 720)
        parameters.jpegQuality = 100
        val focusModes = parameters.supportedFocusModes
        // Continuous picture focus is used only when the camera lists it.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        try {
            camera!!.parameters = parameters
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun isFlashModeSupported(mode: String, supportedModes: List<String>?): Boolean {
        return supportedModes != null && supportedModes.indexOf(mode) >= 0
    }

    private fun applyFlashMode() {
        // Torch mode keeps the light on all the time, not only for a still shot.
        val flashMode = if (flashOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        val parameters = camera!!.parameters
        val supportedFlashModes = parameters.supportedFlashModes
        // The front camera always gets flash off, whatever the toggle says.
        val effectiveMode = if (isCameraFront()) Camera.Parameters.FLASH_MODE_OFF else flashMode
        // An unsupported mode leaves the parameters unchanged, but the icon is still refreshed.
        if (isFlashModeSupported(effectiveMode, supportedFlashModes)) {
            parameters.flashMode = effectiveMode
            try {
                camera!!.parameters = parameters
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        updateFlashIcon()
    }

    fun setTouchListener(listener: View.OnTouchListener) {
        textureView.setOnTouchListener(listener)
    }

    /**
     * Bridges set after the camera opens get nothing until the next open.
     */
    fun setRecordBridge(bridge: RecordBridge) {
        recordBridge = bridge
    }

    fun setBeautyBridge(bridge: BeautyBridge) {
        beautyBridge = bridge
    }

    fun setPropBridge(bridge: PropBridge) {
        propBridge = bridge
    }

    /**
     * Size comes from the current pipeline, so it follows the last opened camera.
     */
    override fun getWidth(): Int {
        return cameraRenderPipeline.getWidth()
    }

    override fun getHeight(): Int {
        return cameraRenderPipeline.getHeight()
    }

    override fun getTextureFitView(): TextureFitView {
        return textureView
    }

    override fun isFlashOn(): Boolean {
        return flashOn
    }

    override fun isCameraFront(): Boolean {
        return facing == Camera.CameraInfo.CAMERA_FACING_FRONT
    }

    /**
     * A what value of 1 (front) disables the flash icon and saves 1; any other value shows the
     * rear flip icon and saves 0. Returning false leaves the message unhandled.
     */
    private val handler = WeakHandler(Handler.Callback { msg ->
        if (msg.what == 1) {
            flashView.setImageResource(R.drawable.shoot_set_button_flash_disabled)
            switchCameraView.setImageResource(R.drawable.shoot_nav_button_flip_front)
            PreferenceUtil.putInt("camera_facing", 1)
        } else {
            switchCameraView.setImageResource(R.drawable.shoot_nav_button_flip_rear)
            PreferenceUtil.putInt("camera_facing", 0)
        }
        false
    })

    companion object
}
