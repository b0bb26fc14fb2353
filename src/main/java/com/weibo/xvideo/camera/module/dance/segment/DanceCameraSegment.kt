/*
 * Runs the camera preview for the dance screen: the camera is opened on resume with the stored
 * facing, configured for orientation, a 1280x720 size, focus and flash, and wrapped in a render
 * pipeline that draws into the texture view. Each open hands the new pipeline to whichever record,
 * beauty and prop bridges are already set, and starts a face tracker that drives the no-face icon.
 * Camera switches go through cameraHandler, whose message updates the icons and saves the facing
 * under "dance_facing" for the next start. Touch focus and pinch zoom are forwarded only while a
 * camera is held.
 */
package com.weibo.xvideo.camera.module.dance.segment

import android.content.DialogInterface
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
import com.weibo.xvideo.camera.manager.render.CameraFocusController
import com.weibo.xvideo.camera.manager.render.FaceTrackManager
import com.weibo.xvideo.camera.manager.render.PinchZoomHandler
import com.weibo.xvideo.camera.manager.render.pipeline.PreviewPipelineBuilder
import com.weibo.xvideo.camera.manager.render.face.ITrackFaceListener
import com.weibo.xvideo.camera.module.common.protocol.bridge.BeautyBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.CameraBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.PropBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.RecordBridge
import com.weibo.xvideo.camera.module.common.segment.CameraSegments
import com.weibo.xvideo.camera.view.FocusIndicatorView

/**
 * 跳舞功能CameraSegment
 */
class DanceCameraSegment(activity: BaseActivity):BaseSegment<CameraSegments>(activity),CameraBridge{

    private val textureFitView = activity.findViewById(R.id.camera_texture_view) as TextureFitView
    private val switchCameraButton = activity.findViewById(R.id.switch_camera) as ImageView
    private val flashButton = activity.findViewById(R.id.flash) as ImageView
    private val faceTrackNoneIcon = activity.findViewById(R.id.face_track_none) as ImageView

    private lateinit var renderPipeline: RenderPipeline
    private var camera: Camera? = null
    private var faceTrackManager: FaceTrackManager? = null
    private var focusController: CameraFocusController? = null

    private var recordBridge: RecordBridge? = null
    private var beautyBridge: BeautyBridge? = null
    private var propBridge: PropBridge? = null

    /**
     * Read once at construction; written back only by cameraHandler's callback, so a facing
     * survives restarts only after a successful open.
     */
    private var facing = SpUtils.getInt("dance_facing", Camera.CameraInfo.CAMERA_FACING_FRONT)
    private var flashEnabled: Boolean = false
    private val touchFocusHandler = PinchZoomHandler()
    /**
     * Each message's what is a facing value sent from openCamera; CAMERA_FACING_FRONT is 1, so the
     * first branch is the front camera and every other value counts as the back camera.
     */
    private val cameraHandler = DelayHandler(Handler.Callback {
        when(it.what){
            1 -> {
                // This runs after openCamera's updateFlashMode has already set the flash icon, so
                // on the front camera the disabled icon replaces it; the back branch leaves the
                // flash icon alone.
                flashButton.setImageResource(R.drawable.shoot_set_button_flash_disabled)
                switchCameraButton.setImageResource(R.drawable.shoot_nav_button_flip_front)
                SpUtils.putInt("dance_facing",Camera.CameraInfo.CAMERA_FACING_FRONT)
            }
            else -> {
                switchCameraButton.setImageResource(R.drawable.shoot_nav_button_flip_rear)
                SpUtils.putInt("dance_facing",Camera.CameraInfo.CAMERA_FACING_BACK)
            }
        }
        return@Callback false
    })


    /**
     * Runs after the property initializers above it, so the views it uses are already looked up.
     */
    init {
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // Uses the field, which holds the last facing chosen in this session or the stored one.
        openCamera(facing)
    }

    /**
     * The camera is released on pause and reopened on resume.
     */
    override fun onPause() {
        super.onPause()
        releaseCamera()
    }

    /**
     * 显示一些程序控制按钮
     */
    fun showControls(){
        switchCameraButton.visibility = View.VISIBLE
        flashButton.visibility = View.VISIBLE
    }

    /**
     * 隐藏一些程序控制按钮
     */
    fun hideControls(){
        switchCameraButton.visibility = View.GONE
        flashButton.visibility = View.GONE
    }

