/*
 * Shows a single text inside a rounded card. The text and its size in raw pixels are taken from
 * XML attributes at construction, and the text colour is a fixed green. Making the view clickable
 * attaches one listener that forwards clicks to the hosting BaseActivity's onClick.
 */
package com.lanvilio.app.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity

class RoundTextView(
    context: Context,
    attributeSet: AttributeSet
) : MaterialCardView(context, attributeSet) {
    private var oneRun=false
    init {
        LayoutInflater.from(context).inflate(R.layout.view_round_text, this)
        val array = context.obtainStyledAttributes(attributeSet, R.styleable.RoundTextView)
        val text = array.getString(R.styleable.RoundTextView_android_text)
        // The default is 40, and the size is applied with COMPLEX_UNIT_PX so the value is not
        // scaled a second time.
        val textSize = array.getDimension(R.styleable.RoundTextView_android_textSize, 40F)
        val backgroundColor = array.getColor(
            R.styleable.RoundTextView_android_background,
            Color.parseColor("#FFFFFF")
        )

        findViewById<MaterialTextView>(R.id.textView).text = text
        findViewById<MaterialTextView>(R.id.textView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        findViewById<MaterialTextView>(R.id.textView).setTextColor(Color.parseColor("#00B176"))
        array.recycle()
        this.radius = 24F
    }

    /**
     * The listener is attached at most once. Passing false later does not remove it, but makes
     * the view unclickable.
     */
    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        if (clickable && !oneRun){
            // The flag is set before setOnClickListener because that call invokes
            // setClickable(true) on a view that is not yet clickable. Setting it first stops the
            // nested call from attaching a second listener. The cast throws ClassCastException if
            // the context is not a BaseActivity.
            oneRun=true
            setOnClickListener {
                (context as BaseActivity).onClick(this)
            }
        }
    }

    val textView: TextView get() {
        return findViewById<MaterialTextView>(R.id.textView)
    }
}
