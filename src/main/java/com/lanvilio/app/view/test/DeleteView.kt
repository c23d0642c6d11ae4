/*
 * A trash-can icon view built from a large top circle, a small bottom circle and a trapezoid
 * joining them, with an X across the top circle. All geometry is lazy and comes from the view size
 * at the first draw. onDraw runs drawFun twice: first in light grey at full size, then in white on
 * a canvas shrunk slightly about its centre. This leaves a grey rim around the white shape.
 */
package com.lanvilio.app.view.test

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * 一个垃圾桶图标View
 */
class DeleteView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    /**
     * Captured on first access and never refreshed, so every size-derived value stays fixed after
     * the first draw.
     */
    private val mHeight: Int by lazy {
        height
    }
    private val mWidth: Int by lazy {
        width
    }
    private val r1: Float by lazy {
        mWidth * 0.45f
    }
    private val r2: Float by lazy {
        mWidth * 0.20f
    }
    private val cx: Float by lazy {
        mWidth * 0.5f
    }
    /**
     * The centre sits 1.2·r1 down, leaving a 0.2·r1 gap above. For example, width 100 gives r1 =
     * 45, cy1 = 54 and a top edge at 9.
     */
    private val cy1: Float by lazy {
        r1 * 1.2f
    }
    /**
     * For width 100 and height 200, r2 = 20 and cy2 = 176, so the bottom edge is at 196, 4px above
     * the view's edge.
     */
    private val cy2: Float by lazy {
        mHeight - r2 * 1.2f
    }

    private val paint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#DFDFDF")
            style = Paint.Style.FILL
        }
    }

    private val linePaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFFF0000")
            style = Paint.Style.FILL
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 8f
        }
    }


    /**
     * Spans each circle's full diameter at its centre line, filling the body between the two
     * circles.
     */
    private val path: Path by lazy {
        Path().apply {
            moveTo(cx - r1, cy1)
            lineTo(cx + r1, cy1)
            lineTo(cx + r2, cy2)
            lineTo(cx - r2, cy2)
            close()
        }
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null)
            return
        paint.color = Color.parseColor("#dddddd")
        drawFun(canvas)

        // Shrinks the second pass by 5% horizontally and 2% vertically, so the grey first pass
        // shows around it.
        canvas.scale(0.95f, 0.98f, mWidth / 2f, mHeight / 2f)
        paint.color = Color.parseColor("#FFFFFF")
        drawFun(canvas)
    }

    /**
     * 画一个圆形垃圾桶
     */
    private fun drawFun(canvas: Canvas) {
        canvas.drawCircle(cx, cy1, r1, paint)
        canvas.drawCircle(cx, cy2, r2, paint)
        canvas.drawPath(path, paint)
        // This diagonal and the next span a square of half-side 0.5·r1 centred on the top circle,
        // forming the X.
        canvas.drawLine(cx - r1 * 0.5f, cy1 - r1 * 0.5f, cx + r1 * 0.5f, cy1 + r1 * 0.5f, linePaint)
        canvas.drawLine(cx - r1 * 0.5f, cy1 + r1 * 0.5f, cx + r1 * 0.5f, cy1 - r1 * 0.5f, linePaint)


    }

}
