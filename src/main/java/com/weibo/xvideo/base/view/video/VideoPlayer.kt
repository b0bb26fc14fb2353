/*
 * Plays a video from a path onto a scalable texture view through an ExoMediaPlayer, while keeping
 * its own PlaybackState in an atomic reference. Public calls such as loadDataSource, start, pause,
 * stop and seekTo drive the player, and the player's callbacks move the state on. After those
 * changes the attached IController usually gets update() with the new state. Preparation is
 * asynchronous: prepare() sets mStartOnPrepared, and onPrepared then starts playback, seeks to a
 * saved position (onSeekComplete then starts it), or only marks PREPARED. The texture listener
 * hands each new SurfaceTexture to the player as a Surface, and after release() the view reports
 * IDLE.
 */
package com.weibo.xvideo.base.view.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import com.weibo.cd.base.media.MediaPlayerInterface
import com.weibo.cd.base.media.exo.ExoMediaPlayer
import com.weibo.cd.base.util.LogUtil
import com.weibo.cd.base.view.ScalableTextureView
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

class VideoPlayer : ScalableTextureView, TextureView.SurfaceTextureListener, MediaPlayerInterface.OnBufferingUpdateListener,
        MediaPlayerInterface.OnCompletionListener, MediaPlayerInterface.OnErrorListener, MediaPlayerInterface.OnInfoListener,
        MediaPlayerInterface.OnPreparedListener, MediaPlayerInterface.OnSeekCompleteListener, MediaPlayerInterface.OnVideoSizeChangedListener {

    /**
     * Null in edit mode and after release().
     */
    private var mMediaPlayer: MediaPlayerInterface? = null

    private var mController: IController? = null
    private var mDataSource: String? = null
    /**
     * Position to resume from once prepared; currentPosition also returns it when there is no
     * player.
     */
    private var mCurrentPosition: Int = 0
    private var mErrorListener: OnErrorListener? = null
    private var mCompletionListener: OnCompletionListener? = null

    private var mSurface: Surface? = null
    private val mState = AtomicReference<PlaybackState>()
    /**
     * Cached duration; any value at or below 1 means not yet known, so the getter asks the player
     * again. reset() and release() set it to 0.
     */
    private var mDuration = 1
    /**
     * Set before each seek made here; while true, onSeekComplete starts playback and marks
     * STARTED.
     */
    private var mSeekToStart = true
    /**
     * Read by onPrepared: true starts or resumes playback, false only marks PREPARED.
     */
    private var mStartOnPrepared = true

    val currentPosition: Int
        get() = mMediaPlayer?.currentPosition ?: mCurrentPosition

    val isPaused: Boolean
        get() = mMediaPlayer != null && PlaybackState.PAUSED == mState.get()

    val isPlaying: Boolean
        get() = mMediaPlayer?.isPlaying ?: false

    val duration: Int
        get() {
            // Needs a live player while the cache is unknown. Example: cache 0 and the player
            // reports 0, so 1 is stored and returned; the player reports 5000, so 5000 is cached
            // and later reads skip the player.
            if (mDuration <= 1) {
                mDuration = mMediaPlayer!!.duration
            }
            mDuration = if (mDuration > 1) mDuration else 1
            return mDuration
        }

    val state: PlaybackState
        get() = if (mMediaPlayer != null) mState.get() else PlaybackState.IDLE

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // In edit mode no player is created, and the view only sets its scale type.
        if (!isInEditMode) {
            super.setSurfaceTextureListener(this)
            mMediaPlayer = ExoMediaPlayer(context)
            mMediaPlayer!!.setOnInfoListener(this)
            mMediaPlayer!!.setOnErrorListener(this)
            mMediaPlayer!!.setOnPreparedListener(this)
            mMediaPlayer!!.setOnCompletionListener(this)
            mMediaPlayer!!.setOnSeekCompleteListener(this)
            mMediaPlayer!!.setOnBufferingUpdateListener(this)
            mMediaPlayer!!.setOnVideoSizeChangedListener(this)
            mMediaPlayer!!.setScreenOnWhilePlaying(true)
            mState.set(PlaybackState.IDLE)
        }
        setScaleType(ScalableTextureView.ScaleType.CENTER_CROP)
    }

    fun setDataSource(path: String) {
        loadDataSource(path, 0)
    }

    /**
     * State becomes INITIALIZED only if setDataSource does not throw; preparing waits until
     * start().
     */
    fun loadDataSource(path: String, position: Int) {
        mDataSource = path
        mCurrentPosition = position
        try {
            mMediaPlayer?.setDataSource(mDataSource)
            mState.set(PlaybackState.INITIALIZED)
        } catch (e: IOException) {
            LogUtil.error(TAG, e)
        }
    }

    fun getDataSource(): String? {
        return mDataSource
    }

    fun stop() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer!!.isPlaying) {
                mMediaPlayer!!.stop()
            }
            // Prepares again so that a later start can run, without starting playback once prepared.
            prepare()
            // prepare() sets this flag to true, so clearing it afterwards makes onPrepared only
            // mark PREPARED instead of starting.
            mStartOnPrepared = false
            mController?.update(mState.get())
        }
    }

    fun start() {
        // PAUSED or PREPARED resume directly; COMPLETED rewinds first; every other state starts a
        // fresh async prepare, and playback then begins in onPrepared.
        if (mMediaPlayer != null && !mMediaPlayer!!.isPlaying) {
            if (isPaused) {
                mMediaPlayer?.start()
                mState.set(PlaybackState.STARTED)
            } else if (PlaybackState.PREPARED == mState.get()) {
                mMediaPlayer?.start()
                mState.set(PlaybackState.STARTED)
            } else if (PlaybackState.COMPLETED == mState.get()) {
                val position = mMediaPlayer?.currentPosition
                if (position != null && position > 0) {
                    mSeekToStart = true
                    mMediaPlayer?.seekTo(0)
                }
                mMediaPlayer?.start()
                mState.set(PlaybackState.STARTED)
            } else {
                prepare()
            }
        }
        mController?.update(mState.get())
    }

    fun pause() {
        // Only STARTED can pause; in other states nothing changes, but the controller is still
        // notified.
        if (mMediaPlayer != null && PlaybackState.STARTED == mState.get()) {
            mMediaPlayer?.pause()
            mState.set(PlaybackState.PAUSED)
        }
        mController?.update(mState.get())
    }

    fun reset() {
        mMediaPlayer?.let {
            it.reset()
            mState.set(PlaybackState.INITIALIZED)
        }
        mController?.update(mState.get())
        // Zero makes the duration getter query the player again.
        mDuration = 0
    }

    /**
     * Order: release the player, mark END, free the Surface, then notify and reset the controller.
     * Dropping the player afterwards makes state read IDLE. Clearing the listeners means later
     * callbacks reach no listener.
     */
    fun release() {
        mMediaPlayer?.release()
        mState.set(PlaybackState.END)
        releaseSurface()
        mController?.update(mState.get())
        mController?.reset()
        mMediaPlayer = null
        mDuration = 0
        mErrorListener = null
        mCompletionListener = null
    }

    /**
     * Even when paused, the completed seek resumes playback through onSeekComplete.
     */
    fun seekTo(position: Int) {
        if (mMediaPlayer != null) {
            mSeekToStart = true
            mMediaPlayer?.seekTo(position)
        }
    }

    fun setOnErrorListener(listener: OnErrorListener) {
        mErrorListener = listener
    }

    fun setOnCompletionListener(listener: OnCompletionListener) {
        mCompletionListener = listener
    }

    fun mute() {
        mMediaPlayer?.setVolume(0f, 0f)
    }

    fun unmute() {
        mMediaPlayer?.setVolume(1f, 1f)
    }

    fun setController(controller: IController?) {
        // The old controller is reset before it is replaced; passing null detaches it.
        mController?.reset()
        mController = null
        mController = controller
    }

    override fun onVideoSizeChanged(mp: MediaPlayerInterface, width: Int, height: Int) {
        val h = height.toFloat()
        val w = width.toFloat()
        // Videos more than 1.5 times as tall as wide fill the view. Example: 1080x1920 gives 1920
        // > 1620, so CENTER_CROP; 1920x1080 gives CENTER. Zero sizes skip setVideoSize.
        if (h > w * 1.5f) {
            setScaleType(ScalableTextureView.ScaleType.CENTER_CROP)
        } else {
            setScaleType(ScalableTextureView.ScaleType.CENTER)
        }
        if (width != 0 && height != 0) {
            setVideoSize(w, h)
        }
    }

    override fun onPrepared(mp: MediaPlayerInterface) {
        if (!mStartOnPrepared) {
            mState.set(PlaybackState.PREPARED)
            mController?.update(mState.get())
            return
        }
        // With a saved position, playback starts in onSeekComplete rather than here.
        if (mCurrentPosition > 0) {
            seekTo(mCurrentPosition)
        } else {
            mp.start()
            mState.set(PlaybackState.STARTED)
            mController?.update(mState.get())
        }
    }

    override fun onCompletion(mp: MediaPlayerInterface) {
        mState.set(PlaybackState.COMPLETED)
        // The controller gets reset() rather than update(), so it is never sent COMPLETED.
        mController?.reset()
        if (mCompletionListener != null) {
            mCompletionListener!!.onCompletion(mDataSource)
        }
    }

    override fun onInfo(mp: MediaPlayerInterface, what: Int, extra: Int): Boolean {
        // 701 / 702: buffering started / ended
        when (what) {
            701 -> mController?.showLoading(true)
            702 -> mController?.showLoading(false)
        }
        return false
    }

    /**
     * Stops the player, reports ERROR and passes the data source path and code on. The listener's
     * Boolean result is ignored, and this method returns true.
     */
    override fun onError(mp: MediaPlayerInterface, what: Int, extra: Int): Boolean {
        mp.stop()
        mState.set(PlaybackState.ERROR)
        mController?.update(mState.get())
        if (mErrorListener != null) {
            mErrorListener!!.onError(mDataSource, what)
        }
        return true
    }

    override fun onBufferingUpdate(mp: MediaPlayerInterface, percent: Int) {
        var per = percent
        // Clamps to 0..100, and anything above 95 becomes 100. Example: 97 gives 100, -5 gives 0
        // and 50 stays 50.
        if (per > 95) {
            per = 100
        }
        if (per < 0) {
            per = 0
        }
        mController?.setSecondaryProgress(per)
    }

    override fun onSeekComplete(mp: MediaPlayerInterface) {
        // Every seek issued by this class sets the flag, so any finished seek resumes playback and
        // reports STARTED.
        if (mSeekToStart) {
            mp.start()
            // refreshes the cached duration
            duration
            mState.set(PlaybackState.STARTED)
            mController?.update(mState.get())
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // The transform is recomputed for the new size before the player gets a Surface wrapping
        // this texture.
        updateTransform()
        setSurface(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        updateTransform()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        setSurface(null)
        surface.release()
        // Returning false follows the TextureView contract, under which the listener releases the
        // texture itself, as done just above.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    private fun prepare() {
        // Captured once so that the later error callback receives the same player.
        val player = mMediaPlayer
        if (player != null) {
            try {
                mStartOnPrepared = true
                // The flag and PREPARING are set before prepareAsync so that onPrepared sees them.
                // An IllegalStateException is routed through onError, which leaves the state as
                // ERROR and informs the listeners.
                mState.set(PlaybackState.PREPARING)
                player.prepareAsync()
            } catch (e: IllegalStateException) {
                onError(player, -1001, -1001)
                LogUtil.error(TAG, e)
            }

        }
    }

    /**
     * Any previous Surface is released before the new texture is wrapped; nothing happens when
     * either the player or the texture is missing.
     */
    private fun setSurface(surface: SurfaceTexture?) {
        if (mMediaPlayer != null && surface != null) {
            releaseSurface()
            mSurface = Surface(surface)
            mMediaPlayer!!.setSurface(mSurface)
        }
    }

    private fun releaseSurface() {
        if (mSurface != null) {
            mSurface!!.release()
            mSurface = null
        }
    }

    enum class PlaybackState {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, END, ERROR
    }

    /**
     * The path is the current data source; what is the player's error code, or -1001 when
     * prepareAsync throws.
     */
    interface OnErrorListener {

        fun onError(path: String?, what: Int): Boolean
    }

    interface OnCompletionListener {

        fun onCompletion(path: String?)
    }

    companion object {

        private const val TAG = "VideoPlayer"
    }
}
