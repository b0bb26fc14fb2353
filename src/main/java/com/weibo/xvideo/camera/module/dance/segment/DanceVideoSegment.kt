/*
 * Plays a sample dance video through a GL render pipeline into a texture view next to the camera
 * preview, and lets the user swap which of the two fills the small draggable window or hide the
 * video. The pipeline is built on a background thread in onStart. Once the player is prepared, its
 * duration becomes the recording limit and its aspect ratio picks the scale type. The playback
 * methods act through videoInput. The flags showCameraFront and cancelFollow are shared by the
 * click handlers and rearrangeViews, which rebuilds the view layout from them.
 */
package com.weibo.xvideo.camera.module.dance.segment

import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.lib.glcore.environment.FitViewHelper
import com.weibo.lib.glcore.environment.TextureFitView
import com.weibo.lib.render.video.VideoInput
import com.weibo.lib.render.video.player.IMediaPlayer
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.media.ExoMediaPlayerWrapper
import com.weibo.xvideo.camera.manager.render.builder.EZFilter
import com.weibo.xvideo.camera.module.common.protocol.bridge.CameraBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.RecordBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.SampleVideoBridge
import com.weibo.xvideo.camera.module.common.protocol.layout.DanceVideoLayoutProtocol
import com.weibo.xvideo.camera.module.common.segment.CameraBridgeData
import com.weibo.xvideo.camera.view.DraggableRelativeLayout

class DanceVideoSegment(activity: BaseActivity, private var sampleVideo: String?) : BaseSegment<CameraBridgeData>(activity), SampleVideoBridge, DanceVideoLayoutProtocol {

    private val rootLayout: RelativeLayout = activity.findViewById(R.id.root)
    private val dragLayout: DraggableRelativeLayout = activity.findViewById(R.id.drag_layout)
    private val cancelFollowButton: ImageView = activity.findViewById(R.id.cancel_follow)
    private val videoTextureView: TextureFitView = activity.findViewById(R.id.video_texture_view)

    private var videoInput: VideoInput? = null
    /**
     * While true and follow is not cancelled, the camera preview sits in the draggable window and
     * the video fills the root layout. Tapping the window toggles it.
     */
    private var showCameraFront = true
    /**
     * While true, the video is hidden and the window cannot be dragged. The cancel button toggles
     * it.
     */
    private var cancelFollow = false

    /**
     * Assigned on the loader thread started in onStart.
     */
    lateinit var videoRenderPipeline: RenderPipeline
    private var recordBridge: RecordBridge? = null
    private var cameraBridge: CameraBridge? = null

    init {
        setupViews()
    }

    override fun isShowCameraFront(): Boolean {
        return showCameraFront
    }

    override fun isCancelFollow(): Boolean {
        return cancelFollow
    }

    override fun hideFollowBtn() {
        cancelFollowButton.visibility = View.GONE
    }

    override fun showFollowBtn() {
        cancelFollowButton.visibility = View.VISIBLE
    }

    /**
     * Speed control needs the player to be the ExoMediaPlayerWrapper set in onStart. It does
     * nothing if videoInput is still null.
     */
    override fun setSpeed(speed: Float) {
        (videoInput?.mediaPlayer as ExoMediaPlayerWrapper?)?.setSpeed(speed)
    }

    override fun seekTo(progress: Int) {
        videoInput?.mediaPlayer!!.seekTo(progress)
    }

    override fun isPlaying(): Boolean {
        return videoInput?.isPlaying!!
    }

    override fun pauseVideo() {
        videoInput?.pause()
    }

    override fun startVideo() {
        videoInput?.start()
    }

    fun setVideoTouchListener(listener: View.OnTouchListener) {
        videoTextureView.setOnTouchListener(listener)
    }

    override fun onResume() {
        super.onResume()
        // Playback restarts only while recordBridge reports empty. Otherwise the current frame is
        // only redrawn, so the video stays where it was.
        if (recordBridge?.isEmpty()!!) {
            startVideo()
        } else {
            videoTextureView.requestRender()
        }
    }

