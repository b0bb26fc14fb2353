/*
 * Runs the shooting countdown shared by several capture pages. A toggle view cycles the length
 * through off, 3 and 5 seconds, saves it per page key and copies it into CommonCountDownData.
 * startCountDown drives a CountDownTimer that swaps numbered images and fades them on the
 * animation view. When the timer ends it reports through CountDownTimeListener and sends a
 * tracking event. The running flag guards both start and cancel, so repeated calls do nothing;
 * cancel and onPause notify the listener, but onDestroy only stops the timer.
 * setCountDownTimeListener must be called before a countdown starts or cancels, since the listener
 * is lateinit.
 */
package com.weibo.xvideo.camera.module.common.segment

import android.os.CountDownTimer
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.common.protocol.bridge.CountDownBridge

/**
 * 短视频，舞蹈视频，狂欢相框通用的拍摄倒计时控件
 */
class CommonCountDownSegment(private val KEY_PAGE: String, activity: BaseActivity, data: CommonCountDownData) : BaseSegment<CommonCountDownData>(activity, data), CountDownBridge {

    /**
     * Indexed by the seconds left after a tick: index 0 shows count_down_1 and index 4 shows
     * count_down_5.
     */
    private val countDownImages = intArrayOf(
        R.drawable.count_down_1,
        R.drawable.count_down_2,
        R.drawable.count_down_3,
        R.drawable.count_down_4,
        R.drawable.count_down_5
    )

    private val countDownView = activity.findViewById<ImageView>(R.id.count_down)
    private val animationView = activity.findViewById<ImageView>(R.id.count_down_animation)
    private lateinit var countDownTimeListener: CountDownTimeListener
    /**
     * Read from preferences under the page key plus the suffix, so each page keeps its own
     * setting; the default is 3 seconds.
     */
    private var countDownSeconds = PreferenceUtil.getInt(KEY_PAGE + KEY_COUNT_DOWN, 3)
    private val fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in_then_out)
    private var timer: CountDownTimer? = null
    private var running: Boolean = false
    /**
     * Starts at countDownSeconds and drops by one on each tick to pick the image to show.
     */
    private var remainingSeconds = 0

    init {
        setupClickListener()
    }

    fun showCountDown() {
        countDownView.visibility = View.VISIBLE
    }

    fun hideCountDown() {
        countDownView.visibility = View.GONE
    }

    private fun setupClickListener() {
        // Cycles the countdown setting: off -> 3s -> 5s -> off
        countDownView.setOnClickListener {
            // A value other than 0, 3 or 5 matches no branch and stays as it is, but is still
            // written back below.
            when (countDownSeconds) {
                0 -> {
                    countDownSeconds = 3
                    countDownView.isSelected = true
                    countDownView.setImageResource(R.drawable.shoot_set_button_countdown_3s)
                }
                3 -> {
                    countDownSeconds = 5
                    countDownView.isSelected = true
                    countDownView.setImageResource(R.drawable.shoot_set_button_countdown_5s)
                }
                5 -> {
                    countDownSeconds = 0
                    countDownView.isSelected = false
                    countDownView.setImageResource(R.drawable.shoot_set_button_countdown_off)
                }
            }
            mData.countDownTime = countDownSeconds
            PreferenceUtil.putInt(KEY_PAGE + KEY_COUNT_DOWN, countDownSeconds)
        }
        // Applies the loaded value to the view once at construction, before any click.
        refreshUi()
    }

    private fun refreshUi() {
        when (countDownSeconds) {
            0 -> {
                countDownView.isSelected = false
                countDownView.setImageResource(R.drawable.shoot_set_button_countdown_off)
            }
            3 -> {
                countDownView.isSelected = true
                countDownView.setImageResource(R.drawable.shoot_set_button_countdown_3s)
            }
            5 -> {
                countDownView.isSelected = true
                countDownView.setImageResource(R.drawable.shoot_set_button_countdown_5s)
            }
        }
        // Keeps the shared data in step with the saved value, so getCountDownTime reports it
        // before any click.
        mData.countDownTime = countDownSeconds
    }

    fun setCountDownTimeListener(listener: CountDownTimeListener) {
        countDownTimeListener = listener
    }

    override fun getCountDownTime(): Int {
        return mData.countDownTime
    }

    override fun startCountDown() {
        // A second start while one is running is ignored.
        if (running) return
        running = true
        animationView.visibility = View.VISIBLE
        remainingSeconds = countDownSeconds
        // With a zero length no timer is created and the listener's onStart is not called.
        if (countDownSeconds > 0) {
            timer?.cancel()
            // The tick interval of 950 ms is a little under a second. Example with 3 seconds:
            // ticks step remainingSeconds to 2, 1 and 0, showing count_down_3, count_down_2 and
            // count_down_1. An extra tick may bring it to -1; the check below skips the image then
            // but still replays the fade.
            timer = object : CountDownTimer(remainingSeconds * 1000L, 950) {
                override fun onFinish() {
                    running = false
                    // Clears the image left by the last tick.
                    animationView.setImageResource(0)
                    countDownTimeListener.onTimeOver()
                    // The tracking id and code come from the page key; an unknown key sends empty
                    // strings.
                    val trackId = when (KEY_PAGE) {
                        "key_camera_page" -> "1018"
                        "key_dance_page" -> "1020"
                        "key_framed_page" -> "1034"
                        else -> ""
                    }
                    val trackCode = when (KEY_PAGE) {
                        "key_camera_page" -> "206"
                        "key_dance_page" -> "225"
                        "key_framed_page" -> "260"
                        else -> ""
                    }
                    ActionTracker.trackEvent(trackId, trackCode, mapOf("count" to countDownSeconds.toString()))
                }

                override fun onTick(millisUntilFinished: Long) {
                    remainingSeconds--
                    if (remainingSeconds >= 0) {
                        animationView.setImageResource(countDownImages[remainingSeconds])
                    }
                    animationView.startAnimation(fadeAnimation)
                }
            }.apply { start() }
            // Called after start(), so onStart runs once the timer is already going.
            countDownTimeListener.onStart()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops a countdown in progress when the page pauses and tells the listener it was
        // cancelled.
        cancel()
    }

    override fun cancel() {
        // Only a running countdown is cancelled, so calling this twice notifies the listener once.
        if (running) {
            running = false
            timer?.cancel()
            animationView.setImageResource(0)
            countDownTimeListener.onCancel()
        }
    }

    fun isRunning() = running

    override fun onDestroy() {
        // Stops the timer without calling the listener, unlike cancel.
        timer?.cancel()
        super.onDestroy()
    }

    companion object {
        private const val KEY_COUNT_DOWN = "_count_down"
    }

    /**
     * onStart fires when a timer begins, onTimeOver when it finishes, and onCancel when cancel
     * stops a running countdown.
     */
    class CountDownTimeListener(val onStart: () -> Unit, val onTimeOver: () -> Unit, val onCancel: () -> Unit)
}