    /**
     * 初始化事件监听
     */
    private fun initListeners(){
        flashButton.setOnClickListener {
            // The torch flag can only change on the back camera.
            if (!isCameraFront()) {
                flashEnabled = !flashEnabled
                updateFlashMode()
            }
        }
        // flashEnabled starts false, so the first icon is the closed-flash one.
        updateFlashIcon()
        switchCameraButton.setOnClickListener {
            switchCamera()
        }
        textureFitView.setExitGLThreadOnDetached(false)
        textureFitView.setScaleType(FitViewHelper.ScaleType.CENTER_CROP)
    }

    /**
     * 更新是否打开闪光灯图标
     */
    private fun updateFlashIcon(){
        if (flashEnabled && !isCameraFront()) {
            flashButton.setImageResource(R.drawable.shoot_set_button_flash_open)
        } else {
            flashButton.setImageResource(R.drawable.shoot_set_button_flash_close)
        }
    }

    /**
     * 切换摄像头
     */
    private fun switchCamera(){
        cameraHandler.post(Runnable {
            // Cycles through camera ids; with two cameras (back 0, front 1), 0 becomes 1 and 1
            // becomes 0.
            facing = (facing + 1) % Camera.getNumberOfCameras()
            openCamera(facing)
        })
    }

    /**
     * 释放摄像头
     */
    private fun releaseCamera(){
        CameraHolder.close()
        // Clearing the field makes handleFocusTouch and handlePinchZoom return early until the
        // next open.
        camera = null
    }

