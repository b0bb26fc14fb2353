/*
 * Shows the live camera feed and a sample video side by side in one recordable render view, and
 * lets other segments control the camera and the video through CameraBridge and SampleVideoBridge.
 * onResume opens the camera with the saved facing. openCamera sets the camera parameters and
 * flash, then queues the facing to the handler, which updates the icons and the preference. On its
 * first run it builds the shared HorizontalMultiInput. On later runs it only attaches a new camera
 * surface to that input's first pipeline. The record, beauty and prop bridges must be set before
 * the first openCamera, because the recordable render and camera pipeline are handed to them only
 * then.
 */
package com.weibo.xvideo.camera.module.framed.segment

import android.content.DialogInterface
import android.content.res.Configuration
import android.hardware.Camera
import android.net.Uri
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
import com.weibo.lib.glcore.environment.TextureFitView
import com.weibo.lib.media.record.RecordableRender
import com.weibo.lib.render.video.VideoInput
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.media.ExoMediaPlayerWrapper
import com.weibo.xvideo.camera.manager.render.CameraZoomController
import com.weibo.xvideo.camera.manager.render.FaceDetectController
import com.weibo.xvideo.camera.manager.render.builder.EZFilter
import com.weibo.xvideo.camera.manager.render.face.ITrackFaceListener
import com.weibo.xvideo.camera.manager.render.renders.HorizontalMultiInput
import com.weibo.xvideo.camera.module.common.protocol.bridge.BeautyBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.CameraBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.PropBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.RecordBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.SampleVideoBridge
import com.weibo.xvideo.camera.module.common.segment.CameraBridgeData
import com.weibo.xvideo.camera.util.CameraHolder

/**
 * sampleVideo is parsed as a Uri once, in setupControls, to build the video half of the split
 * view.
 */
class FramedCameraSegment(activity: BaseActivity, private var sampleVideo: String?) : BaseSegment<CameraBridgeData>(activity), CameraBridge, SampleVideoBridge {

    private var textureFitView: TextureFitView = mActivity.findViewById(R.id.camera_texture_view)
    private val switchCameraView: ImageView = mActivity.findViewById(R.id.switch_camera)
    private val flashView: ImageView = mActivity.findViewById(R.id.flash)
    private val faceTrackNoneView: ImageView = mActivity.findViewById(R.id.face_track_none)
    private var camera: Camera? = null
    /**
     * Restored from the "framed_facing" preference and defaulting to the front camera; the value
     * also serves as the camera id for CameraHolder.openCamera and Camera.getCameraInfo.
     */
    private var facing = PreferenceUtil.getInt("framed_facing", Camera.CameraInfo.CAMERA_FACING_FRONT)
    /**
     * The user's torch toggle; it keeps its value on the front camera, where applyFlashMode forces
     * the mode off and the icon shows closed.
     */
    private var flashOn: Boolean = false
    private val zoomController = CameraZoomController()
    private var recordBridge: RecordBridge? = null
    private var beautyBridge: BeautyBridge? = null
    private var propBridge: PropBridge? = null
    private var faceDetectController: FaceDetectController? = null
    /**
     * Assigned only on the first openCamera, when multiInput is still null; getWidth and getHeight
     * throw UninitializedPropertyAccessException if called before that.
     */
    private lateinit var cameraRenderPipeline: RenderPipeline
    /**
     * Null until the first successful openCamera; that null is what tells openCamera to build the
     * whole chain rather than reattach a camera surface.
     */
    private var multiInput: HorizontalMultiInput? = null
    private lateinit var videoBuilder: EZFilter.Builder
    private var videoInput: VideoInput? = null
    // message.what carries the facing of the opened camera
    private var handler = WeakHandler(Handler.Callback {
        // openCamera queues this message after applyFlashMode, so on the front camera the disabled
        // flash icon replaces the closed one set by updateFlashIcon.
        if (it.what == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            flashView.setImageResource(R.drawable.shoot_set_button_flash_disabled)
            switchCameraView.setImageResource(R.drawable.shoot_nav_button_flip_front)
            PreferenceUtil.putInt("framed_facing", Camera.CameraInfo.CAMERA_FACING_FRONT)
        } else {
            switchCameraView.setImageResource(R.drawable.shoot_nav_button_flip_rear)
            PreferenceUtil.putInt("framed_facing", Camera.CameraInfo.CAMERA_FACING_BACK)
        }
        false
    })

    init {
        setupControls()
    }

