/*
 * Presents a horizontal RecyclerView of strings as a picker. The item spanning the list's
 * horizontal centre is drawn in the selected colour and size and reported as the selection. Data
 * enters through initDataList once and changeDataList afterwards; both fill the shared
 * stringDataList that the adapter renders, padded with spaces when short. On each scroll callback
 * the visible rows are restyled and the centred index goes through
 * runSelectItemIndexChangeListener, which updates historyIndex and notifies only on change, while
 * scrollListToPos centres a position and defers itself through initListener until the list has
 * laid out.
 */
package com.lanvilio.app.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.ColorInt
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.util.printlnDebug

class WheelView(context: Context, attributeSet: AttributeSet) :
    LinearLayoutCompat(context, attributeSet) {
    /**
     * Holds a pending retry of scrollListToPos, which the scroll callbacks run once the list has
     * children and a width.
     */
    private var initListener: (() -> Unit)? = null
    /**
     * Limits initDataList to a single run and is checked by scrollListToPos as its precondition.
     */
    private var isInitDataList = false
    /**
     * Receives the new centred index, called only when it differs from historyIndex.
     */
    private var selectItemIndexChangeListener: ((Int) -> Unit)? = null

    //递交到recyclerView的数据
    private val stringDataList: MutableList<String> = mutableListOf()

    //适配器
    private val stringDataAdapter = StringDataAdapter(stringDataList)

    //布局管理器
    private val layoutManager = LinearLayoutManager(context)

    //记录上一次的选中值
    private var historyIndex = -1

    //选中的颜色
    private val selectColor: Int

    //未选中的颜色
    @ColorInt
    private var noSelectColor: Int

    //字体大小
    private val selectItemFontSize: Float

    //字体大小
    private var noSelectItemFontSize: Float

    /**
     * Declared above init so it already exists when init registers it; its callbacks read the
     * colours and sizes assigned later in init, which is fine because they only run after
     * construction.
     */
    private val scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Each visible row is matched back to its index by trimmed text, so with duplicate
                // strings indexOf returns the first match.
                findViewById<RecyclerView>(R.id.listView).children.forEach {
                    changeTextStyle(
                        it.findViewById<MaterialTextView>(R.id.text),
                        getStringDataList().indexOf(it.findViewById<MaterialTextView>(R.id.text).text.toString().trim())
                    )
                }
                // This runs on every scrolled frame, so a pending retry may run before the list is
                // ready, in which case scrollListToPos stores it again.
                if (initListener != null) initListener!!.invoke()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                findViewById<RecyclerView>(R.id.listView).children.forEach {
                    changeTextStyle(
                        it.findViewById<MaterialTextView>(R.id.text),
                        getStringDataList().indexOf(it.findViewById<MaterialTextView>(R.id.text).text.toString().trim())
                    )
                }
                // Same readiness test as scrollListToPos, so the retry here runs only when it will
                // actually scroll.
                if (findViewById<RecyclerView>(R.id.listView).getChildAt(1) != null && getListViewContentX() != 0f) {
                    if (initListener != null) initListener!!.invoke()
                }
            }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.wheel_view, this)
        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.WheelView)
        selectColor = typedArray.getColor(
            R.styleable.WheelView_selectColor, Color.parseColor("#00B176")
        )
        noSelectColor = typedArray.getColor(
            R.styleable.WheelView_noSelectColor, Color.parseColor("#747474")
        )
        // The defaults are pixels, as getDimension returns pixels, matching the COMPLEX_UNIT_PX
        // used in changeTextStyle.
        selectItemFontSize = typedArray.getDimension(R.styleable.WheelView_selectItemFontSize, 100f)
        noSelectItemFontSize = typedArray.getDimension(R.styleable.WheelView_noSelectItemFontSize, 64f)
        typedArray.recycle()

        // Horizontal orientation makes the view's width and each child's left and right edges the
        // axis used for centring.
        layoutManager.orientation = RecyclerView.HORIZONTAL
        findViewById<RecyclerView>(R.id.listView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.listView).adapter = stringDataAdapter
        findViewById<RecyclerView>(R.id.listView).addOnScrollListener(scrollListener)
    }

    /**
     * Trimming mirrors mapData, because only lists under 6 items were padded, so larger lists are
     * returned as stored.
     */
    fun getStringDataList(): List<String> {
        return if (stringDataList.size < 6) {
            stringDataList.map {
                it.trim()
            }
        } else {
            stringDataList
        }
    }

    private fun setHistoryIndex(index: Int) {
        // Clamps into the list: with five items, -2 becomes 0 and 9 becomes 4; on an empty list
        // any non-negative index becomes -1.
        historyIndex = if (index < 0) {
            0
        } else if (index > stringDataList.lastIndex) {
            stringDataList.lastIndex
        } else {
            index
        }
    }

    private fun getListViewContentX(): Float {
        // The layout manager knows the width from the measure pass, where the first items are bound.
        return layoutManager.width / 2f
    }

    /**
     * Runs once and later calls are ignored, so data is replaced with changeDataList.
     */
    fun initDataList(stringList: List<String>) {
        if (isInitDataList) return
        isInitDataList = true
        stringDataList.addAll(stringList)
        // Padding happens before notifyDataSetChanged, so the first bind already sees the padded
        // strings.
        mapData()
        stringDataAdapter.notifyDataSetChanged()
    }

    private fun mapData() {
        // With fewer than 6 items, each row gets four spaces on each side, e.g. "a" becomes "    a
        // ", and getStringDataList trims them off again.
        if (stringDataList.size < 6) {
            val mapList = stringDataList.map {
                "    $it    "
            }
            stringDataList.clear()
            stringDataList.addAll(mapList)
        }
    }

    fun changeDataList(stringList: List<String>, isToZero: Boolean = true) {
        // The comparison is against the trimmed list, so passing the same unpadded items already
        // shown is a no-op and skips the scroll reset.
        if (stringList == getStringDataList()) return
        // Fewer than three items throws before the current data is touched.
        if (stringList.size < 3) throw Exception("stringList最少需要3个元素")
        stringDataList.clear()
        stringDataList.addAll(stringList)
        mapData()
        stringDataAdapter.notifyDataSetChanged()
        // scrollListToPos throws if initDataList never ran, so this default path needs
        // initDataList called first.
        if (isToZero) {
            scrollListToPos(0)
        }
    }

    /**
     * 滚动列表到指定位置，列表尚未布局时等布局后再滚动
     */
    fun scrollListToPos(itemPos: Int) {
        printlnDebug("mInitSelect", itemPos)
        if (!isInitDataList) throw Exception("fun initDataList(stringList: List<String>) 未运行")
        // Child 1 is needed because its width serves as the item width below; with no such child,
        // or a zero width before layout, the call is parked in initListener.
        if (findViewById<RecyclerView>(R.id.listView).getChildAt(1) == null || getListViewContentX() == 0f) {
            initListener = {
                // Cleared before the retry, which may store itself again.
                initListener = null
                scrollListToPos(itemPos)
            }
            return
        }
        val view = findViewById<RecyclerView>(R.id.listView).getChildAt(1).findViewById<MaterialTextView>(R.id.text)
        // This is the offset from the list start that centres an item: a width of 1080 gives
        // centre 540, a 200 px child 1 gives 440, and a 20 px end margin on its text lowers it to
        // 430.
        var itemEndLength = getListViewContentX() - (findViewById<RecyclerView>(R.id.listView).getChildAt(1).width / 2)
        val params = view.layoutParams
        if (params is ViewGroup.MarginLayoutParams) {
            itemEndLength -= MarginLayoutParamsCompat.getMarginEnd(params) / 2
        }
        layoutManager.scrollToPositionWithOffset(itemPos, itemEndLength.toInt())
        // A jump that leaves the same items on screen fires no scroll, so the selection is set here.
        if (itemPos in 0..stringDataList.lastIndex) runSelectItemIndexChangeListener(itemPos)
    }

    private fun changeTextStyle(textView: MaterialTextView, index: Int) {
        // A row is selected when it spans the centre: with centre 540, a row from 480 to 680
        // qualifies, while one ending exactly at 540 does not.
        if ((textView.parent as View).left.toFloat() < getListViewContentX() && (textView.parent as View).right > getListViewContentX()) {
            textView.setTextColor(selectColor)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectItemFontSize)
            // indexOf yields -1 for text not found in the list, and that value is filtered out
            // here.
            if (index in 0..stringDataList.lastIndex) {
                runSelectItemIndexChangeListener(index)
            }
        } else {
            textView.setTextColor(noSelectColor)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, noSelectItemFontSize)
        }
    }

    val selectItemValue: String get() {
        // historyIndex starts at -1, so before any selection this returns the first item.
        return getStringDataList().getOrNull(historyIndex) ?: (getStringDataList().getOrNull(0) ?: "")
    }

    fun setSelectItemIndexChangeListener(func: (Int) -> Unit) {
        selectItemIndexChangeListener = func
    }

    private fun runSelectItemIndexChangeListener(index: Int) {
        // onScrolled restyles on every frame, so this check keeps the listener to one call per
        // change of centred item.
        if (index != historyIndex) {
            setHistoryIndex(index)
            selectItemIndexChangeListener?.invoke(index)
        }
    }

    /**
     * Holds the same list instance as stringDataList, so refilling it in place plus
     * notifyDataSetChanged is enough to refresh.
     */
    private inner class StringDataAdapter(private val list: List<String>) :
        RecyclerView.Adapter<StringDataAdapter.ViewHolder>() {

        override fun getItemCount(): Int = list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.wheel_item, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.text.text = list[position]
            // The end rows get 80% of the half-width as outer padding, so the first and last items
            // can scroll to the centre; with a width of 1080 that is 432 px.
            if (position == 0) {
                holder.text.setPadding((getListViewContentX() * 0.80).toInt(), 0, 0, 0)
            } else if (position == stringDataList.lastIndex) {
                holder.text.setPadding(0, 0, (getListViewContentX() * 0.80).toInt(), 0)
            } else {
                // Other rows are reset to zero because recycled holders may still carry an end
                // row's padding.
                holder.text.setPadding(0, 0, 0, 0)
            }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val text: MaterialTextView = view.findViewById(R.id.text)
        }
    }
}
