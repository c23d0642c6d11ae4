/*
 * Draws a BMI scale: three threshold labels on top, four colored bar segments, and a triangle
 * marker under the bar with the BMI value beneath it. setBmi only stores the value, and onDraw
 * reads it through measureTriangle, which turns it into a fraction of the width. The bar paints
 * are lazy and take their stroke from the view height, so they must first be touched after layout.
 */
package com.lanvilio.app.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import com.lanvilio.app.util.dp2px
import com.lanvilio.app.util.roundToString

class HomeUserBmiShowView(context: Context, attributeSet: AttributeSet) :
    View(context, attributeSet) {

    private val textPaint: TextPaint by lazy {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            textSize = 12F.dp2px()
            color = Color.parseColor("#747474")
            textAlign = Paint.Align.CENTER
        }
    }
    private val textPaint2: TextPaint by lazy {
        TextPaint(textPaint).apply {
            textSize = 14F.dp2px()
        }
    }
    /**
     * The stroke width is fixed from height when first accessed and does not follow later size
     * changes. It sets both the bar thickness and the gaps between segments.
     */
    private val paint1: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = height * 0.16F
            style = Paint.Style.FILL
            strokeCap = Paint.Cap.ROUND
            color = Color.parseColor("#5D89FF")
        }
    }
    private val paint2: Paint by lazy {
        // Copies paint1, so only the color differs, and first use also initializes paint1.
        Paint(paint1).apply {
            color = Color.parseColor("#61D3AD")
        }
    }
    private val paint3: Paint by lazy {
        Paint(paint1).apply {
            color = Color.parseColor("#F7CF52")
        }
    }
    private val paint4: Paint by lazy {
        Paint(paint1).apply {
            color = Color.parseColor("#E47833")
        }
    }
    private val paint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#747474")
            style = Paint.Style.FILL_AND_STROKE
        }
    }

    private var bmi: Float = 0F

    /**
     * No invalidate here, so the new value appears only on the next onDraw.
     */
    fun setBmi(bmi: Float) {
        this.bmi = bmi
    }

    /**
     * Apex at (x, y) with a base 0.24 × height wide, 0.18 × height lower. The value text is
     * centered on x with its baseline at the bottom edge.
     */
    private fun drawTriangle(canvas: Canvas, x: Float, y: Float) {
        val path = Path()
        path.fillType = Path.FillType.EVEN_ODD
        path.moveTo(x, y)
        path.lineTo(x - height * 0.12F, height * 0.18F + y)
        path.lineTo(x + height * 0.12F, height * 0.18F + y)
        path.close()
        canvas.drawPath(path, paint)
        canvas.drawText(bmi.roundToString(1), x, 1F * height, textPaint2)
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.let {

            // Labels sit at the quarter points, which are the boundaries between the four
            // segments.
            canvas.drawText("18.5", width * 0.25F, height * 0.18F, textPaint)
            canvas.drawText("24.0", width * 0.5F, height * 0.18F, textPaint)
            canvas.drawText("28.0", width * 0.75F, height * 0.18F, textPaint)

            // Shadows the view width: one stroke width per segment is set aside for the round
            // caps, and the rest is split four ways. For width 400 and height 50, the stroke is 8
            // and each segment is 92.
            val width = (width - paint1.strokeWidth * 4) / 4

            val y = height * 0.38F

            // Before scaling, the bar with its caps spans exactly 0 to width. The 0.93 horizontal
            // scale around the center applies to the bar and the triangle, but not to the labels
            // drawn above.
            canvas.scale(0.93F, 1F, this@HomeUserBmiShowView.width/2F, height/2F)

            var lineWidth = paint1.strokeWidth / 2

            canvas.drawLine(paint1.strokeWidth / 2, y, lineWidth + width, y, paint1)

            lineWidth += width

            // Advancing by one stroke width lets the half-stroke caps of adjacent segments touch
            // without overlapping.
            lineWidth += paint1.strokeWidth
            canvas.drawLine(lineWidth, y, lineWidth + width, y, paint2)

            lineWidth += width

            lineWidth += paint1.strokeWidth
            canvas.drawLine(lineWidth, y, lineWidth + width, y, paint3)

            lineWidth += width

            lineWidth += paint1.strokeWidth
            canvas.drawLine(lineWidth, y, lineWidth + width, y, paint4)

            // The fraction is scaled back to pixels and drawn under the same scale as the bar, so
            // the marker lines up with it.
            drawTriangle(it, measureTriangle() * this@HomeUserBmiShowView.width, height * 0.54F)
        }
    }

    /**
     * Returns a fraction of the width. Below 18.5 the marker is fixed at 1/8, and from 28 up it is
     * fixed at 7/8. Between, the value moves linearly across one segment length from 2/8 or 4/8.
     * For width 400, stroke 8 and BMI 21.25: (100 + 0.5 × 92) / 400 = 0.365.
     */
    fun measureTriangle(): Float {
        return (if (bmi < 18.5) {
            1F * width * 1 / 8
        } else if (bmi < 24) {
            (width * 2 / 8F) + (bmi - 18.5F) / (24F - 18.5F) * (width - paint1.strokeWidth * 4) / 4
        } else if (bmi < 28F) {
            (width * 4 / 8F) + (bmi - 24F) / (28F - 24F) * (width - paint1.strokeWidth * 4) / 4
        } else {
            1F * width * 7 / 8
        }) / width
    }

}
