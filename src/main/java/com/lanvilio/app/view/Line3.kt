/*
 * Draws three colored rounded bars in a row, each as long as its progress fraction of the view
 * width, placed so that their round caps touch end to end. setProgress stores the three fractions
 * and invalidates, and onDraw lays the bars out by advancing one x cursor. The size and the paints
 * are captured lazily on the first draw.
 */
package com.lanvilio.app.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class Line3(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    /**
     * Captured on first access during the first onDraw and never updated, so a later resize keeps
     * the old size.
     */
    private val mWidth: Int by lazy {
        width
    }
    private val mHeight: Int by lazy {
        height
    }
    private val paint1: Paint by lazy {
        createPaint1()
    }
    private val paint2: Paint by lazy {
        createPaint2()
    }
    private val paint3: Paint by lazy {
        createPaint3()
    }

    private fun createPaint1(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF8F0783")
            style = Paint.Style.FILL
            strokeCap = Paint.Cap.ROUND
            // The stroke is 80% of the height, and paint2 and paint3 copy paint1, so all three
            // bars share it.
            strokeWidth = mHeight * 0.8F
        }
    }

    private fun createPaint2(): Paint {
        return Paint(paint1).apply {
            color = Color.parseColor("#FFE47833")
        }
    }

    private fun createPaint3(): Paint {
        return Paint(paint1).apply {
            color = Color.parseColor("#FF3953FF")
        }
    }

    private var progress1: Float = 0F
    private var progress2: Float = 0F
    private var progress3: Float = 0F

    override fun onDraw(canvas: Canvas) {

        // The 95% scale about the center is applied to the whole drawing.
        canvas.scale(0.95F, 0.95F, mWidth/2F, mHeight/2F)

        var lineWidth = 0F

        // Starting at half a stroke puts the first round cap's outer edge at x = 0.
        val x1 = paint1.strokeWidth / 2 + lineWidth

        lineWidth += paint1.strokeWidth / 2

        // Progress is a fraction of the width. For width 300 and height 20, the stroke is 16, and
        // progress1 = 0.2 draws from 8 to 68 with the cap reaching 76.
        lineWidth += progress1 * mWidth

        canvas.drawLine(x1, mHeight / 2F, lineWidth, mHeight / 2F, paint1)

        lineWidth += paint1.strokeWidth / 2

        // The next start is one stroke past the previous end, so the two caps meet. In the
        // example, x2 = 68 + 16 = 84.
        val x2 = lineWidth + paint1.strokeWidth / 2

        lineWidth += paint1.strokeWidth / 2

        lineWidth += progress2 * mWidth

        canvas.drawLine(x2, mHeight / 2F, lineWidth, mHeight / 2F, paint2)

        lineWidth += paint1.strokeWidth / 2

        val x3 = lineWidth + paint1.strokeWidth / 2

        lineWidth += paint1.strokeWidth / 2

        lineWidth += progress3 * mWidth

        // The whole row spans the sum of the progress fractions times the width plus three
        // strokes, so it fits only while that total stays within the width.
        canvas.drawLine(x3, mHeight / 2F, lineWidth, mHeight / 2F, paint3)

    }

    fun setProgress(progress1: Float, progress2: Float, progress3: Float) {
        this.progress1 = progress1
        this.progress2 = progress2
        this.progress3 = progress3
        // Triggers a redraw so the new fractions are drawn.
        invalidate()
    }

}
