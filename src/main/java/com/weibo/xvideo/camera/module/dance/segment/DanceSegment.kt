/*
 * Plays a sample dance video next to the camera preview: one of the two texture views sits in a
 * draggable small window and the other fills the root layout. Two flags, showCameraFront and
 * cancelFollow, decide where each view goes, and both click handlers flip a flag and then call
 * reparentViews. The video pipeline is built on a background thread at the first onResume, and the
 * resulting videoInput backs the DanceVideoBridge playback methods. recordBridge must be set
 * before onCreate and before any button click, and cameraBridge before any swap, because those
 * paths dereference them with `!!` or a non-null cast.
 */
package com.weibo.xvideo.camera.module.dance.segment

import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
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
import com.weibo.xvideo.camera.manager.render.pipeline.PreviewPipelineBuilder
import com.weibo.xvideo.camera.module.common.protocol.bridge.CameraBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.DanceVideoBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.RecordBridge
import com.weibo.xvideo.camera.module.common.protocol.layout.DanceVideoLayoutProtocol
import com.weibo.xvideo.camera.module.common.segment.CameraSegments
import com.weibo.xvideo.camera.view.DraggableRelativeLayout

class DanceSegment(activity: BaseActivity, private val sampleVideo: String?) : BaseSegment<CameraSegments>(activity), DanceVideoBridge, DanceVideoLayoutProtocol {
    // 演示视频是否显示相机画面在前面
    private var showCameraFront: Boolean = true
    // 是否取消关注
    private var cancelFollow: Boolean = false

    // 根节点布局
    private val rootLayout: RelativeLayout = activity.findViewById(R.id.root)
    // 可拖拽布局（小窗口）
    private val dragLayout: DraggableRelativeLayout = activity.findViewById(R.id.drag_layout)
    // 舞蹈取消关注按钮
    private val cancelFollowButton: ImageView = activity.findViewById(R.id.cancel_follow)
    /**
     * Its text switches between the follow and cancel-follow strings each time cancelFollowButton
     * is clicked.
     */
    private val cancelFollowLabel: TextView = activity.findViewById(R.id.cancel_follow_label)
    // 演示视频显示视图
    private val videoTextureView: TextureFitView = activity.findViewById(R.id.video_texture_view)
    // 演示视频输入
    private var videoInput: VideoInput? = null

    // 演示视频渲染管道
    lateinit var videoRenderPipeline: RenderPipeline

    // 录制接口
    private var recordBridge: RecordBridge? = null
    // 相机接口
    private var cameraBridge: CameraBridge? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below the findViewById fields it uses.
     */
    init {
        bindClickListeners()
    }

    /**
     * Touches on the video view go to the caller's listener, whichever layout currently holds the
     * view.
     */
    fun setTouchListener(listener: View.OnTouchListener) {
        videoTextureView.setOnTouchListener(listener)
    }

    /**
     * Needed before onCreate and before the follow button is clicked, since both call isEmpty or
     * isRecording on it with `!!`.
     */
    fun setRecordBridge(protocol: RecordBridge) {
        this.recordBridge = protocol
    }

    /**
     * Needed before any swap, since reparentViews casts the camera view's parent to a non-null
     * ViewGroup.
     */
    fun setCameraBridge(protocol: CameraBridge) {
        this.cameraBridge = protocol
    }

