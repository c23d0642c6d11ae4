/*
 * Draws a horizontal progress bar: a grey track, a colored fill proportional to the progress, and
 * optionally a rounded bubble that slides with the fill and shows the percentage. Its appearance
 * comes from the LineView styleable attributes read in init. The paints and the bubble rectangle
 * are created lazily from the captured height and width on the first draw. Each onDraw uses the
 * `progress` value when motion is true and endProgress otherwise, and draw() only requests a
 * redraw.
 */
package com.lanvilio.app.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.lanvilio.app.R
import com.lanvilio.app.util.roundToString

class LineView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet),
    Progress {
    /**
     * Read once on first access, which happens inside onDraw, and kept afterwards.
     */
    private val mWidth by lazy { width }
    private val mHeight by lazy { height }
    override var startTime: Long = 0
    override var endTime: Long = -1
    private var mThickness = 8f

    override var endProgress = 0f

    override var drawTime = 0L

    override var drawLock: Boolean = false

    private var mColor: Int = 0

    override var motion: Boolean = false

    private var showProgress: Boolean = false

    private val backgroundLinePaint by lazy { createBackgroundLinePaint() }
    private val linePaint by lazy { createLinePaint() }

    private val backgroundRingPaint by lazy { createBackgroundRingPaint() }
    private val ringPaint by lazy { createRingPaint() }
    /**
     * Left and right are placeholders that onDraw overwrites before every use. Only top and
     * bottom, at 10% and 90% of the height, stay fixed.
     */
    private val rect by lazy {
        RectF(
            -1f,
            mHeight * 0.1f,
            -1f,
            mHeight * 0.9f
        )
    }
    /**
     * Rebuilt on every draw so it follows the bubble's current position.
     */
    private val textPath = Path()
    private val textPaint by lazy { createTextPaint() }

    init {
        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.LineView)
        // getDimension returns pixels, while the 8f default is used as-is.
        mThickness = typedArray.getDimension(R.styleable.LineView_thickness, 8f)
        endProgress = typedArray.getFloat(R.styleable.LineView_endProgress, 0f)
        drawTime = typedArray.getInt(R.styleable.LineView_drawTime, 1000).toLong()
        mColor = typedArray.getColor(R.styleable.LineView_color, Color.parseColor("#00B176"))
        showProgress = typedArray.getBoolean(R.styleable.LineView_showProgress, false)
        typedArray.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var mdProgress = if (motion) progress else endProgress

        // Values at or above 1 are clamped to 1 and turn both the fill and the bubble border red.
        // Lower values use the configured color, which is set again on each draw because the same
        // paints are reused.
        if (mdProgress >= 1f) {
            mdProgress = 1f
            linePaint.color = Color.RED
            ringPaint.color = Color.RED
        } else {
            linePaint.color = mColor
            ringPaint.color = mColor
        }
        // The bubble is 1.8 heights wide and slides across the width minus two heights. For
        // example, width 400, height 40 and progress 0.5 give left 161.6 and right 233.6.
        rect.left = (width - mHeight * 2) * mdProgress + mHeight * 0.04f
        rect.right = rect.left + mHeight * 1.8f
        // The track stops one height short of the right edge. With width 400, height 40 and
        // thickness 8 it runs from x 4 to x 356.
        canvas.drawLine(
            mThickness / 2,
            mHeight / 2f,
            mWidth - mHeight - mThickness / 2,
            mHeight / 2f,
            backgroundLinePaint
        )
        // The fill scales the width minus one height, so in that example progress 0.5 ends at x
        // 184.
        canvas.drawLine(
            mThickness / 2,
            mHeight / 2f,
            (mWidth - mHeight) * mdProgress + mThickness / 2,
            mHeight / 2f,
            linePaint
        )
        if (showProgress) {
            // The white fill is drawn first so that the border drawn by ringPaint sits on top of
            // it.
            canvas.drawRoundRect(rect, mHeight * 0.3f, mHeight * 0.3f, backgroundRingPaint)
            canvas.drawRoundRect(rect, mHeight * 0.3f, mHeight * 0.3f, ringPaint)
            textPath.reset()
            textPath.moveTo(rect.left, rect.centerY())
            textPath.rLineTo(rect.width(), 0f)
            // This uses the unclamped value, so the text is capped at 100 separately below. A
            // progress of 0.75 gives 75, which is passed to roundToString with 1.
            val textProgress = (if (motion) progress else endProgress) * 100
            canvas.drawTextOnPath(
                "${roundToString(if (textProgress >= 100f) 100f else textProgress,1)}%",
                textPath,
                0f,
                textPaint.textSize * 0.38f,
                textPaint
            )
        }
    }

    //公布方法
    fun setProgress(progress: Float): LineView {
        // This only stores the value; nothing is redrawn until draw() or another invalidation
        // runs. It returns this so calls can be chained.
        endProgress = progress
        return this
    }

    override fun draw() {
        invalidate()
    }

    private fun createBackgroundLinePaint(): Paint {
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        linePaint.strokeWidth = mThickness
        linePaint.style = Paint.Style.FILL
        linePaint.strokeCap = Paint.Cap.ROUND
        linePaint.color = Color.parseColor("#EAEAEA")
        return linePaint
    }

    private fun createLinePaint(): Paint {
        // Copies the track paint, keeping its stroke width, round cap and anti-aliasing, and
        // changes only the color. Creating it also initializes backgroundLinePaint.
        val linePaint = Paint(backgroundLinePaint)
        linePaint.color = mColor
        return linePaint
    }

    private fun createBackgroundRingPaint(): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        paint.strokeWidth = mHeight * 0.08f
        return paint
    }

    private fun createRingPaint(): Paint {
        // Inherits the white paint's stroke width of 8% of the height and switches to stroke. Its
        // color is replaced on every onDraw.
        val paint = Paint(backgroundRingPaint)
        paint.style = Paint.Style.STROKE
        paint.color = Color.parseColor("#FF00B176")
        return paint
    }

    private fun createTextPaint(): TextPaint {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.parseColor("#FF747474")
        paint.style = Paint.Style.FILL
        paint.strokeCap = Paint.Cap.ROUND
        // The text is 53% of the height, matching the bubble's proportions.
        paint.textSize = mHeight * 0.53f
        return paint
    }

}
