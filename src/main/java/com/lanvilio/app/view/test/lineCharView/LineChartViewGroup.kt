/*
 * Hosts a line chart with a title, a target label and an optional hint icon, and turns touches
 * into horizontal scrolling of the chart plus click and long-click detection. Each ACTION_DOWN
 * records the press position, bumps actionDownTag and starts a 500 ms coroutine timer. The timer
 * fires a long click only if the tag is still the one it captured. Movement past a 5 px radius,
 * release and cancel all bump the tag. The setters return this, so calls can be chained.
 */
package com.lanvilio.app.view.test.lineCharView

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import com.lanvilio.app.R
import com.lanvilio.app.activity.myFragmentToActivity.UserAgreementActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.util.Pos
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.util.RunUiFunc

import kotlinx.android.synthetic.main.view_line_chart.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.pow

class LineChartViewGroup : FrameLayout {
    private lateinit var mContext: Context

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_line_chart, this)
        mContext = context
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.view_line_chart, this)
        mContext = context
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(context, R.layout.view_line_chart, this)
        mContext = context
    }

    fun setTitle(title: String): LineChartViewGroup {
        projectInfo.text = title
        // Only an exact match of this title shows the hint icon and makes it open the agreement
        // screen.
        if (title == "项目: BMI") {
            hintImageView.visibility = View.VISIBLE
            hintImageView.setOnClickListener {
                UserAgreementActivity.startActivity(mContext as BaseActivity, "名词解释")
            }
        }
        return this
    }

    fun setData(
        list: List<Pair<Float, String>>,
        aimsValue: Float?,
        unit: String
    ): LineChartViewGroup {
        lineChartView.setData(list, aimsValue)
        // A null target is still passed to the chart, but the label keeps whatever text it already
        // had.
        if (aimsValue != null) {
            projectAims.text = "${aimsValue.roundToString(1)}$unit"
        }
        return this
    }

    private var bufferX = 0f // 用来记录上一次事件的x的数值
    /**
     * Acts as a generation counter. The long-press timer compares it with the value captured at
     * its own ACTION_DOWN.
     */
    var actionDownTag = 0
    private var deleteListener: ((View, Pos)-> Unit)? = null
    fun setDeleteListener(deleteListener : (View, Pos)-> Unit) {
        this.deleteListener = deleteListener
        // The listener runs only while pos is non-null. The timer sets pos just before
        // performLongClick, so the listener receives the long-press position, and returning true
        // consumes the long click.
        setOnLongClickListener {
            pos?.let { oldPos ->
                RunUiFunc.runUiFunc {
                    deleteListener.invoke(this, oldPos)
                }
            }
            true
        }
    }

    var job: Job? = null
    var pos: Pos? = null
    var isTiming = false
    /**
     * After 500 ms the squared-distance check compares the captured event with pos (radius 9 px,
     * 81). The tag check is what catches finger movement.
     */
    private val longClickTiming: (View, MotionEvent, Int) -> Unit = { view, event, tag ->
        isTiming = true
        job = GlobalScope.launch(Dispatchers.Main) {
            delay(500)
            if (pos != null) {
                if (actionDownTag == tag && (event.rawX - pos!!.x).pow(2) + (event.rawY - pos!!.y).pow(2) < 81) {
                    pos = Pos(event.rawX, event.rawY)
                    view.performLongClick()
                }
            }
            // These resets run whether or not the long click fired, so the next ACTION_DOWN can
            // start a fresh timer.
            job = null
            pos = null
            isTiming = false
        }
    }
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                bufferX = event.x
                actionDownTag++
                pos = Pos(event.rawX, event.rawY)
                // 防止多指危险操作
                if (!isTiming) {
                    longClickTiming(this, event, actionDownTag)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (pos != null) {
                    // 消除抖动现象
                    if ((event.rawX - pos!!.x).pow(2) + (event.rawY - pos!!.y).pow(2) > 25) {
                        actionDownTag++
                    }
                    // The window moves opposite to the finger: dragging 30 px right shifts
                    // srcRectF 30 px left.
                    lineChartView.srcRectF.offset(
                        -(event.x - bufferX), 0f
                    )
                    bufferX = event.x
                    // These lines keep the window between 0 and the bitmap width minus the window
                    // width. offsetTo also resets top to 0.
                    if (lineChartView.srcRectF.left < 0f) lineChartView.srcRectF.offsetTo(0f, 0f)
                    if (lineChartView.bufferBitmap != null && lineChartView.srcRectF.right > lineChartView.bufferBitmap!!.width)
                        lineChartView.srcRectF.offsetTo(
                            lineChartView.bufferBitmap!!.width - lineChartView.srcRectF.width(),
                            0f
                        )
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A non-null job means the 500 ms had not elapsed, so the release counts as a
                // click; a cancel only stops the timer.
                if (job != null && event.action == MotionEvent.ACTION_UP) {
                    // 长按计时未结束就抬起，按点击处理
                    performClick()
                }
                job?.cancel()
                job = null
                pos = null
                isTiming = false
                // The bump means a timer that somehow still runs cannot match this tag.
                actionDownTag++
            }
        }
        // The chart is redrawn after every handled event, not only after moves.
        lineChartView.invalidate()
        return true
    }
}
