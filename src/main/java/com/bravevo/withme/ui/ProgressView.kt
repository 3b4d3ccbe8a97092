/*
 * A circular countdown view that draws a plain circle, a faded ring and a progress arc running
 * clockwise from the top. startProgress builds a CountDownTimer. On each tick the timer adds
 * tickInterval to elapsedTime, turns that into a sweep angle and calls the tick handler. On finish
 * it fills the arc and calls progressEnd and then the finish handler. resetProgress stops the
 * timer and empties the arc; it needs startProgress to have run first, because timer is lateinit.
 * The color and stroke setters rebuild the paints and redraw.
 */
package com.bravevo.withme.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import com.bravevo.withme.util.Logger
import org.jetbrains.anko.dip

class ProgressView : View {

    val TAG = "ProgressView"

    private var circleColor = Color.parseColor("#ffffff")
    private var progressColor = Color.parseColor("#fb7f7f")

    private var running = false
    /**
     * Holds pixels: 10dp is converted here, but setStrokeWidth stores its argument as given.
     */
    private var strokeWidth = context.dip(10)
    lateinit var circlePaint: Paint
    lateinit var arcPaint: Paint
    lateinit var ringPaint: Paint
    private lateinit var arcRect: RectF
    lateinit var timer: CountDownTimer
    /**
     * 270 degrees is the top of the circle, because Android measures angles clockwise from the
     * positive x axis.
     */
    private var startAngle = 270f
    private var angleStep = 0f
    private var elapsedTime = 0L
    private var tickInterval = 64L

    /**
     * Holds the sweep angle in degrees, 0 to 360, not a fraction; each assignment triggers a
     * redraw.
     */
    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }

    var progressEnd: () -> Unit = {}
    var totalTime = 30000L

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        circlePaint = Paint().apply {
            strokeWidth = this@ProgressView.strokeWidth.toFloat()
            color = circleColor
            isAntiAlias = true
            style = Paint.Style.STROKE
        }
        arcPaint = Paint().apply {
            strokeWidth = this@ProgressView.strokeWidth.toFloat()
            color = progressColor
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
        ringPaint = Paint().apply {
            strokeWidth = this@ProgressView.strokeWidth.toFloat()
            color = Color.WHITE
            style = Paint.Style.STROKE
            isAntiAlias = true
            shader = RadialGradient(300f, 300f, 122f, intArrayOf(Color.parseColor("#fafafc"), Color.argb(0, 255, 255, 255)), floatArrayOf(0.9f, 1.0f), Shader.TileMode.CLAMP)
        }
    }

    fun setCircleColor(color: String) {
        circleColor = Color.parseColor(color)
        rebuildPaints()
        invalidate()
    }

    fun setProgressColor(color: String) {
        progressColor = Color.parseColor(color)
        rebuildPaints()
        invalidate()
    }

    fun setStrokeWidth(width: Int) {
        strokeWidth = width
        rebuildPaints()
        invalidate()
    }

    private fun rebuildPaints() {
        circlePaint = Paint().apply {
            strokeWidth = this@ProgressView.strokeWidth.toFloat()
            color = circleColor
            isAntiAlias = true
            style = Paint.Style.STROKE
        }
        arcPaint = Paint().apply {
            strokeWidth = this@ProgressView.strokeWidth.toFloat()
            color = progressColor
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
        // ringPaint is kept so its gradient shader survives; only its stroke width follows the new
        // value.
        ringPaint.strokeWidth = strokeWidth.toFloat()
    }

    fun resetProgress() {
        running = false
        progress = 0f
        elapsedTime = 0L
        timer.cancel()
    }

    fun startProgress(totalTime: Long, elapsed: Long = 0L, tickHandler: (Long) -> Unit = {}, finishHandler: () -> Unit = {}) {
        // A timer still running from an earlier start stops, so only one ticks.
        if (::timer.isInitialized) {
            timer.cancel()
        }
        running = true
        elapsedTime = elapsed
        this@ProgressView.totalTime = totalTime
        angleStep = 360f / (tickInterval * totalTime)
        Logger.log("progressStep=$angleStep")
        // Runs for totalTime minus elapsed and ticks every tickInterval ms; the arc starts at elapsed.
        timer = object : CountDownTimer(totalTime - elapsed, tickInterval) {
            override fun onTick(millisUntilFinished: Long) {
                // Once resetProgress has cleared running, the next tick stops the timer and zeroes
                // the arc.
                if (running.not()) {
                    cancel()
                    progress = 0f
                    return
                }
                // elapsedTime counts ticks rather than clock time; for example, with totalTime
                // 30000 and elapsed 15000, the first tick gives 15064 and a sweep of 15064 / 30000
                // * 360 ≈ 180.8 degrees.
                elapsedTime += tickInterval
                progress = elapsedTime.toFloat() / totalTime * 360
                postInvalidate()
                tickHandler(millisUntilFinished)
            }

            override fun onFinish() {
                // Because the counted ticks can fall short of totalTime, finishing sets the full
                // circle directly.
                progress = 360f
                progressEnd()
                finishHandler()
            }
        }
        timer.start()

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Insets the arc bounds by the stroke width (plus 2 on the left and top), so the stroke
        // stays inside the view; onDraw depends on this running first.
        arcRect = RectF(strokeWidth + 2f, strokeWidth + 2f, measuredWidth.toFloat() - strokeWidth, measuredHeight.toFloat() - strokeWidth)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Both centre coordinates use the height, so the circle lines up with arcRect only when
        // the view is square.
        canvas.drawCircle((measuredHeight / 2.0).toFloat(), (measuredHeight / 2.0).toFloat(), (measuredHeight / 2.0).toFloat() - strokeWidth - 1, circlePaint)
        // Drawing order is the circle, then the full ring, then the progress arc on top.
        canvas.drawArc(arcRect, startAngle, 360f, false, ringPaint)
        canvas.drawArc(arcRect, startAngle, progress, false, arcPaint)
    }

}
