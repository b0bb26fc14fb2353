/*
 * Shows one piece of text as a sticker that the user can drag, rotate and scale, with a bordered
 * box and corner handles. setText wraps the text into lines and builds a ten-float model of the
 * unscaled box: four corners and then the center. onDraw maps that model through the shared matrix
 * into points, and the hit tests and touch handling read those points, so a touch acts on the
 * positions from the last draw. dispatchTouchEvent sets gesture flags on ACTION_DOWN, changes the
 * matrix on ACTION_MOVE, and clears the flags and notifies listeners on ACTION_UP or
 * ACTION_CANCEL. setText must run before the first draw or touch, because textLines and
 * originPoints are lateinit.
 */
package com.weibo.xvideo.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.weibo.cd.base.util.DensityUtils
import com.weibo.xvideo.camera.R

class TextStickerView : View {

    constructor(context: Context) : super(context) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        initPaints()
    }

    companion object {
        /**
         * Upper bound for maxScale; setText lowers maxScale further so the scaled box fits the
         * screen.
         */
        private val MAX_SCALE = 5.0f
        private val MIN_SCALE = 0.2f
    }

    /**
     * Turns on anti-aliasing and bitmap filtering for every onDraw canvas and clears no flags.
     */
    private val drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val defaultTextSize = DensityUtils.dpToPx(17f)
    /**
     * Used only to derive minScale: the smallest scale is the one at which the box matches its own
     * size at this text size.
     */
    private val measureTextSize = DensityUtils.dpToPx(12f)
    /**
     * Toggled on each press inside the flip handle area.
     */
    private var flipped = false
    private var showController = true
    /**
     * Total scale that touch scaling has applied through the matrix, kept within
     * minScale..maxScale.
     */
    private var scale = 1f
    private var maxScale = MAX_SCALE
    private var minScale = MIN_SCALE
    private lateinit var textLines: ArrayList<String>
    private lateinit var text: String
    private lateinit var hintText: String
    private var textColor = Color.WHITE
    private var textMaxWidth: Int = 0
    /**
     * The mapped points rotated back around the center, so text is laid out in an axis-aligned
     * frame and then drawn on a rotated canvas.
     */
    private lateinit var unrotatedTextPoints: FloatArray
    /**
     * Unscaled box as x,y pairs in this order: top-left, top-right, bottom-right, bottom-left,
     * center.
     */
    private lateinit var originPoints: FloatArray
    /**
     * originPoints mapped through matrix, refreshed on each onDraw; every hit test and pivot reads
     * from here.
     */
    private lateinit var points: FloatArray
    private lateinit var scratchPoints: FloatArray
    private lateinit var tempRect: RectF
    /**
     * Bounds that the sticker center must stay inside while dragging; null until onLayout or the
     * first touch.
     */
    private var viewRect: RectF? = null
    private lateinit var screenRect: RectF
    private lateinit var textRect: RectF
    /**
     * Last touch position, the base for rotation and translation deltas; updated as moves are
     * applied.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * ACTION_DOWN position, used only to decide whether movement has cancelled the pending click.
     */
    private var pressX = 0f
    private var pressY = 0f
    /**
     * Rotation modulo 90 from the previous move; comparing against it gives the direction of
     * rotation for snapping.
     */
    private var lastAngle = 0.0
    private var hintWidth = 0f

    private lateinit var controllerBitmap: Bitmap
    private lateinit var deleteBitmap: Bitmap
    private lateinit var flipBitmap: Bitmap
    private var controllerWidth = 0f
    private var controllerHeight = 0f
    private var deleteWidth = 0f
    private var deleteHeight = 0f
    private var flipWidth = 0f
    private var flipHeight = 0f

    private lateinit var matrix: Matrix
    private lateinit var unrotatedTextMatrix: Matrix
    private lateinit var paint: Paint
    private lateinit var borderPaint: Paint
    private lateinit var textPaint: TextPaint

    private var scaling = false
    private var translating = false
    private var deletePressed = false
    private var flipPressed = false
    /**
     * Set when a press lands inside the box, and cleared once the finger moves more than 10 px, so
     * ACTION_UP can tell a tap from a drag.
     */
    private var clickPending = false
    private var clickListener: OnStickerClickListener? = null
    private var deleteListener: OnStickerDeleteListener? = null
    private var changedListener: OnStickerChangedListener? = null
    private var padding = 0

    /**
     * Called from every constructor: decodes the handle bitmaps, configures the paints and works
     * out the widest line that fits on screen.
     */
    private fun initPaints() {
        paint = Paint()
        borderPaint = Paint(paint)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = DensityUtils.dpToPx(1f).toFloat()
        borderPaint.color = Color.parseColor("#FF000000")
        // 控制器bitmap
        controllerBitmap = BitmapFactory.decodeResource(resources, R.drawable.camera_paster_zoom)
        controllerWidth = controllerBitmap.width.toFloat()
        controllerHeight = controllerBitmap.height.toFloat()
        // 删除bitmap
        deleteBitmap = BitmapFactory.decodeResource(resources, R.drawable.camera_paster_close)
        deleteWidth = deleteBitmap.width.toFloat()
        deleteHeight = deleteBitmap.height.toFloat()
        // 翻转bitmap
        flipBitmap = BitmapFactory.decodeResource(resources, R.drawable.camera_paster_turn)
        flipWidth = flipBitmap.width.toFloat()
        flipHeight = flipBitmap.height.toFloat()
        // 文字paint
        textPaint = TextPaint()
        textPaint.textSize = defaultTextSize.toFloat()
        textPaint.setShadowLayer(5f, 2f, 2f, Color.BLACK)
        // 最大宽度
        padding = DensityUtils.dpToPx(20f)
        val rightPadding = DensityUtils.dpToPx(24f)
        // Screen width minus both paddings, minus the right padding, minus half of each of the
        // delete and flip bitmaps. Example: 1080 - 120 - 72 - 30 - 30 = 828 px.
        textMaxWidth = ((resources.displayMetrics.widthPixels - padding * 2 - rightPadding) -
                deleteWidth / 2 - flipWidth / 2).toInt()
        hintText = resources.getString(R.string.camera_sticker_input_hint)
        hintWidth = textPaint.measureText(hintText)

        screenRect = RectF(0f, 0f, resources.displayMetrics.widthPixels.toFloat(), resources.displayMetrics.heightPixels.toFloat())
        // 坐标数组
        points = FloatArray(10)
        scratchPoints = FloatArray(10)
        matrix = Matrix()
        tempRect = RectF()
        textRect = RectF()
    }

    /**
     * Empty text removes this view from its parent, which must be a ViewGroup, and leaves all
     * other state unchanged.
     */
    fun setText(text: String, color: Int) {
        if (TextUtils.isEmpty(text)) {
            (parent as ViewGroup).removeView(this)
            return
        }
        this.text = text
        this.textColor = color
        textPaint.textSize = defaultTextSize.toFloat()
        // 插入的文字一行能显示的最大宽度
        textLines = wrapText(textMaxWidth.toDouble(), this.text, Int.MAX_VALUE)
        // 文字原始状态的尺寸
        val width = textPaint.measureText(textLines[0]) + padding * 2
        val height = textPaint.textSize * textLines.size + padding * 2
        originPoints = floatArrayOf(0f, 0f, width, 0f, width, height, 0f, height,
                width / 2, height / 2)
        // 未旋转时的原始矩阵
        unrotatedTextMatrix = Matrix()
        unrotatedTextPoints = FloatArray(10)
        // 最大缩放比例，保证文字尺寸在最大时不会超出屏幕边界
        maxScale = resources.displayMetrics.widthPixels * 1f / width
        // maxScale = min(5, screenW/width, screenH/height). Example: min(5, 1080/420≈2.57,
        // 1920/273≈7.03) = 2.57.
        maxScale = Math.min(MAX_SCALE, Math.min(maxScale, resources.displayMetrics.heightPixels * 1f / height))
        // 最小缩放尺寸
        textPaint.textSize = measureTextSize.toFloat()
        minScale = (textPaint.measureText(textLines[0]) + padding * 2) / width
        textPaint.textSize = defaultTextSize.toFloat()
        postInvalidate()
        notifyChanged()
    }

    /**
     * Returns the unscaled box size, read from the bottom-right corner of originPoints.
     */
    fun getTextOriginalSize(): PointF? {
        return PointF(originPoints[4], originPoints[5])
    }

    fun getText(): String {
        return text
    }

    fun getTextColor(): Int {
        return textColor
    }

    private fun notifyChanged() {
        changedListener?.onChanged()
    }

    /**
     * atan2(skewY, scaleX) of the matrix gives its rotation in radians. A uniform scale multiplies
     * both entries by the same factor, so it does not change the angle.
     */
    private fun getRotate(): Double {
        val values = FloatArray(9)
        matrix.getValues(values)
        return Math.atan2(values[Matrix.MSKEW_Y].toDouble(), values[Matrix.MSCALE_X].toDouble())
    }

    /**
     * With desiredLineCount <= 1, returns one line cut to fit width. Otherwise wraps greedily one
     * character at a time, and pads to desiredLineCount with blank lines so the text sits in the
     * middle.
     */
    private fun wrapText(width: Double, text: String, desiredLineCount: Int): ArrayList<String> {
        val lines = ArrayList<String>()
        if (desiredLineCount <= 1) {
            val sb = StringBuilder()
            for (index in text.indices) {
                sb.append(text[index])
                val measureText = textPaint.measureText(sb.toString())
                // Uses >=, so a character that brings the width exactly to the limit is dropped
                // too.
                if (measureText >= width) {
                    sb.deleteCharAt(sb.length - 1)
                    break
                }
            }
            lines.add(sb.toString())
            return lines
        }
        var lineCount = 1
        var lineWidth = 0f
        var startIndex = 0
        var index = 0
        // The final character is never measured; it always ends up in the last line through the
        // substring after the loop.
        while (index < text.length - 1) {
            val subText = text.substring(index, index + 1)
            lineWidth += textPaint.measureText(subText)
            // index is not advanced, so the character that overflowed starts the next line with
            // lineWidth reset.
            if (lineWidth > width) {
                // the overflowing character starts the next line and is measured again
                lines.add(text.substring(startIndex, index))
                lineCount++
                startIndex = index
                lineWidth = 0f
                continue
            }
            index++
        }
        lines.add(text.substring(startIndex))
        if (desiredLineCount == Int.MAX_VALUE) {
            return lines
        }
        val returnList = ArrayList<String>()
        // Example: desiredLineCount 5 and 2 lines give offset 1, so the result is "", l0, l1, "",
        // "".
        val offset = (desiredLineCount - lineCount) / 2
        for (i in 0 until desiredLineCount) {
            when {
                i < offset -> returnList.add("")
                i < offset + lines.size -> returnList.add(lines[i - offset])
                else -> returnList.add("")
            }
        }
        return returnList
    }

    /**
     * Returns the live matrix itself, so changes a caller makes move the sticker on the next draw.
     */
    fun getStickerMatrix(): Matrix {
        return matrix
    }

    /**
     * Copies the values into the sticker's own matrix and notifies listeners; it does not
     * invalidate.
     */
    fun setStickerMatrix(matrix: Matrix) {
        this.matrix.set(matrix)
        notifyChanged()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawFilter = drawFilter
        /*
            点(sx，sy)绕点(x1，y1)顺时针旋转α角度后的坐标变为 (x2，y2)
           则有：
            x2= (sx-x1)*cosα+(y1-sy)*sinα+ x1；
            y2= (sx-x1)*sinα+(sy-y1)*cosα+ y1；
        */
        if (scale > maxScale) {
            val postScale = maxScale / scale
            /*
            @param px The x-coord for the pivot point of the scaling  =  points[8]
            @param py The y-coord for the pivot point of the scaling  =  points[9]
             */
            matrix.postScale(postScale, postScale, points[8], points[9])
            scale = maxScale
        }
        matrix.mapPoints(points, originPoints)
        // 在旋转或缩放后的矩形中计算文字能显示的最大宽度
        val width = Math.sqrt(((points[2] - points[0]) * (points[2] - points[0]) + (points[3] - points[1]) * (points[3] - points[1])).toDouble()).toFloat() - padding * 2
        val height = Math.sqrt(((points[4] - points[2]) * (points[4] - points[2]) + (points[5] - points[3]) * (points[5] - points[3])).toDouble()).toFloat()
        // 当多行文字第一行超出宽度时自动调整文字大小保证文字可填充满一行
        fitTextSize(textLines[0], width)
        val fontMetrics = textPaint.fontMetrics
        val ascent = Math.abs(fontMetrics.ascent).toInt()
        // Line height is ascent plus descent. marginTop centers the block, e.g. (273 - 3*60)/2 =
        // 46 px.
        val offsetY = fontMetrics.descent.toInt() + ascent
        val marginTop = ((height - textLines.size * offsetY).toInt() / 2)
        textPaint.color = textColor
        canvas.save()
        // 计算需要旋转的角度
        val degree = Math.toDegrees(getRotate()).toFloat()
        canvas.rotate(degree, points[8], points[9])
        // 计算未旋转之前的矩阵
        unrotatedTextMatrix.reset()
        unrotatedTextMatrix.postRotate(-Math.toDegrees(getRotate()).toFloat(), points[8], points[9])
        unrotatedTextMatrix.mapPoints(unrotatedTextPoints, points)
        // 绘制文字内容
        for ((index, line) in textLines.withIndex()) {
            // The baseline of line i is top + marginTop + ascent + i*offsetY, and x is inset by
            // padding from the left edge.
            canvas.drawText(line, unrotatedTextPoints[0] + padding,
                    unrotatedTextPoints[1] + marginTop + ascent + offsetY * index, textPaint)
        }
        canvas.restore()
        // Drawn after restore, in screen coordinates, because the corners in points are already
        // rotated. The controller handle sits at the bottom-right corner and the delete handle at
        // the top-left.
        if (showController) {
            canvas.drawLine(points[0], points[1], points[2], points[3], borderPaint)
            canvas.drawLine(points[2], points[3], points[4], points[5], borderPaint)
            canvas.drawLine(points[4], points[5], points[6], points[7], borderPaint)
            canvas.drawLine(points[6], points[7], points[0], points[1], borderPaint)
            canvas.drawBitmap(controllerBitmap, points[4] - controllerWidth / 2, points[5] - controllerHeight / 2, borderPaint)
            canvas.drawBitmap(deleteBitmap, points[0] - deleteWidth / 2, points[1] - deleteHeight / 2, borderPaint)
        }
    }

    /**
     * Renders at the view's size with the controller hidden, then restores the flag. It needs a
     * laid-out view, since createBitmap rejects a zero width or height.
     */
    fun getBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val showDrawController = showController
        showController = false
        draw(canvas)
        showController = showDrawController
        canvas.save()
        return bitmap
    }

    fun setShowDrawController(showDrawController: Boolean) {
        this.showController = showDrawController
    }

    /**
     * Hit area is a rectangle of the bitmap's size centered on the bottom-right corner, and it
     * stays axis-aligned when the box is rotated.
     */
    private fun isOnScaleHandle(x: Float, y: Float): Boolean {
        val bitmapWidth = controllerWidth / 2
        val bitmapHeight = controllerHeight / 2
        val bitmapX = points[4]
        val bitmapY = points[5]
        val dstRect = RectF(bitmapX - bitmapWidth, bitmapY - bitmapHeight,
                bitmapX + bitmapWidth, bitmapY + bitmapHeight)
        return dstRect.contains(x, y)
    }

    private fun isOnDeleteHandle(x: Float, y: Float): Boolean {
        val bWidth = deleteWidth / 2
        val bHeight = deleteHeight / 2
        val bitmapX = points[0]
        val bitmapY = points[1]
        val dstRect = RectF(bitmapX - bWidth, bitmapY - bHeight,
                bitmapX + bWidth, bitmapY + bHeight)
        return dstRect.contains(x, y)
    }

    /**
     * Same test against a rectangle centered on the bottom-left corner.
     */
    private fun isOnFlipHandle(x: Float, y: Float): Boolean {
        val bWidth = flipWidth / 2
        val bHeight = flipHeight / 2
        val bitmapX = points[6]
        val bitmapY = points[7]
        val dstRect = RectF(bitmapX - bWidth, bitmapY - bHeight,
                bitmapX + bWidth, bitmapY + bHeight)
        return dstRect.contains(x, y)
    }

    /**
     * Adds (gap between width and text width) / character count, using integer division, to the
     * text size. Example: width 300, text 240, 12 chars gives +5. A gap smaller than the character
     * count gives 0 and leaves the size alone, and a negative gap shrinks the text.
     */
    private fun fitTextSize(text: String, width: Float) {
        val textSize = textPaint.textSize
        val labelWidth = textPaint.measureText(text)
        val value = (width - labelWidth).toInt() / text.length
        if (value != 0) {
            textPaint.textSize = value + textSize
        }
    }

    /**
     * Ray casting: counts edges that a horizontal ray going right from the point crosses.
     * Horizontal edges are skipped, and the half-open y range keeps a shared vertex from being
     * counted twice.
     */
    private fun isPointInPolygon(point: PointF, pointList: ArrayList<PointF>): Boolean {
        var counter = 0
        pointList.forEachIndexed { index, _ ->
            //当前点
            val pBegin = pointList[index % pointList.size]
            //下一个点
            val pEnd = pointList[(index + 1) % pointList.size]
            //水平线
            if (pBegin.y == pEnd.y) {
                return@forEachIndexed
            }
            //在水平线上方
            if (point.y < Math.min(pBegin.y, pEnd.y)) {
                return@forEachIndexed
            }
            //在水平线下方
            if (point.y >= Math.max(pBegin.y, pEnd.y)) {
                return@forEachIndexed
            }
            //计算x坐标，以便得到平行于 x 轴的射线
            val x = (point.y - pBegin.y).toDouble() * (pEnd.x - pBegin.x) / (pEnd.y - pBegin.y) + pBegin.x
            //在点右测，再进行穿越计数
            if (x > point.x) {
                counter++
            }
        }
        //穿越数是奇数，点在多边形内
        return counter % 2 == 1
    }

    /**
     * Raises this sticker above its siblings, hides the controller on every sibling
     * TextStickerView including itself, then shows its own.
     */
    private fun showController() {
        bringToFront()
        val count = (parent as ViewGroup).childCount
        for (i in 0 until count) {
            val view = (parent as ViewGroup).getChildAt(i)
            if (view is TextStickerView) {
                view.setShowDrawController(false)
            }
        }
        setShowDrawController(true)
        invalidate()
    }

    /**
     * Axis-aligned bounds of all five mapped points, clamped to 0..width and 0..height. Float
     * coordinates are truncated to Int.
     */
    fun getVertexCoordinate(): Array<Point> {
        val leftTop = Point(Int.MAX_VALUE, Int.MAX_VALUE)
        val rightBottom = Point(Int.MIN_VALUE, Int.MIN_VALUE)
        var index = 0
        while (index < points.size) {
            if (leftTop.x > points[index]) {
                leftTop.x = points[index].toInt()
            }
            if (leftTop.y > points[index + 1]) {
                leftTop.y = points[index + 1].toInt()
            }
            if (rightBottom.x < points[index]) {
                rightBottom.x = points[index].toInt()
            }
            if (rightBottom.y < points[index + 1]) {
                rightBottom.y = points[index + 1].toInt()
            }
            index += 2
        }
        leftTop.x = if (leftTop.x > 0) leftTop.x else 0
        leftTop.y = if (leftTop.y > 0) leftTop.y else 0
        rightBottom.x = if (rightBottom.x <= width) rightBottom.x else width
        rightBottom.y = if (rightBottom.y <= height) rightBottom.y else height
        return arrayOf(leftTop, rightBottom)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Refreshes viewRect only when the layout bounds changed.
        if (changed) {
            viewRect = RectF(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
        }
    }

    /**
     * The return value reports whether a gesture was claimed. Returning false on ACTION_DOWN lets
     * the parent offer the touch to other children, for example stickers below this one.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (viewRect == null) {
            viewRect = RectF(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
        }
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Handles are checked in the order scale, flip, delete, so the first match wins
                // where their areas overlap.
                when {
                    isOnScaleHandle(x, y) -> {
                        scaling = true
                        downY = y
                        downX = x
                        showController()
                    }
                    isOnFlipHandle(x, y) -> {
                        flipPressed = true
                        flipped = !flipped
                        invalidate()
                        showController()
                    }
                    isOnDeleteHandle(x, y) -> {
                        deletePressed = true
                    }
                    else -> {
                        val pointList = ArrayList<PointF>(4)
                        pointList.add(PointF(points[0], points[1]))
                        pointList.add(PointF(points[2], points[3]))
                        pointList.add(PointF(points[4], points[5]))
                        pointList.add(PointF(points[6], points[7]))
                        if (isPointInPolygon(PointF(x, y), pointList)) {
                            downY = y
                            downX = x
                            pressX = x
                            pressY = y
                            translating = true
                            clickPending = true
                            showController()
                        }
                        // A press outside every handle and outside the box hides this sticker's
                        // controller.
                        if (!scaling && !deletePressed && !translating && !flipPressed) {
                            setShowDrawController(false)
                            invalidate()
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                when {
                    // Delete requires both the press and the release to be on the delete handle.
                    isOnDeleteHandle(x, y) && deletePressed -> {
                        deleteSelf()
                    }
                    // Fires only if the press started inside the box and never moved more than 10
                    // px from the press point.
                    clickPending -> {
                        clickPending = false
                        clickListener?.onClick()
                    }
                }
                downX = 0f
                downY = 0f
                scaling = false
                translating = false
                deletePressed = false
                flipPressed = false
                notifyChanged()
            }
            MotionEvent.ACTION_CANCEL -> {
                downX = 0f
                downY = 0f
                scaling = false
                translating = false
                deletePressed = false
                flipPressed = false
                notifyChanged()
            }
            MotionEvent.ACTION_MOVE -> {
                if (scaling) {
                    // 去除90的倍数之外的角度值
                    val angle = getAngleModulo90()
                    when {
                        angle > lastAngle && angle > 85 && angle < 90 -> // 自由旋转到90度
                            matrix.postRotate((90 - angle).toFloat(), points[8], points[9])
                        angle < lastAngle && angle > 0 && angle < 5 -> // 90-95度时恢复90度
                            matrix.postRotate(-angle.toFloat(), points[8], points[9])
                        angle < lastAngle && angle > -90 && angle < -85 -> // 自由旋转到-90度
                            matrix.postRotate((-90 - angle).toFloat(), points[8], points[9])
                        angle > lastAngle && angle < 0 && angle > -5 -> // -95到-90度时恢复-90度
                            matrix.postRotate(-angle.toFloat(), points[8], points[9])
                        else -> {
                            // Otherwise rotates by the change in the finger's angle around the
                            // center since the last move.
                            val delta = getRotationDelta(event)
                            matrix.postRotate(delta, points[8], points[9])
                        }
                    }
                    lastAngle = angle
                    // Scales by the finger's distance from the center over the top-left corner's
                    // distance. Example: 240/200 = 1.2 takes scale 1.5 to 1.8, and a step that
                    // would leave the bounds is skipped.
                    val headDist = distanceToCenter(points[0], points[1])
                    val currentDist = distanceToCenter(event.x, event.y)
                    val distDelta = headDist - currentDist
                    // Same as distDelta != 0.
                    if (Math.sqrt((distDelta * distDelta).toDouble()) > 0) {
                        val ratio = currentDist / headDist
                        val newScale = scale * ratio
                        // 增加minScale和maxScale判定，防止视图无限放大或缩小
                        if (newScale >= minScale && newScale <= maxScale) {
                            matrix.postScale(ratio, ratio, points[8], points[9])
                            scale = newScale
                        }
                    }
                    invalidate()
                    // Updated on every scaling move so the next rotation delta is measured from
                    // here.
                    downX = x
                    downY = y
                } else if (translating) {
                    val deltaX = x - downX
                    val deltaY = y - downY
                    scaling = false
                    val value = Math.sqrt((deltaX * deltaX + deltaY * deltaY).toDouble()).toFloat()
                    // Movement over 10 px from the press point cancels the pending click. Moves of
                    // 2 px or less are ignored, and downX and downY are kept, so small moves add up
                    // until they pass that threshold.
                    if (Math.hypot((x - pressX).toDouble(), (y - pressY).toDouble()) > 10) {
                        clickPending = false
                    }
                    // A drag is applied only if the moved center stays inside viewRect.
                    if (value > 2f && isInsideView(deltaX, deltaY)) {
                        matrix.postTranslate(deltaX, deltaY)
                        postInvalidate()
                        downX = x
                        downY = y
                    }
                }
                return true
            }
        }
        return scaling || deletePressed || translating || flipPressed
    }

    /**
     * The result keeps the sign of the rotation, e.g. -100° gives -10.
     */
    private fun getAngleModulo90(): Double {
        return Math.toDegrees(getRotate()) % 90
    }

    /**
     * Removes the view from its parent before notifying the delete listener.
     */
    private fun deleteSelf() {
        (parent as ViewGroup).removeView(this@TextStickerView)
        deleteListener?.onDelete()
    }

    /**
     * Uses the center from the last draw. viewRect is set at the start of dispatchTouchEvent,
     * before this is called.
     */
    private fun isInsideView(deltaX: Float, deltaY: Float): Boolean {
        val x = points[8] + deltaX
        val y = points[9] + deltaY
        return viewRect!!.contains(x, y)
    }

    private fun distanceToCenter(px: Float, py: Float): Float {
        val dx = px - points[8]
        val dy = py - points[9]
        return Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
    }

    /**
     * Degrees to rotate. Wrap-around, e.g. 170 to -170 giving -340, turns the sticker the same way
     * as +20.
     */
    private fun getRotationDelta(event: MotionEvent): Float {
        val a = angleToCenter(downX, downY)
        val b = angleToCenter(event.x, event.y)
        return b - a
    }

    /**
     * Screen y grows downward, so a positive angle is clockwise, matching Matrix.postRotate.
     */
    private fun angleToCenter(px: Float, py: Float): Float {
        val x = px - points[8]
        val y = py - points[9]
        return Math.toDegrees(Math.atan2(y.toDouble(), x.toDouble())).toFloat()
    }

    fun setOnStickerClickListener(listener: OnStickerClickListener) {
        this.clickListener = listener
    }

    fun setOnStickerDeleteListener(listener: OnStickerDeleteListener) {
        this.deleteListener = listener
    }

    fun setOnStickerChangedListener(listener: OnStickerChangedListener) {
        this.changedListener = listener
    }

    interface OnStickerClickListener {
        fun onClick()
    }

    interface OnStickerDeleteListener {
        fun onDelete()
    }

    interface OnStickerChangedListener {
        fun onChanged()
    }
}