    override fun onStart() {
        super.onStart()
        // load the sample video in the background
        if (videoInput == null) {
            object : Thread() {

                override fun run() {
                    videoRenderPipeline = EZFilter.input(Uri.parse(sampleVideo))
                            .setMediaPlayer(ExoMediaPlayerWrapper(mActivity))
                            .setPreparedListener(object : IMediaPlayer.OnPreparedListener {
                                override fun onPrepared(player: IMediaPlayer) {
                                    recordBridge?.setRecordMaxDuration(player.duration.toFloat())
                                    // Videos wider than 9:16 fit to width and others are cropped.
                                    // For example, 1280x720 gives 1.78 > 0.5625, so FIT_WIDTH. A
                                    // 720x1280 video gives exactly 0.5625, which is not greater,
                                    // so CENTER_CROP.
                                    val boundaryScale = 9f / 16
                                    val ratio = 1f * player.videoWidth / player.videoHeight
                                    if (ratio > boundaryScale) {
                                        videoTextureView.setScaleType(FitViewHelper.ScaleType.FIT_WIDTH)
                                    } else {
                                        videoTextureView.setScaleType(FitViewHelper.ScaleType.CENTER_CROP)
                                    }
                                }
                            }
                            )
                            .into(videoTextureView, false)
                    // Set last, so the playback methods stay no-ops through the null-safe calls
                    // until the pipeline exists.
                    videoInput = videoRenderPipeline.input as VideoInput
                }
            }.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Turned on only here. setupViews keeps it off while rearrangeViews detaches this view and
        // attaches it to another parent.
        videoTextureView.setExitGLThreadOnDetached(true)
    }

    fun setRecordBridge(protocol: RecordBridge) {
        this.recordBridge = protocol
    }

    fun setCameraBridge(protocol: CameraBridge) {
        this.cameraBridge = protocol
    }

    private fun setupViews() {
        videoTextureView.setExitGLThreadOnDetached(false)
        // Selected means follow is on, so the state is always the inverse of cancelFollow.
        cancelFollowButton.isSelected = !cancelFollow
        cancelFollowButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // Views are rearranged before visibility changes. With cancelFollow now true, the
                // video goes into the window and the camera preview fills the root.
                cancelFollow = !cancelFollow
                cancelFollowButton.isSelected = !cancelFollow
                rearrangeViews()
                if (cancelFollow) {
                    dragLayout.setBackgroundColor(Color.TRANSPARENT)
                    videoTextureView.visibility = View.INVISIBLE
                    dragLayout.isClickable = false
                    dragLayout.setDraggable(false)
                    // Turning follow off ends any recording in progress.
                    if (recordBridge?.isRecording()!!) {
                        recordBridge?.stopRecord()
                    }
                    ActionTracker.trackEvent("1020", "224", mapOf("type" to "off"))
                } else {
                    dragLayout.setBackgroundResource(R.drawable.layer_record_video)
                    videoTextureView.visibility = View.VISIBLE
                    dragLayout.isClickable = true
                    dragLayout.setDraggable(true)
                    // Same restart-or-redraw rule as onResume.
                    if (recordBridge?.isEmpty()!!) {
                        startVideo()
                    } else {
                        videoTextureView.requestRender()
                    }
                    ActionTracker.trackEvent("1020", "224", mapOf("type" to "on"))
                }
            }
        })
        dragLayout.setOnClickListener (object : View.OnClickListener{

            override fun onClick(v: View?) {
                // Has no visible effect while follow is cancelled, because rearrangeViews then
                // always puts the video in the window.
                showCameraFront = !showCameraFront
                rearrangeViews()
            }

        })
    }

    private fun rearrangeViews() {
        // The window's current, possibly dragged, bounds are saved before any children move.
        // Removing and adding views triggers a new layout, and the listener below restores these
        // bounds.
        val left = dragLayout.left
        val top = dragLayout.top
        val right = dragLayout.right
        val bottom = dragLayout.bottom
        val cameraTextureView = cameraBridge?.getTextureFitView()
        // Exactly one texture view ends up in each container. Index 0 places it behind the
        // container's existing children.
        if (showCameraFront && !cancelFollow) {
            (videoTextureView.parent as ViewGroup).removeView(videoTextureView)
            (cameraTextureView?.parent as ViewGroup).removeView(cameraTextureView)
            dragLayout.addView(cameraTextureView, 0)
            rootLayout.addView(videoTextureView, 0)
        } else {
            (videoTextureView.parent as ViewGroup).removeView(videoTextureView)
            (cameraTextureView?.parent as ViewGroup).removeView(cameraTextureView)
            dragLayout.addView(videoTextureView, 0)
            rootLayout.addView(cameraTextureView, 0)
        }
        // The listener removes itself on its first call, so the saved bounds are applied only
        // once, after the layout caused by the swap.
        dragLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                dragLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                dragLayout.layout(left, top, right, bottom);
            }
        })
    }
}