    private fun setupControls() {
        switchCameraView.setOnClickListener {
            switchCamera()
        }
        flashView.setOnClickListener {
            // Taps on the flash button are ignored while the front camera is active.
            if (!isCameraFront()) {
                flashOn = !flashOn
                applyFlashMode()
            }
        }
        updateFlashIcon()
        // The video builder is created once and reused across camera reopenings. When the player
        // is prepared, the record limit becomes the video's duration and the multi input starts,
        // so both halves begin together.
        videoBuilder = EZFilter.input(Uri.parse(sampleVideo))
                .setMediaPlayer(ExoMediaPlayerWrapper(mActivity))
                .setPreparedListener { recordBridge?.setRecordMaxDuration(it.duration.toFloat()); multiInput?.start() }
    }

    private fun updateFlashIcon() {
        if (flashOn && !isCameraFront()) {
            flashView.setImageResource(R.drawable.shoot_set_button_flash_open)
        } else {
            flashView.setImageResource(R.drawable.shoot_set_button_flash_close)
        }
    }

    override fun pauseVideo() {
        videoInput?.pause()
    }

    override fun startVideo() {
        videoInput?.start()
    }

    override fun onResume() {
        super.onResume()
        openCamera(facing)
        // recordBridge must be set before the first resume. With nothing recorded yet the sample
        // video plays again; otherwise only one frame is rendered, so the preview reappears
        // without advancing the video.
        if (recordBridge!!.isEmpty()) {
            startVideo()
        } else {
            textureFitView.requestRender()
        }
    }

