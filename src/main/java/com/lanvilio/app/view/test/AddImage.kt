/*
 * An image view that draws a plus sign in place of its image whenever it has no drawable. The init
 * block reads the line color, stroke width and padding from XML attributes, with defaults, into
 * the paint and the padding field. draw then uses these values. It shrinks the canvas about its
 * centre by lazily computed factors, then strokes a vertical line and a horizontal line through
 * the middle.
 */
package com.lanvilio.app.view.test

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.lanvilio.app.R
import com.lanvilio.app.util.dp2px

/**
 * 一个加号的Image
 */
class AddImage(context: Context, attributeSet: AttributeSet)
    : AppCompatImageView(context, attributeSet) {

    private var padding = 0F
    private val paint: Paint
    /**
     * Evaluated once, on the first plus-sign draw, and then cached, so later size changes are
     * ignored. For example, padding 9px on a width of 90 gives 1 - 18/90 = 0.8, so the line is
     * 72px long with 9px left clear on each side.
     */
    private val canvasScaleX: Float by lazy {
        1 - padding * 2 / width
    }
    private val canvasScaleY: Float by lazy {
        1 - padding * 2 / height
    }

    init {
        val a = context.obtainStyledAttributes(attributeSet, R.styleable.AddImage)
        val paintColor = a.getColor(R.styleable.AddImage_paintColor, Color.parseColor("#888888"))
        val strokeWidth = a.getDimension(R.styleable.AddImage_paintStrokeWidth, dp2px(2.5f))
        padding = a.getDimension(R.styleable.AddImage_canvasPadding, dp2px(9f))
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = paintColor
            this.strokeWidth = strokeWidth
            style = Paint.Style.FILL
            strokeCap = Paint.Cap.ROUND
        }
        // The typed array must not be read after recycling, so every attribute is taken before
        // this line.
        a.recycle()
    }

    /**
     * 画加号，主要用constantState判断是否有src为null的情况
     * 也可以用` drawable == null || drawable.current == null`
     */
    override fun draw(canvas: Canvas?) {
        // Any src image is drawn first; the plus is added only when there is no drawable state.
        super.draw(canvas)
        if (canvas == null)
            return
        // A null drawable, current or constantState all count as "no image", so the plus is drawn.
        val drawable = drawable?.current?.constantState
        if (drawable != null) {
            return
        }
        // Scaling about the centre keeps the padding equal on opposite sides.
        canvas.scale(canvasScaleX, canvasScaleY, width / 2f, height / 2f)
        canvas.drawLine(width / 2f, 0f, width / 2f, height.toFloat(), paint)
        canvas.drawLine(0f, height / 2f, width.toFloat(), height / 2f, paint)
    }
}
