/*
 * A label with a sort icon that cycles through ascending, descending and unsorted on each click,
 * drawing the text in selectorColor while sorted. A click advances the state first and then passes
 * the view, its label and the new state to the registered callback. changeOrderState is public so
 * that a parent such as SortView can reset the view without a click.
 */
package com.lanvilio.app.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R

class SortTextView(context: Context, attributeSet: AttributeSet) :
    LinearLayoutCompat(context, attributeSet) {
    private val selectorColor: Int
    private val noSelectorColor: Int
    private var text: String

    var orderState: Order = Order.DISORDER
        private set
    private var clickCallback: ((sortTextView: SortTextView, text: String, orderState: Order) -> Unit)? =
        null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_sort_text, this) //加载布局
        val array = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.SortTextView
        ) //获取成组属性
        text = array.getText(R.styleable.SortTextView_android_text).toString()
        // The default text size is 25, applied in raw pixels.
        val textSize = array.getDimension(R.styleable.SortTextView_android_textSize, 25F)
        selectorColor =
            array.getColor(R.styleable.SortTextView_selectorColor, Color.parseColor("#00B176"))
        noSelectorColor =
            array.getColor(R.styleable.SortTextView_noSelectorColor, Color.parseColor("#747474"))
        array.recycle()//立即释放资源
        findViewById<MaterialTextView>(R.id.sortText).text = text
        findViewById<MaterialTextView>(R.id.sortText).setTextColor(noSelectorColor)
        findViewById<MaterialTextView>(R.id.sortText).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            textSize
        )
        // change() runs before the callback, so the callback receives the new state: DISORDER
        // before the click gives ASCE.
        setOnClickListener { clickCallback?.invoke(this, text, change()) }
    }

    /**
     * This is the only place orderState is assigned, so the icon and text colour always stay
     * consistent with it.
     */
    fun changeOrderState(orderState: Order) {
        this.orderState = orderState
        findViewById<AppCompatImageView>(R.id.sortImage).setImageResource(getImageResource())
        findViewById<MaterialTextView>(R.id.sortText).setTextColor(getTextColor())
    }

    private fun change(): Order {
        when (orderState) {
            Order.ASCE -> changeOrderState(Order.DECS)
            Order.DECS -> changeOrderState(Order.DISORDER)
            Order.DISORDER -> changeOrderState(Order.ASCE)
        }
        return orderState
    }

    private fun getImageResource() = when (orderState) {
        Order.ASCE -> R.drawable.image_asce
        Order.DECS -> R.drawable.image_decs
        Order.DISORDER -> R.drawable.disorder
    }

    /**
     * ASCE and DECS share the highlight colour, so only the icon tells them apart.
     */
    private fun getTextColor() = when (orderState) {
        Order.ASCE -> selectorColor
        Order.DECS -> selectorColor
        Order.DISORDER -> noSelectorColor
    }

    /**
     * Only one callback is held, and a later call replaces it.
     */
    fun setClickCallback(func: (sortTextView: SortTextView, text: String, orderState: Order) -> Unit) {
        clickCallback = func
    }

    fun getName() = text
}