    override fun onPause() {
        super.onPause()
        // The camera is given up on every pause and reopened with the current facing in onResume.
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

    private fun switchCamera() {
        handler.post {
            // Cycles through camera ids: with two cameras 0 becomes 1 and 1 becomes 0; with one
            // camera it stays 0.
            facing = (facing + 1) % Camera.getNumberOfCameras()
            openCamera(facing)
            textureFitView.requestRender()
        }
    }

    private fun showCameraError(resourceId: Int) {
        // The dialog cannot be dismissed by back or an outside tap; its only button closes the
        // activity.
        SimpleAlertDialog.createBuilder(mActivity)
                .setCancelable(false)
                .setTitle(R.string.camera_error_title)
                .setMessage(resourceId, Gravity.CENTER)
                .setRightButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    mActivity.finish()
                }).create().show()
    }

    private fun openCamera(facing: Int) {
        if (CameraHolder.isCameraEnabled(mActivity)) {
            camera = CameraHolder.openCamera(facing)
            // A camera that opened but fails CameraHolder.hasPermission is treated like a failed
            // open, and setup stops before any rendering is built.
            if (camera == null || !CameraHolder.hasPermission(camera!!)) {
                showCameraError(R.string.cannot_connect_camera)
                return
            }
            configureCamera()
            applyFlashMode()
            // Sends the field, which both callers pass in as the parameter, so the icon and
            // preference updates match the opened camera.
            handler.sendEmptyMessage(this.facing)

            // initial render view
            val previewSize = camera!!.parameters.previewSize
            val cameraBuilder = EZFilter.input(camera!!, previewSize)
            if (multiInput == null) {
                multiInput = HorizontalMultiInput()
                // Feeds the camera and video builders into multiInput, enables recording and
                // renders into textureFitView. The resulting renders are scanned for the one that
                // can be recorded, which is handed to recordBridge.
                val renders = get_renders@{
                    EZFilter.inputMulti(arrayListOf(cameraBuilder, videoBuilder), multiInput!!)
                            .enableRecord("", true, false)
                            .into(textureFitView, false)
                            .renders
                }

                renders().forEach {
                    if (it is RecordableRender) {
                        recordBridge?.setRecordableRender(it)
                    }
                }
                // Index 0 is the camera and index 1 the video, following the order of
                // arrayListOf(cameraBuilder, videoBuilder).
                cameraRenderPipeline = multiInput!!.renderPipelines[0] as RenderPipeline
                videoInput = (multiInput!!.renderPipelines[1] as RenderPipeline).input as VideoInput
                beautyBridge?.setRenderPipeline(cameraRenderPipeline)
                propBridge?.setRenderPipeline(cameraRenderPipeline)
            } else {
                // On resume or camera switch the video pipeline is kept; only a surface for the
                // newly opened camera is built and added as a root render of the camera pipeline.
                val surface = cameraBuilder.build(textureFitView)
                (multiInput!!.renderPipelines[0] as RenderPipeline).addRootRender(surface)
            }
            // Face detection is created once and stays bound to the first camera pipeline.
            if (faceDetectController == null) {
                faceDetectController = FaceDetectController(cameraRenderPipeline)
                faceDetectController!!.start()
                // set track callback
                faceDetectController!!.setTrackListener(object : ITrackFaceListener {
                    override fun tracing(result: Boolean) {
                        // The "no face" hint appears only while a prop is selected and tracking
                        // finds no face.
                        if (propBridge?.getProp() != null && !result) {
                            faceTrackNoneView.visibility = View.VISIBLE
                        } else {
                            faceTrackNoneView.visibility = View.GONE
                        }
                    }

                    override fun stopTrace() {
                        faceTrackNoneView.visibility = View.GONE
                    }
                })
            }
        } else {
            showCameraError(R.string.camera_disabled)
        }
    }

    fun handleZoom(e: MotionEvent) {
        if (camera == null) {
            return
        }
        // Zoom gestures are dropped while the camera is released.
        zoomController.handleZoomEvent(e, camera!!, camera!!.parameters)
    }

    private fun releaseCamera() {
        CameraHolder.releaseCamera()
        camera = null
    }

    private fun configureCamera() {
        val parameters = camera!!.parameters
        val resources = mActivity.resources

        val orientation = resources.configuration.orientation
        // In portrait, the front camera mirrors its sensor angle and the back camera uses it as
        // is. For example, a front sensor at 270 gives a display rotation of 360 - 270 = 90, and a
        // back sensor at 90 gives 90.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(facing, info)
            parameters.set("orientation", "portrait")

            val rotation: Int
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                parameters.set("rotation", 270)
                rotation = 360 - info.orientation
            } else {
                parameters.set("rotation", 90)
                rotation = info.orientation
            }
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

        // Preview and picture are both set to 1280x720. If the device rejects the combined
        // parameters, the exception is printed and openCamera carries on.
        parameters.setPreviewSize(1280, 720)
        parameters.setPictureSize(1280, 720)
        parameters.jpegQuality = 100
        val supportedFocusModes = parameters.supportedFocusModes
        // Continuous picture focus is used only when the device lists it.
        if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        try {
            camera!!.parameters = parameters
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun isFlashModeSupported(flashMode: String, supportFlashModes: List<String>?): Boolean {
        // A null list, which Camera returns when there is no flash support, counts as unsupported,
        // so the flash mode is left untouched.
        return supportFlashModes != null && supportFlashModes.indexOf(flashMode) >= 0
    }

    private fun applyFlashMode() {
        // Torch mode keeps the light on continuously during preview and recording.
        var flashMode = if (flashOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        val parameters = camera!!.parameters
        val supportFlashModes = parameters.supportedFlashModes
        // flash is always off for the front camera
        if (isCameraFront()) {
            flashMode = Camera.Parameters.FLASH_MODE_OFF
        }
        // An unsupported mode leaves the parameters unchanged, but the icon is still refreshed.
        if (isFlashModeSupported(flashMode, supportFlashModes)) {
            parameters.flashMode = flashMode
            try {
                camera!!.parameters = parameters
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        updateFlashIcon()
    }

    fun setPreviewTouchListener(l: View.OnTouchListener) {
        textureFitView.setOnTouchListener(l)
    }

    fun setRecordBridge(bridge: RecordBridge) {
        this.recordBridge = bridge
    }

    fun setBeautyBridge(bridge: BeautyBridge) {
        this.beautyBridge = bridge
    }

    fun setPropBridge(bridge: PropBridge) {
        this.propBridge = bridge
    }

    override fun getTextureFitView(): TextureFitView = textureFitView

    /**
     * Width and height come from the camera pipeline, not from the view or the camera's preview
     * size.
     */
    override fun getWidth(): Int = cameraRenderPipeline.width

    override fun getHeight(): Int = cameraRenderPipeline.height

    override fun isFlashOn() = flashOn

    override fun isCameraFront() = facing == Camera.CameraInfo.CAMERA_FACING_FRONT

    /**
     * The cast relies on the video player being the ExoMediaPlayerWrapper set in setupControls.
     */
    override fun setSpeed(speed: Float) {
        (videoInput?.mediaPlayer as ExoMediaPlayerWrapper).setSpeed(speed)
    }

    override fun seekTo(progress: Int) {
        // progress is passed unchanged to the player's seekTo.
        videoInput?.mediaPlayer!!.seekTo(progress)
    }

    /**
     * Requires the first openCamera to have built the video pipeline.
     */
    override fun isPlaying() = videoInput!!.isPlaying

    companion object

}