    /**
     * 显示打开摄像头失败错误信息
     * @param messageRes
     */
    private fun showCameraError(messageRes:Int){
        val dialog = MessageDialog.builder(mActivity)
                .setCancelable(false)
                .setTitle(R.string.camera_error_title)
                .setMessage(messageRes, Gravity.CENTER)
                .setNegativeButton(R.string.dialog_ok,
                        DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                            // The dialog cannot be cancelled, so confirming it always ends the
                            // activity.
                            mActivity.finish()
                        })
                .create()
        dialog.show()
    }

    /**
     * 开启摄像头
     */
    private fun openCamera(facing: Int){
        // The parameter shadows the field, while configureParameters, isCameraFront and the
        // message below read the field; both callers pass the field, so they agree.
        if (CameraHolder.isCameraEnabled(mActivity)) {
            camera = CameraHolder.open(facing)
            // A null from CameraHolder.open shows the error and stops before any parameter or
            // pipeline work.
            val camera = camera ?: run {
                showCameraError(R.string.cannot_connect_camera)
                return
            }
            configureParameters()
            updateFlashMode()
            cameraHandler.sendEmptyMessage(this.facing)
            // Read back after configureParameters, so this is the size the camera holds, which is
            // the requested 1280x720 only if the camera accepted it.
            val parameters = camera.parameters
            val previewSize = parameters.previewSize
            renderPipeline = PreviewPipelineBuilder.create(camera, previewSize)
                    .enableRecord("", true, false)
                    .into(textureFitView, false)
            // Every RecordableRender in the pipeline is handed to recordBridge. If there are
            // several, the last one set is the one that stays. Bridges set after openCamera do not
            // receive this pipeline.
            for (renderer in renderPipeline.renders) {
                if (renderer is RecordableRender) {
                    recordBridge?.setRecordableRender(renderer)
                }
            }

            // A tracker for each new pipeline (the first one's is gone after a camera switch),
            // listening before the bridges add their renders to it.
            run {
                // The listener only hides the icon on a found face and shows it on a lost face
                // when a prop is set; with no prop, a lost face leaves the icon as it was.
                faceTrackManager = FaceTrackManager(renderPipeline)
                faceTrackManager?.start()
                faceTrackManager?.setTrackFaceListener(object : ITrackFaceListener {
                    override fun tracing(trace: Boolean) {
                        // Callbacks are marshalled onto the UI thread before touching the icon's
                        // visibility.
                        mActivity.runOnUiThread {
                            if(trace){
                                faceTrackNoneIcon.visibility = View.GONE
                            }else {
                                //加入道具并且没有人脸的情况下显示
                                if (propBridge?.getProp() != null) {
                                    faceTrackNoneIcon.visibility = View.VISIBLE
                                }
                            }
                        }
                    }

                    override fun stopTrace() {
                        mActivity.runOnUiThread { faceTrackNoneIcon.visibility = View.GONE }
                    }
                })
            }
            beautyBridge?.setRenderPipeline(renderPipeline)
            propBridge?.setRenderPipeline(renderPipeline)
            // A new focus controller is built per open so it always targets the camera just
            // opened.
            val indicator = mActivity.findViewById(R.id.focus_indicator) as FocusIndicatorView
            focusController = CameraFocusController(camera, textureFitView, indicator)
        } else {
            showCameraError(R.string.camera_disabled)
        }
    }

    /**
     * 处理聚焦点击
     */
    fun handleFocusTouch(event: MotionEvent){
        if(null == camera)return
        focusController?.handleTouch(event)
    }

    /**
     * 处理双指放大缩小
     */
    fun handlePinchZoom(event: MotionEvent){
        if(null == camera)return
        // Each zoom gesture passes the camera's current parameters to the zoom handler.
        touchFocusHandler.handleZoom(event,camera!!,camera!!.parameters)
    }

    fun setRecordBridge(bridge: RecordBridge){
        recordBridge = bridge
    }

    fun setBeautyBridge(bridge: BeautyBridge){
        beautyBridge = bridge
    }

    fun setPropBridge(bridge: PropBridge){
        propBridge = bridge
    }

    fun setOnTouchListener(listener: View.OnTouchListener){
        textureFitView.setOnTouchListener(listener)
    }

    /**
     * Requires an open camera; called only from openCamera after the null check. In portrait, the
     * front camera gets rotation 270 and a display angle of 360 minus the sensor angle (sensor 270
     * gives 90), the back camera rotation 90 and the sensor angle itself (sensor 90 gives 90);
     * landscape uses 0 and sets no rotation.
     */
    private fun configureParameters() {
        val camera = camera!!
        val parameters = camera.parameters
        val resources = mActivity.resources
        val configuration = resources.configuration
        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(facing, cameraInfo)
            parameters.set("orientation", "portrait")
            val id: Int
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                parameters["rotation"] = 270
                id = 360 - cameraInfo.orientation
            } else {
                parameters["rotation"] = 90
                id = cameraInfo.orientation
            }
            // A rejected angle is logged rather than aborting the rest of the setup.
            try {
                camera.setDisplayOrientation(id)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            parameters.set("orientation", "landscape")
            try {
                camera.setDisplayOrientation(0)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // Fixed sizes are requested without checking the supported lists; if the camera refuses
        // them, the catch below keeps the previous parameters.
        parameters.setPreviewSize(1280, 720)
        parameters.setPictureSize(1280, 720)
        parameters.setJpegQuality(100)
        val modes = parameters.supportedFocusModes
        if (modes != null) {
            // Continuous-picture focus is set only when listed; otherwise the camera keeps its
            // default mode.
            if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
        }
        try {
            camera.parameters = parameters
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isModeSupported(what: String, modes: List<String>?): Boolean {
        // A null list, which the camera returns when it has no such modes, counts as unsupported.
        return modes != null && modes.indexOf(what) >= 0
    }

    /**
     * Requires an open camera. The front camera always gets FLASH_MODE_OFF, and an unsupported
     * mode leaves the camera unchanged, but the icon is refreshed in every case.
     */
    private fun updateFlashMode() {
        var what = if (flashEnabled) {
            Camera.Parameters.FLASH_MODE_TORCH
        } else {
            Camera.Parameters.FLASH_MODE_OFF
        }
        val camera = camera!!
        val parameters = camera.parameters
        val modes = parameters.supportedFlashModes
        if (isCameraFront()) {
            what = Camera.Parameters.FLASH_MODE_OFF
        }
        if (isModeSupported(what, modes)) {
            parameters.flashMode = what
            try {
                camera.parameters = parameters
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        updateFlashIcon()
    }

    override fun getTextureFitView(): TextureFitView = textureFitView

    /**
     * renderPipeline is lateinit, so this and getHeight throw until an openCamera call has built a
     * pipeline.
     */
    override fun getWidth() = renderPipeline.width

    override fun getHeight() = renderPipeline.height

    /**
     * Returns the requested flag, which can be true while the front camera has its torch forced
     * off.
     */
    override fun isFlashOn() = flashEnabled

    override fun isCameraFront()= facing == Camera.CameraInfo.CAMERA_FACING_FRONT

    companion object

}
