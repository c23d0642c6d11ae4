/*
 * Inflates a layout holding an image and a text view, sizes and styles them from XML attributes,
 * and switches them between a checked and an unchecked look. The isChecked flag and the two colors
 * read in init are the shared state. toggle inverts both the look and the flag, and reset forces
 * the unchecked look. init gives the text its unchecked color but leaves the image as the layout
 * defines it, so reset makes the image match.
 */
package com.lanvilio.app.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R

class CheckedTextView(context: Context, attributeSet: AttributeSet) :
    LinearLayoutCompat(context, attributeSet) {

    /**
     * Color for the text when checked; noSelectorColor is used when unchecked. Both are read once
     * in init and never change.
     */
    private val selectorColor: Int
    private val noSelectorColor: Int

    /**
     * Setting this directly changes no visuals; toggle trusts it to match what is currently shown.
     */
    var isChecked = false

    init {
        inflate(context, R.layout.checked_text_view, this)
        val array = context.obtainStyledAttributes(attributeSet, R.styleable.CheckedTextView)
        val text = array.getText(R.styleable.CheckedTextView_text).toString()
        // Both sizes are in pixels: textSize is applied with COMPLEX_UNIT_PX, and imageSize sets
        // the image's width and height.
        val textSize = array.getDimension(R.styleable.CheckedTextView_textSize, 33F)
        val imageSize = array.getDimension(R.styleable.CheckedTextView_imageSize, 30F)
        selectorColor = array.getColor(R.styleable.CheckedTextView_selectorColor, Color.parseColor("#00B176"))
        noSelectorColor = array.getColor(R.styleable.CheckedTextView_noSelectorColor, Color.parseColor("#707070"))
        // The existing layout params object is changed in place, making the image a square
        // truncated by toInt, e.g. 30.7 becomes 30 px.
        val layoutParams = findViewById<AppCompatImageView>(R.id.imageView).layoutParams
        layoutParams.width = imageSize.toInt()
        layoutParams.height = imageSize.toInt()
        findViewById<MaterialTextView>(R.id.textView).text = text
        findViewById<MaterialTextView>(R.id.textView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        findViewById<MaterialTextView>(R.id.textView).setTextColor(noSelectorColor)
        // Recycled only after every attribute has been read, because the array must not be used
        // after this call.
        array.recycle()
    }

    fun reset() {
        isChecked = false
        findViewById<MaterialTextView>(R.id.textView).setTextColor(noSelectorColor)
        findViewById<AppCompatImageView>(R.id.imageView).setImageResource(R.drawable.image_ring_no_get)
    }

    /**
     * The old flag picks the new look before the flag flips: from false, the text takes
     * selectorColor, the image becomes image_ring_get and isChecked ends true.
     */
    fun toggle() {
        if (isChecked) {
            findViewById<MaterialTextView>(R.id.textView).setTextColor(noSelectorColor)
            findViewById<AppCompatImageView>(R.id.imageView).setImageResource(R.drawable.image_ring_no_get)
        } else {
            findViewById<MaterialTextView>(R.id.textView).setTextColor(selectorColor)
            findViewById<AppCompatImageView>(R.id.imageView).setImageResource(R.drawable.image_ring_get)
        }
        isChecked = !isChecked
    }

}
