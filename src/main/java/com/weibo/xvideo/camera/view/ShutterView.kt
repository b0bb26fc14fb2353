/*
 * A camera shutter button with two recording modes: hold to record and tap to toggle. In hold
 * mode, a press posts a runnable that fires after 300 ms, marks the view recording, starts a grow
 * animation and calls onStart. When that animation finishes, a pulsing ring takes over until
 * release. Release or cancel starts a shrink animation that returns the view to its laid-out spot
 * and only then sets the state to idle. In tap mode, each tap flips the state, swaps drawable and
 * padding, and runs a breathing gradient ring. All sizes come from onLayout, so drawing and
 * animation values are only meaningful after the first layout.
 */
package com.weibo.xvideo.camera.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Shader
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation

import com.weibo.xvideo.base.extend.click
import com.weibo.xvideo.camera.R

/**
 * Draws either the image or a gradient circle, depending on mode, state and lpDrawSuper.
 */
class ShutterView : AppCompatImageView {


    companion object {
        /**
         * state starts at 0, which is STATE_IDLE.
         */
        private const val STATE_IS_RECORDING = 1
        private const val STATE_IDLE = 0
    }


    /**
     * Chooses which touch path and drawing path run; setEnableLongPress is the only setter.
     */
    private var enableLongPress = true//是否是长按拍摄


    /**
     * Set in onLayout to half the laid-out width and height, in the view's own coordinates.
     */
    private val circleCenter = PointF()
    private val colors = intArrayOf(Color.parseColor("#ff461cfd"),
            Color.parseColor("#ffff3edd"))

    //长按拍摄
    private var lpCurrentStrokeWidth: Float = 0f
    /**
     * Holds 200 until the first changed layout replaces it with half the smaller side, e.g.
     * 160x120 gives 60.
     */
    private var lpMaxSize = 200
    private val lpMinStrokeWidth = 10
    private val lpMaxStrokeWidth = 20
    /**
     * While true, onDraw shows the image; the start animator clears it after value 0.2 and the
     * stop animator sets it again after value 1.
     */
    private var lpDrawSuper = false
    private var longPressRunnable: Runnable? = null

    //非长按拍摄，点击一次拍摄，再点击一次停止拍摄
    private var shutterClickListener: ShutterClickListener? = null

    //长按开始录制的动画ValueAnimator
    private var lpStartAnimator = ValueAnimator.ofFloat(0f, 1.7f)
    //松手停止录制的动画ValueAnimator
    private var lpStopAnimator = ValueAnimator.ofFloat(0f, 2f)
    //闪烁的动画Animation
    private var lpRecordingAnimation: Animation? = null
    //按下300ms后执行长按事件而非单击事件
    private val longPressTime = 300

    private var cPaint: Paint = Paint()
    private var shader: LinearGradient? = null
    /**
     * Captured only at the first non-empty layout, so later size changes do not move the tap-mode
     * ring or padding.
     */
    private var initHeight: Int = 0
    private var initWidth: Int = 0

    private var state: Int = 0

    private var cRadius: Float = 0f
    /**
     * Scales half of initWidth: with initWidth 200 the ring radius goes 100, 90, 100 each second.
     */
    private var cRecordingAnimator: ValueAnimator = ValueAnimator.ofFloat(1f, 0.9f, 1f)
    private val cPaintStrokeWidth = 6f

    private var lpPPaint: Paint? = null
    private var lpRadius: Float = 0f
    private val lpInitPosition = PointF()
    private val lpTouchDownPoint = PointF()

    constructor(context: Context) : super(context) {
        initClick()
        initLongPress()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initClick()
        initLongPress()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initClick()
        initLongPress()
    }

