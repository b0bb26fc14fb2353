/*
 * Runs the count-down before recording. A button cycles the length through 0, 3 and 5 seconds,
 * stores it through SpUtils under a per-page key, and copies it into the shared CountDownData.
 * startCountDown then runs a timer that swaps a digit icon and replays a fade on each tick. Start,
 * finish and cancel are reported through a CountDownListener, which must be set before a
 * count-down begins. Pausing stops a running count-down and reports a cancel; destroying the
 * segment only stops the timer.
 */
package com.weibo.xvideo.camera.module.common.segment

import android.os.CountDownTimer
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.SpUtils
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.common.protocol.bridge.CountDownBridge

class CountDownSegment(
    private val pageKey: String,
    activity: BaseActivity,
    data: CountDownData
) : BaseSegment<CountDownData>(activity, data), CountDownBridge {

    private val countDownView: ImageView = activity.findViewById(R.id.count_down)
    private val animationView: ImageView = activity.findViewById(R.id.count_down_animation)
    private val countDownIcons = intArrayOf(
        R.drawable.count_down_1,
        R.drawable.count_down_2,
        R.drawable.count_down_3,
        R.drawable.count_down_4,
        R.drawable.count_down_5
    )

    /**
     * Restored from the per-page key, and defaults to 3 seconds when nothing is stored.
     */
    private var countTime = SpUtils.getInt("${pageKey}_count_down", 3)
    /**
     * Seconds still to show; it drops by one on each tick and serves as the index into
     * countDownIcons.
     */
    private var remainTime = 0
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set when a count-down begins and reset by onFinish or onPause, so repeated start calls are
     * ignored in between.
     */
    private var animating = false
    private val fadeAnimation: Animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in_then_out)
    /**
     * Called by startCountDown for a nonzero length and by onPause during a count-down, so it must
     * be set first or access throws UninitializedPropertyAccessException.
     */
    private lateinit var countDownListener: CountDownListener

    init {
        // Runs after the property initializers above, so the views and the restored countTime are
        // ready.
        initViews()
    }

    fun show() {
        countDownView.visibility = View.VISIBLE
    }

    fun hide() {
        countDownView.visibility = View.GONE
    }

    private fun initViews() {
        // Cycles the count-down setting: off -> 3s -> 5s -> off
        countDownView.setOnClickListener {
            when (countTime) {
                0 -> {
                    countTime = 3
                    countDownView.isSelected = true
                    countDownView.setImageResource(
                        R.drawable.shoot_set_button_countdown_3s
                    )
                }
                3 -> {
                    countTime = 5
                    countDownView.isSelected = true
                    countDownView.setImageResource(
                        R.drawable.shoot_set_button_countdown_5s
                    )
                }
                5 -> {
                    countTime = 0
                    countDownView.isSelected = false
                    countDownView.setImageResource(
                        R.drawable.shoot_set_button_countdown_off
                    )
                }
            }
            // Each click updates the shared data and stores the value, so a segment created later
            // with the same page key starts from it.
            data.countDownTime = countTime
            SpUtils.putInt("${pageKey}_count_down", countTime)
        }
        // Applies the restored value to the button once, before any click.
        updateCountDownView()
    }

    private fun updateCountDownView() {
        when (countTime) {
            0 -> {
                countDownView.isSelected = false
                countDownView.setImageResource(
                    R.drawable.shoot_set_button_countdown_off
                )
            }
            3 -> {
                countDownView.isSelected = true
                countDownView.setImageResource(
                    R.drawable.shoot_set_button_countdown_3s
                )
            }
            5 -> {
                countDownView.isSelected = true
                countDownView.setImageResource(
                    R.drawable.shoot_set_button_countdown_5s
                )
            }
        }
        // Keeps getCountDownTime in step with the restored value before the first click.
        data.countDownTime = countTime
    }

    fun setCountDownListener(listener: CountDownListener) {
        this.countDownListener = listener
    }

    override fun startCountDown() {
        if (animating) return
        animating = true
        animationView.visibility = View.VISIBLE
        // With a countTime of 0, no timer is scheduled and no listener call is made.
        remainTime = countTime
        if (countTime > 0) {
            countDownTimer?.cancel()
            // For 3 seconds, the timer runs 3000 ms with a 990 ms interval. Ticks at about 0, 990
            // and 1980 ms take remainTime to 2, 1 and 0, showing icons at those indexes before
            // onFinish.
            countDownTimer = object : CountDownTimer((remainTime * 1000).toLong(), 990) {
                override fun onTick(millisUntilFinished: Long) {
                    remainTime--
                    if (remainTime >= 0) {
                        animationView.setImageResource(countDownIcons[remainTime])
                    }
                    animationView.startAnimation(fadeAnimation)
                }

                override fun onFinish() {
                    animating = false
                    // Clears the last digit before the listener runs.
                    animationView.setImageResource(0)
                    // The finish is reported before tracking, which records the chosen length as
                    // count; page keys other than the two listed send empty ids.
                    countDownListener.onTimeOver()
                    // Event ids depend on the page the count-down runs on
                    ActionTracker.onEvent(
                        when (pageKey) {
                            "key_camera_page" -> "1018"
                            "key_dance_page" -> "1020"
                            else -> ""
                        },
                        when (pageKey) {
                            "key_camera_page" -> "206"
                            "key_dance_page" -> "225"
                            else -> ""
                        },
                        mapOf("count" to countTime.toString())
                    )
                }
            }
            countDownTimer?.start()
            // onStart fires only for nonzero lengths, after the timer has been started.
            countDownListener.onStart()
        }
    }

    /**
     * Reads the shared data, not countTime; initViews and the click handler keep the two equal.
     */
    override fun getCountDownTime() = data.countDownTime

    /**
     * A pause during a count-down cancels it and calls onCancel instead of onTimeOver.
     */
    override fun onPause() {
        super.onPause()
        if (animating) {
            animating = false
            countDownTimer?.cancel()
            animationView.setImageResource(0)
            countDownListener.onCancel()
        }
    }

    /**
     * Cancels the timer before the base teardown so that no tick or finish callback runs
     * afterwards.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        super.onDestroy()
    }

    /**
     * onStart runs when a timer begins, onTimeOver when it finishes, and onCancel when a pause
     * stops it.
     */
    class CountDownListener(
        val onStart: () -> Unit,
        val onTimeOver: () -> Unit,
        val onCancel: () -> Unit
    )

    companion object
}
