/*
 * Draws a fixed progress badge: a white rounded rectangle with a green border and a grey "96.3%"
 * label centered across it. Every paint, the rectangle and the text path are lazy and sized from
 * the view's height and width. Those two values are read once, on first use inside the first
 * onDraw, so all geometry follows from them.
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

class LinePView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {
    private val mWidth by lazy { width }
    private val mHeight by lazy { height }
    private val paint by lazy { createPaint() }
    /**
     * With height 100 and width 400 this is (10, 10, 390, 90), an inset of 10% of the height on
     * every side, including left and right.
     */
    private val rect by lazy {
        RectF(
            mHeight * 0.1f,
            mHeight * 0.1f,
            mWidth - mHeight * 0.1f,
            mHeight * 0.9f
        )
    }
    private val textPath by lazy { createPath() }
    private val textPaint by lazy { createTextPaint() }

    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            // Each draw sets the paint to a white fill first; switching it to a green stroke
            // afterwards draws the border over the fill.
            paint.style = Paint.Style.FILL
            paint.color = Color.parseColor("#FFFFFFFF")
            it.drawRoundRect(rect, mHeight * 0.3f, mHeight * 0.3f, paint)
            paint.style = Paint.Style.STROKE
            paint.color = Color.parseColor("#FF00B176")
            it.drawRoundRect(rect, mHeight * 0.3f, mHeight * 0.3f, paint)
            // The path spans the full width at mid-height and the paint centers text, so the label
            // is centered horizontally. The offset of 0.38 of the text size moves the baseline
            // down so the glyphs sit roughly centered on the line, about 20 px for 53 px text.
            it.drawTextOnPath("96.3%", textPath, 0f, textPaint.textSize * 0.38f, textPaint)
        }
    }

    private fun createPaint(): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.parseColor("#FFFFFFFF")
        paint.style = Paint.Style.FILL
        paint.strokeCap = Paint.Cap.ROUND
        // Only the stroke pass makes use of this width, which is 8 px for a 100 px tall view.
        paint.strokeWidth = mHeight * 0.08f
        return paint
    }

    private fun createPath(): Path {
        val path = Path()
        path.moveTo(0f, mHeight / 2f)
        path.lineTo(mWidth.toFloat(), mHeight / 2f)
        return path
    }

    private fun createTextPaint(): TextPaint {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.parseColor("#FF747474")
        paint.style = Paint.Style.FILL
        paint.strokeCap = Paint.Cap.ROUND
        // A 100 px tall view gets 53 px text, which fits inside the 80 px tall rectangle.
        paint.textSize = mHeight * 0.53f
        return paint
    }

}