    private fun initClick() {
        cPaint = Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
        }
        cRecordingAnimator.apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animator ->
                cRadius = (animator.animatedValue as Float) * initWidth / 2
                invalidate()
            }

        }
    }


    private fun initLongPress() {
        lpDrawSuper = true
        lpPPaint = Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
        }
        // Runs only if no up or cancel removed it within longPressTime, which is what separates a
        // hold from a tap.
        longPressRunnable = Runnable {
            lpStartAnimator.start()
            state = STATE_IS_RECORDING
            if (shutterClickListener != null) {
                shutterClickListener?.onStart()
            }


        }

        lpStartAnimator.apply {
            duration = 500
            addUpdateListener {
                val value = it.animatedValue as Float
                // onDraw still draws the image here because lpDrawSuper is not cleared yet.
                // lpMaxSize / 2 is integer division, e.g. 60 at value 0.1 gives radius 15 and
                // stroke 30, a stroke as wide as the diameter.
                if (value < 0.2) {
                    lpRadius = lpMaxSize / 2 * value * 5f
                    lpPPaint?.strokeWidth = lpRadius * 2
                } else {
                    // With lpMaxSize 60 the stroke goes from 85 at value 0.2 to 10 at 1.7. Radius
                    // minus half the stroke keeps the outer edge at lpMaxSize while the hole
                    // grows.
                    lpCurrentStrokeWidth = (((lpMaxSize - lpMinStrokeWidth) * (1.7f - value))
                            .toInt() +
                            lpMinStrokeWidth).toFloat()
                    lpRadius = lpMaxSize - lpCurrentStrokeWidth / 2
                    lpPPaint?.strokeWidth = lpCurrentStrokeWidth
                    //放大比例最高3倍
                    lpDrawSuper = false
                    // Scale runs from 1.12 at value 0.2 to 2.02 at 1.7, so the 3.0 cap is not
                    // reached within this range.
                    val v = 1 + value * 0.6f
                    scaleX = Math.min(v, 3.0f)
                    scaleY = Math.min(v, 3.0f)
                }
                invalidate()
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {

                }

                // ValueAnimator.cancel also calls onAnimationEnd, so this runs on cancel too
                // whenever state is still recording.
                override fun onAnimationEnd(animator: Animator) {
                    //仍在录制状态时才开始后面的动画
                    if (state == STATE_IS_RECORDING)
                        startAnimation(lpRecordingAnimation)

                }

                override fun onAnimationStart(animator: Animator) {

                }

                override fun onAnimationCancel(animator: Animator) {

                }
            })
        }
        // Only drives fields and invalidates, leaving the Transformation untouched. Reverse and
        // infinite repeat make the stroke pulse between 10 and 20 every 700 ms.
        lpRecordingAnimation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // At interpolatedTime 0.5 the stroke is 15 and the radius is lpMaxSize minus 7.5.
                lpCurrentStrokeWidth = lpMinStrokeWidth.toFloat() +
                        (lpMaxStrokeWidth - lpMinStrokeWidth).toFloat() * interpolatedTime
                lpRadius = lpMaxSize - lpCurrentStrokeWidth / 2
                lpPPaint?.strokeWidth = lpCurrentStrokeWidth
                invalidate()
            }
        }
        lpRecordingAnimation?.duration = 700
        lpRecordingAnimation?.repeatMode = Animation.REVERSE
        lpRecordingAnimation?.repeatCount = Animation.INFINITE
        lpRecordingAnimation?.interpolator = AccelerateDecelerateInterpolator()

        lpStopAnimator.apply {
            duration = 500
            addUpdateListener {
                val value = it.animatedValue as Float
                if (value <= 1) {
                    // Accumulates per frame toward lpMaxSize and equals it at value 1. With stroke
                    // 15, max 60 and value 0.5 it becomes 37.5.
                    lpCurrentStrokeWidth += (lpMaxSize - lpCurrentStrokeWidth) * value
                    lpRadius = lpMaxSize - lpCurrentStrokeWidth / 2
                    lpPPaint?.strokeWidth = lpCurrentStrokeWidth
                    scaleX = (scaleX - 2 * value).coerceAtLeast(1f)
                    scaleY = (scaleY - 2 * value).coerceAtLeast(1f)
                    // Moves a share of the remaining distance each frame. Frames may skip value 1
                    // exactly, so the next branch snaps to the home position.
                    x += (lpInitPosition.x - x) * value
                    y += (lpInitPosition.y - y) * value
                } else {
                    if (x != lpInitPosition.x || y != lpInitPosition.y) {
                        x = lpInitPosition.x
                        y = lpInitPosition.y
                    }
                    // At value 1 this gives 2 times lpMaxSize / 2 (60 for 60 or 61), falling to 0
                    // at 2. onDraw shows the image again once lpDrawSuper is set.
                    lpRadius = lpMaxSize / 2 * (2f - value) * 2f
                    lpPPaint?.strokeWidth = lpRadius * 2
                    lpDrawSuper = true
                }
                invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    // Also reached after a cancel, since cancel ends the animator. Until then
                    // state stays recording.
                    state = STATE_IDLE
                }

                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {

                }
            })
        }
    }

    /**
     * 取消当前录制动画。
     */
    fun setRecordingIdle() {
        // Hold mode runs the same shrink as a release but does not call onStop. Tap mode resets
        // the state and lets setEnableLongPress(false) restore padding and drawable.
        if (enableLongPress) {
            lpStartAnimator.cancel()
            lpRecordingAnimation?.cancel()
            lpStopAnimator.start()
            this.isPressed = false
        } else {
            state = STATE_IDLE
            cRecordingAnimator.cancel()
            setEnableLongPress(enableLongPress)
        }

    }

    /**
     * The tap mode's recording look, which a tap shows before the listener is told; the listener
     * calls it when it refuses to stop, as [setRecordingIdle] when it refuses to start.
     */
    fun setRecording() {
        state = STATE_IS_RECORDING
        // Pads 5% of initWidth per side, e.g. 200 gives 10 px, so the image sits inside the ring.
        // It is 0 before layout.
        val offset = (initWidth * 0.1 / 2).toInt()
        setPadding(offset, offset, offset, offset)
        setImageResource(R.drawable.shoot_button_shoot_pausel)
        cRecordingAnimator.start()
    }

    fun setShutterClickListener(listener: ShutterClickListener) {
        this.shutterClickListener = listener
        // Acts only in tap mode. In hold mode, onTouchEvent bypasses the default handling.
        click(this, 100) {
            //是点击一下拍摄的事件
            if (!enableLongPress) {
                // The recording look is applied before onStart, so the listener can undo it
                // through setRecordingIdle.
                if (state == STATE_IDLE) {
                    setRecording()
                    this.shutterClickListener!!.onStart()
                } else {
                    // Undoes setRecording in reverse and reports onStop.
                    state = STATE_IDLE
                    setPadding(0, 0, 0, 0)
                    this.shutterClickListener!!.onStop()
                    setImageResource(R.drawable.shoot_button_shoot)
                    cRecordingAnimator.cancel()
                }
            }
        }
    }


    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // The gradient is rebuilt every frame, running top to bottom along the centre line.
        if (enableLongPress) {
            if (lpDrawSuper)
                super.onDraw(canvas)
            else {
                if (state == STATE_IS_RECORDING) {
                    shader = LinearGradient((width / 2).toFloat(), 0f, (width / 2).toFloat(), height.toFloat(), colors, null, Shader.TileMode.CLAMP)
                    lpPPaint?.shader = shader
                    canvas.drawCircle(circleCenter.x, circleCenter.y, lpRadius, lpPPaint!!)
                }
            }

        } else {
            super.onDraw(canvas)
            if (state == STATE_IS_RECORDING) {
                shader = LinearGradient((width / 2).toFloat(), 0f, (width / 2).toFloat(), height.toFloat(), colors, null, Shader.TileMode.CLAMP)
                cPaint.shader = shader
                cPaint.strokeWidth = cPaintStrokeWidth
                // Subtracting half the 6 px stroke puts the ring's outer edge at cRadius, e.g. 100
                // draws at 97.
                canvas.drawCircle(circleCenter.x, circleCenter.y, cRadius - cPaintStrokeWidth / 2, cPaint)
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            if (initWidth == 0 || initHeight == 0) {
                initWidth = right - left
                initHeight = bottom - top
            }
            circleCenter.x = ((right - left) / 2).toFloat()
            circleCenter.y = ((bottom - top) / 2).toFloat()
        }
        // Called on every layout but acts only when the bounds changed.
        lpOnLayout(changed)
    }

    private fun lpOnLayout(changed: Boolean) {
        if (changed) {
            lpMaxSize = Math.min(circleCenter.x, circleCenter.y).toInt()
            // A stroke equal to lpMaxSize at radius lpMaxSize / 2 draws a solid disc of radius
            // lpMaxSize.
            lpCurrentStrokeWidth = lpMaxSize.toFloat()
            lpRadius = lpCurrentStrokeWidth / 2
            lpPPaint?.strokeWidth = lpCurrentStrokeWidth
            // The home position the stop animator returns to after dragging.
            lpInitPosition.set(x, y)
        }

    }


    /**
     * 设置长按显示
     */
    fun setEnableLongPress(enable: Boolean) {
        this.enableLongPress = enable
        if (this.enableLongPress) {
            setPadding(0, 0, 0, 0)
            setImageResource(R.drawable.shoot_button_long_press)
        } else {
            state = STATE_IDLE
            setPadding(0, 0, 0, 0)
            setImageResource(R.drawable.shoot_button_shoot)
        }

    }



    /**
     * 长按拍摄
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Tap mode keeps the platform's touch and click handling. Hold mode consumes every event
        // itself.
        return if (!enableLongPress) {
            super.onTouchEvent(event)
        } else {
            lpOnTouchEvent(event)
        }


    }


    private fun lpOnTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                //延迟执行，以区分长按和单击
                postDelayed(longPressRunnable, longPressTime.toLong())
                // Raw screen coordinates stay stable while the view itself is dragged, unlike
                // view-local ones.
                lpTouchDownPoint.set(event.rawX, event.rawY)
                this.isPressed = true
            }

            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPressRunnable)
                val recording = state == STATE_IS_RECORDING && !lpStopAnimator.isRunning
                if(recording){
                    // clearAnimation detaches the pulse. Cancelling lpStartAnimator can restart it
                    // through its end listener while state is still recording, so
                    // lpRecordingAnimation is cancelled after that.
                    clearAnimation()
                    lpStartAnimator.cancel()
                    lpRecordingAnimation?.cancel()
                    lpStopAnimator.start()
                }
                this.isPressed = false
                // The flag is taken before lpStopAnimator.start(), which leaves state RECORDING until
                // the animation ends, so onStop is delivered once per recording.
                if (this.shutterClickListener != null && recording) {
                    this.shutterClickListener?.onStop()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Shifts the view by the delta since the last event, e.g. rawX 300 to 312 adds 12
                // to x.
                if (state != STATE_IDLE) {
                    val offsetX = (event.rawX - lpTouchDownPoint.x).toInt()
                    val offsetY = (event.rawY - lpTouchDownPoint.y).toInt()
                    x += offsetX
                    y += offsetY
                    lpTouchDownPoint.set(event.rawX, event.rawY)
                    invalidate()
                }
            }
            // Same teardown as a release.
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPressRunnable)
                if (state == STATE_IS_RECORDING) {
                    clearAnimation()
                    lpStartAnimator.cancel()
                    lpRecordingAnimation?.cancel()
                    lpStopAnimator.start()
                }

                this.isPressed = false
                // State is still recording here because the stop animator resets it only when it
                // ends.
                if (this.shutterClickListener != null && state == STATE_IS_RECORDING) {
                    this.shutterClickListener?.onStop()
                }
            }


        }

        // Returning true keeps the whole gesture coming to this view after the down.
        return true
    }


    /**
     * onStart comes from the hold runnable or a tap. onStop comes from release, cancel or a second
     * tap.
     */
    interface ShutterClickListener {
        fun onStart()
        fun onStop()
    }
}
