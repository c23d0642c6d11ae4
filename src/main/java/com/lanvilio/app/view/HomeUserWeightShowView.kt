/*
 * Custom view that draws a small green upward triangle with the weight label under it. Its
 * horizontal position comes from a HomeUserBmiShowView, so both markers line up. setInfo stores
 * that partner view and the weight, then requests a redraw. onDraw draws nothing until setInfo has
 * been called.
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

/**
 * Shows the current weight under the marker of the given HomeUserBmiShowView.
 */
class HomeUserWeightShowView(context: Context, attributeSet: AttributeSet) :
    View(context, attributeSet) {

    private val textPaint: TextPaint by lazy {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            textSize = 14F.dp2px()
            color = Color.parseColor("#747474")
            textAlign = Paint.Align.CENTER
        }
    }
    private val paint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00B176")
            style = Paint.Style.FILL_AND_STROKE
        }
    }

    private var bmiView: HomeUserBmiShowView? = null
    private var weight: Float = 0F

    fun setInfo(bmiView: HomeUserBmiShowView, weight: Float) {
        this.bmiView = bmiView
        this.weight = weight
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        val bmiView = bmiView ?: return
        canvas?.let {
            // The same scale as the BMI view, so the marker x of both views line up.
            canvas.scale(0.93F, 1F, width / 2F, height / 2F)
            // measureTriangle is used as a fraction of this view's width; for example, 0.5 on a
            // 400 px view puts the marker at x=200.
            val x = bmiView.measureTriangle() * width
            val path = Path()
            path.moveTo(x, 0F)
            // The apex sits at the top; the base lies at 18% of the height and is 24% of the
            // height wide.
            path.lineTo(x - height * 0.12F, height * 0.18F)
            path.lineTo(x + height * 0.12F, height * 0.18F)
            path.close()
            canvas.drawPath(path, paint)
            // The label is centred on x because textAlign is CENTER, at 60% of the height, with
            // one decimal from roundToString(1).
            canvas.drawText("${weight.roundToString(1)}kg", x, height * 0.6F, textPaint)
        }
    }
}
