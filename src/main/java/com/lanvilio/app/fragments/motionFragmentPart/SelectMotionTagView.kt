/*
 * Inflates a layout of MotionTagView children, labels them from a fixed list of eleven names, and
 * routes every tag change to one callback. Labels and callbacks are only attached when setOnChange
 * runs, so until it is called the tags have no text.
 */
package com.lanvilio.app.fragments.motionFragmentPart

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children
import com.lanvilio.app.R

class SelectMotionTagView : LinearLayoutCompat {
    private var mContext: Context? = null

    constructor(context: Context) : super(context) {
        initViewData(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initViewData(context)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    ) {
        initViewData(context)
    }

    private fun initViewData(context: Context) {
        mContext = context
        inflate(context, R.layout.view_select_motion_tag, this)
    }

    // 声明接口回调函数
    var func: ((Set<String>) -> Any)? = null

    /**
     * Each call replaces the callback and walks the tree again, so every tag ends up holding only
     * the latest callback, wrapped once.
     */
    fun setOnChange(func: ((Set<String>) -> Any)?) {
        this.func = func
        initView()
    }

    private fun initView() {
        // 遍历所有后代组件, 获得所有 MotionTagView
        val list = mutableListOf<MotionTagView>()
        // Works as a stack: the last element is popped, and child groups are pushed in reverse so
        // the first child is visited next. Only ViewGroups are pushed, so the cast below holds.
        val q = mutableListOf<View>()
        if (this is ViewGroup)
            q.add(this)
        while (q.isNotEmpty()) {
            val vg = q.removeAt(q.lastIndex) as ViewGroup
            val qd = mutableListOf<ViewGroup>()
            vg.children.forEach { v: View ->
                if (v is ViewGroup) qd.add(0, v)
                if (v is MotionTagView) list.add(v)
            }
            q.addAll(qd)
        }
        // Clearing all tags (the callback run with an empty set) also unpicks them.
        func = func?.let { f -> { tags: Set<String> -> if (tags.isEmpty()) list.forEach { it.unselect() }; f(tags) } }
        // zip stops at the shorter list, so tags past the eleventh get no text or callback, and
        // with fewer tags the trailing names are dropped. A null func is passed on to each tag as
        // null.
        list.zip(
            listOf(
                "减脂",
                "塑形",
                "增肌",
                "腹部",
                "胸部",
                "背部",
                "腿部",
                "肩部",
                "腰部",
                "臀部",
                "手臂"
            )
        ).forEach {
            it.first.setText(it.second) // 设置 tag 文字
            it.first.setOnChange(func) // 设置回调函数
        }
    }
}
