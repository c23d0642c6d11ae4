/*
 * Groups SortTextViews so that only the last one clicked keeps a sort: clicking a different one
 * resets the previously active view to DISORDER. Every SortTextView under the inflated layout is
 * found once, at construction. Each is wired to pass clicks to the optional callback and then to
 * the hosting AddFoodActivity's onClick with the ok view. The selected name and state are read
 * through the two getters.
 */
package com.lanvilio.app.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity

class SortView(context: Context, attributeSet: AttributeSet) :
    LinearLayoutCompat(context, attributeSet) {
    private var selectCache: SortTextView? = null

    private var clickCallback: ((sortTextView: SortTextView, text: String, orderState: Order) -> Unit)? =
        null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_sort, this) //加载布局
        findViewById<View>(R.id.gone).setOnClickListener { visibility=View.GONE  }
        // 深度优先遍历子View，收集所有SortTextView
        val sortTextViews = ArrayList<SortTextView>()
        // Child groups are added in reverse order, so popping from the end visits them first to
        // last. SortTextView is itself a ViewGroup, so its children are searched too.
        val stack = ArrayList<ViewGroup>()
        stack.add(this)
        while (stack.isNotEmpty()) {
            val group = stack.removeAt(stack.lastIndex)
            val childGroups = ArrayList<ViewGroup>()
            for (child in group.children) {
                if (child is ViewGroup) {
                    childGroups.add(0, child)
                }
                if (child is SortTextView) {
                    sortTextViews.add(child)
                }
            }
            stack.addAll(childGroups)
        }
        for (sortTextView in sortTextViews) {
            sortTextView.setClickCallback { v, text, order ->
                if (v != selectCache) {
                    selectCache?.changeOrderState(Order.DISORDER)
                    selectCache = v
                }
                clickCallback?.invoke(v, text, order)
                (context as AddFoodActivity).onClick(findViewById<MaterialTextView>(R.id.ok))
            }
        }
    }

    /**
     * This is null when nothing has been clicked or when the active view has cycled back to
     * DISORDER.
     */
    val selectItemName: String? get() {
        return when (selectCache?.orderState) {
            Order.ASCE -> selectCache?.getName()
            Order.DECS -> selectCache?.getName()
            else -> null
        }
    }

    val selectItemState: Order? get() {
        return selectCache?.orderState
    }


    fun setSortTextViewClickCallback(func: (sortTextView: SortTextView, text: String, orderState: Order) -> Unit) {
        clickCallback = func
    }
}
