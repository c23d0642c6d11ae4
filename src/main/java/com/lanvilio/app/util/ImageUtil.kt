/*
 * Renders text in white at size 72 on a 96×96 square filled with one solid colour, returning a new
 * ARGB bitmap.
 */
package com.lanvilio.app.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint

fun text2Bitmap96(text: String): Bitmap {
    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG).apply {
        color = Color.WHITE
        textSize = 72f
    }
    return Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).also {
        Canvas(it).run {
            drawColor(Color.parseColor("#3396FC"))
            // The baseline sits at y=76 and the text starts at x=12. Text wider than the square is
            // cut off at its right edge.
            drawText(text, 12f, 76f, textPaint)
        }
    }
}
