/*
 * Builds a title bar from a layout and XML attributes. The constructor inflates view_title into
 * this layout and reads the TitleView styleable. That decides whether the cancel icon and divider
 * line show, and fills the title and the right-side image or text. Click behaviour is added
 * afterwards by callers through the two setters: one finishes an activity from the cancel icon,
 * the other runs a callback from the right area.
 */
package com.lanvilio.app.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R

class TitleView(context: Context, attributeSet: AttributeSet) :
    LinearLayoutCompat(context, attributeSet) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_title, this)
        // Every attribute is read before any child view is touched, and the array is recycled at
        // the end, so no read may be placed after recycle.
        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.TitleView)
        val isShowCancel = typedArray.getBoolean(R.styleable.TitleView_isShowCancel, false)
        val title = typedArray.getString(R.styleable.TitleView_title)
        // -1 marks an absent rightViewImage, and in that case the image view keeps whatever the
        // layout gives it.
        val rightViewImage = typedArray.getResourceId(
            R.styleable.TitleView_rightViewImage, -1
        )
        val rightViewText = typedArray.getString(R.styleable.TitleView_rightViewText)
        val isShowLine = typedArray.getBoolean(R.styleable.TitleView_showLine, false)
        if (!isShowCancel) {
            findViewById<AppCompatImageView>(R.id.cancel).visibility = View.GONE
        }
        title?.let {
            findViewById<MaterialTextView>(R.id.title).text = it
        }
        if (rightViewImage != -1) {
            findViewById<AppCompatImageView>(R.id.right_view_image).setImageResource(rightViewImage)
        }
        rightViewText?.let {
            findViewById<MaterialTextView>(R.id.right_view_text).text = it
        }
        // The line is only ever made visible here, never hidden, so its default state comes from
        // the layout.
        if (isShowLine) {
            findViewById<View>(R.id.line).visibility = View.VISIBLE
        }
        typedArray.recycle()
    }

    fun setFinishClickListener(activity: Activity?) {
        findViewById<AppCompatImageView>(R.id.cancel).setOnClickListener {
            // With a null activity the listener is still installed, but a tap does nothing.
            activity?.finish()
        }
    }

    fun setRightViewClickListener(func: () -> Unit) {
        findViewById<FrameLayout>(R.id.right_view).setOnClickListener {
            func()
        }
    }
}