    /**
     * 重新排列视图
     */
    private fun reparentViews() {
        // The bounds are read before any view moves, because removing and adding children requests
        // a new layout that can put dragLayout back at its layout-param position and lose where
        // the user dragged it.
        val dragLeft = dragLayout.left
        val dragTop = dragLayout.top
        val dragRight = dragLayout.right
        val dragBottom = dragLayout.bottom

        // 获取相机渲染视图
        val cameraView = cameraBridge?.getTextureFitView()

        // Defaults (true, false) put the camera in the small window and the video full screen.
        // While cancelFollow is true, the else branch always runs whatever showCameraFront says.
        // Each view is removed from its current parent first, since Android's addView throws if
        // the child already has one. Index 0 places it beneath the layout's other children.
        if (showCameraFront && !cancelFollow) {
            // 显示镜头图像在前
            (videoTextureView.parent as ViewGroup).removeView(videoTextureView)
            (cameraView?.parent as ViewGroup).removeView(cameraView)
            // 相机画面放到可拖动布局
            dragLayout.addView(cameraView, 0)
            // 视频放到根布局
            rootLayout.addView(videoTextureView, 0)
        } else {
            // 显示视频在前
            (videoTextureView.parent as ViewGroup).removeView(videoTextureView)
            (cameraView?.parent as ViewGroup).removeView(cameraView)
            // 视频放到可拖动布局
            dragLayout.addView(videoTextureView, 0)
            // 相机画面放到根布局
            rootLayout.addView(cameraView, 0)
        }

        // 重新布局后恢复 dragLayout 原来的位置
        dragLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first so it runs exactly once; otherwise every later
                // layout pass would snap the window back to these old bounds.
                dragLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                dragLayout.layout(dragLeft, dragTop, dragRight, dragBottom)
            }
        })
    }

    private fun bindClickListeners() {
        // Keeps the GL thread alive while the view is detached, since reparentViews detaches and
        // re-adds this view on every swap. onDestroy turns this back on so the thread can exit.
        videoTextureView.setExitGLThreadOnDetached(false)
        // Selected means following, so the button starts selected because cancelFollow starts
        // false.
        cancelFollowButton.isSelected = !cancelFollow
        cancelFollowButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The flag is flipped before reparentViews, which reads it to pick the branch.
                cancelFollow = !cancelFollow
                cancelFollowButton.isSelected = !cancelFollow
                cancelFollowLabel.setText(if (cancelFollow) R.string.text_follow else R.string.text_cancel_follow)
                reparentViews()
                if (cancelFollow) {
                    // 选择取消关注
                    // 设置透明背景
                    dragLayout.setBackgroundColor(Color.TRANSPARENT)
                    // 隐藏演示视频
                    videoTextureView.visibility = View.INVISIBLE
                    // 不可点击，不可拖动
                    dragLayout.setClickable(false)
                    // With clicks off, the dragLayout swap listener below cannot fire while
                    // following is cancelled.
                    dragLayout.setDraggable(false)

                    // 如果正在录像，停止录像
                    if (recordBridge?.isRecording()!!) {
                        recordBridge?.stopRecord()
                    }

                    // 上报点击“取消关注/恢复关注”跟随图标点击事件
                    ActionTracker.onEvent("1020", "224", mapOf("type" to "off"))
                } else {
                    // 选择恢复关注
                    // 设置黑色背景
                    dragLayout.setBackgroundColor(Color.BLACK)
                    // 显示演示视频
                    videoTextureView.visibility = View.VISIBLE
                    // 可点击，可拖动
                    dragLayout.setClickable(true)
                    dragLayout.setDraggable(true)

                    // 如果还没录制，开始播放视频
                    // 否则请求渲染视频窗口
                    if (recordBridge?.isEmpty()!!) {
                        // With nothing recorded yet playback resumes. Otherwise only the current
                        // frame is redrawn and the player stays paused.
                        startVideo()
                    } else {
                        videoTextureView.requestRender()
                    }

                    // 上报点击“取消关注/恢复关注”跟随图标点击事件
                    ActionTracker.onEvent("1020", "224", mapOf("type" to "on"))
                }
            }
        })
        // Tapping the small window swaps which view is in front. This only works while dragLayout
        // is clickable, meaning cancelFollow is false.
        dragLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showCameraFront = !showCameraFront
                reparentViews()
            }
        })
    }

    /**
     * Does nothing until the background thread in onResume has set videoInput.
     */
    override fun pauseVideo() {
        // 暂停播放视频
        videoInput?.pause()
    }

    override fun startVideo() {
        // 开始播放视频
        videoInput?.play()
    }

    /**
     * If videoInput is not ready yet, the startVideo call here does nothing.
     */
    override fun onCreate() {
        super.onCreate()

        // 如果还没录制，开始播放视频
        // 否则请求渲染视频窗口
        if (recordBridge?.isEmpty()!!) {
            startVideo()
        } else {
            videoTextureView.requestRender()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // the GL thread now exits as the view goes, releasing the pipeline and the player
        videoTextureView.setExitGLThreadOnDetached(true)
    }

    override fun onResume() {
        super.onResume()
        // The pipeline is built only once. Later resumes skip this because videoInput is already
        // set.
        if (videoInput == null) {
            // 在新线程中准备演示视频
            object : Thread() {
                override fun run() {
                    // videoRenderPipeline is a lateinit assigned here, off the main thread, so
                    // reading it before this thread finishes throws.
                    val videoPipelineBuilder = PreviewPipelineBuilder.createVideoSource(Uri.parse(sampleVideo))
                    videoRenderPipeline = videoPipelineBuilder
                            .setMediaPlayer(ExoMediaPlayerWrapper(mActivity))
                            .setPreparedListener(object : IMediaPlayer.OnPreparedListener {
                                // The player's duration becomes the recording limit, so a take can
                                // last as long as the sample video.
                                override fun onPrepared(mp: IMediaPlayer) {
                                    // 更新录制最长时间
                                    recordBridge?.setRecordMaxDuration(mp.getDuration().toFloat())

                                    // 根据视频比例调整视图填充
                                    if (1.0f * mp.getVideoWidth() / mp.getVideoHeight() > 9f / 16f) {
                                        // Multiplying by 1.0f forces float division. A 1920x1080
                                        // video gives 1.78 > 0.5625 and uses FIT_WIDTH. A
                                        // 1080x1920 video gives exactly 0.5625, which is not
                                        // greater, and uses CENTER_CROP.
                                        videoTextureView.setScaleType(FitViewHelper.ScaleType.FIT_WIDTH)
                                    } else {
                                        videoTextureView.setScaleType(FitViewHelper.ScaleType.CENTER_CROP)
                                    }
                                }
                            })
                            .into(videoTextureView, false)

                    // 从渲染管道获取视频输入
                    videoInput = videoRenderPipeline.getInput() as VideoInput
                }
            }.start()
        }
    }

    //region bridge impl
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
     * The nullable cast makes this a no-op while videoInput is null.
     */
    override fun setSpeed(speed: Float) {
        (videoInput?.getMediaPlayer() as ExoMediaPlayerWrapper?)?.setSpeed(speed)
    }

    override fun seekTo(progress: Int) {
        // Requires videoInput; before the pipeline is ready, the `!!` throws.
        videoInput?.getMediaPlayer()!!.seekTo(progress)
    }

    override fun isPlaying(): Boolean {
        // Also relies on `!!`, so it throws if called before videoInput is set.
        return videoInput?.isPlaying()!!
    }

    override fun getSpeed(): Float {
        // The non-null cast throws if the player is missing or is not an ExoMediaPlayerWrapper.
        return (videoInput?.getMediaPlayer() as ExoMediaPlayerWrapper).getPlaybackSpeed()
    }
    //endregion
}
