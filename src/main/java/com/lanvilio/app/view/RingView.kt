/*
 * Draws a circular progress ring: a light grey full circle as the track, then an arc in the chosen
 * colour running clockwise from twelve o'clock. Its settings come from XML attributes or from
 * chainable setters. While motion is true the arc uses the progress value from the Progress
 * interface, and otherwise it uses endProgress. Setters do not repaint, so draw() must follow
 * them.
 */
package com.lanvilio.app.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.lanvilio.app.R

class RingView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet), Progress {
    private var mWidth = 0
    private var mHeight = 0

    override var drawLock = false
    override var startTime: Long = 0
    override var endTime: Long = -1
    override var drawTime: Long = 0
    override var motion = false
    override var endProgress = 0F

    private var mThickness = 8F
    private var mColor = 0

    private val p = Paint()


    init {
        // When an attribute is absent, the view falls back to 8 px thickness, zero progress, a
        // drawTime of 1000 and green.
        val array = context.obtainStyledAttributes(attributeSet, R.styleable.RingView)
        mThickness = array.getDimension(R.styleable.RingView_thickness, 8F)
        endProgress = array.getFloat(R.styleable.RingView_endProgress, 0F)
        drawTime = array.getInt(R.styleable.RingView_drawTime, 1000).toLong()
        mColor = array.getColor(R.styleable.RingView_color, Color.parseColor("#00B176"))
        array.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mWidth = right - left
        mHeight = bottom - top
        p.apply {
            strokeWidth = mThickness
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
            color = Color.parseColor("#EAEAEA")
        }
        // The oval is inset by half the stroke so the stroke stays inside the view: thickness 8 in
        // a 100 px view gives an oval spanning 4..96, with the stroke covering 0..100.
        canvas.drawArc(
            mThickness / 2, // 左
            mThickness / 2, // 上
            mWidth - mThickness / 2, //右
            mHeight - mThickness / 2, //下
            -90F, //开始角度
            360F, //扫过角度
            false,
            p
        )
        p.color = mColor
        // The sweep is 360 times a fraction, so an endProgress of 0.25 draws a quarter arc from
        // the top to three o'clock.
        if (motion) {
            canvas.drawArc(
                mThickness / 2, // 左
                mThickness / 2, // 上
                mWidth - mThickness / 2, //右
                mHeight - mThickness / 2, //下
                -90F, //开始角度
                360 * progress, //扫过角度
                false,
                p
            )
        } else {
            canvas.drawArc(
                mThickness / 2, // 左
                mThickness / 2, // 上
                mWidth - mThickness / 2, //右
                mHeight - mThickness / 2, //下
                -90F, //开始角度
                360 * endProgress, //扫过角度
                false,
                p
            )
        }
    }

    /**
     * These setters return this for chaining and do not invalidate the view.
     */
    fun setThickness(thickness: Float): RingView {
        this.mThickness = thickness
        return this
    }

    fun setProgress(progress: Float): RingView {
        this.endProgress = progress
        return this
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a string it does not recognise.
     */
    fun setColor(colorString: String): RingView {
        this.mColor = Color.parseColor(colorString)
        return this
    }

    override fun draw() {
        invalidate()
    }


}
