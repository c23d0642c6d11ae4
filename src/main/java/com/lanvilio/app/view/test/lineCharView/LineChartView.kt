/*
 * Draws a line chart of value and label pairs once into an offscreen bitmap, then shows a
 * view-sized window of that bitmap. setData stores the data and clears isInitData. The next draw
 * call runs initData, which sizes the bitmap, computes the value range, point positions and paths,
 * and paints them. After that, draw only copies the srcRectF window onto the view. An optional
 * aims value widens the value range and is shown as a dashed horizontal line.
 */
package com.lanvilio.app.view.test.lineCharView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.lanvilio.app.util.Pos
import com.lanvilio.app.util.printlnDebug
import com.lanvilio.app.util.roundToString
import kotlin.properties.Delegates

class LineChartView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    )

    /**
     * Both sizes are read on first access and never updated later. That first access happens in
     * initData, called from draw, after layout has given the view its size.
     */
    private val mHeight by lazy { height.toFloat() }
    private val mWidth by lazy { width.toFloat() }

    private lateinit var list: List<Pair<Float, String>>
    /**
     * These are set by initData; reading them earlier throws an IllegalStateException.
     */
    private var maxDouble by Delegates.notNull<Float>()
    private var minDouble by Delegates.notNull<Float>()
    private var posInterval by Delegates.notNull<Float>()
    private lateinit var posList: List<Pos>
    private val linePaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00B176")
            strokeWidth = 4f
            style = Paint.Style.STROKE
        }
    }
    private val dottedLinePaint by lazy {
        Paint(linePaint).apply {
            strokeWidth = 2f
            color = Color.parseColor("#3300B176")
        }
    }
    private val pointPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00B176")
            style = Paint.Style.FILL
        }
    }
    private val posTextPaint by lazy {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00B176")
            textAlign = Paint.Align.CENTER
            textSize = 28f
        }
    }
    private val dateTextPaint by lazy {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#000000")
            textAlign = Paint.Align.CENTER
            textSize = 28f
        }
    }

    private var aimsValue: Float? = null
    private var drawText = true

    /**
     * True means the bitmap matches the data. It starts true, but draw returns early until setData
     * has run.
     */
    private var isInitData = true

    private lateinit var path: Path
    private lateinit var dottedLinePath: Path

    var bufferBitmap: Bitmap? = null

    /**
     * Includes the aims value, so the dashed line always stays inside the range. An empty list
     * without an aims value gives 0.
     */
    private fun maxDouble() = if (aimsValue == null) list.map { it.first }.maxOrNull() ?: 0f
    else (listOf(aimsValue!!) + list.map { it.first }).maxOrNull() ?: 0f

    private fun minDouble() = if (aimsValue == null) list.map { it.first }.minOrNull() ?: 0f
    else (listOf(aimsValue!!) + list.map { it.first }).minOrNull() ?: 0f

    /**
     * Spacing chosen so that seven points span the view width.
     */
    private fun posInterval() = mWidth / 7

    private fun posList() = list.indices.map { createPos(it, list[it].first) }

    /**
     * For example, with mHeight 400 the linear map sends the maximum value to y 0 and the minimum
     * to y 400. The 0.6 pull toward the centre then moves these to 120 and 280, so points stay
     * between 30% and 70% of the height. When the maximum equals the minimum, the point sits at
     * mid-height.
     */
    private fun createPos(index: Int, value: Float): Pos {
        val x = 50f + index * posInterval
        val y = if (maxDouble == minDouble) mHeight / 2
        else mHeight * (1 - (value - minDouble) / (maxDouble - minDouble))
        return Pos(x, y - (y - mHeight / 2) * 0.6f)
    }

    private fun path(): Path {
        val path = Path()
        if (posList.isNotEmpty()) {
            path.moveTo(posList[0].x, posList[0].y)
            for (i in 1..posList.lastIndex) {
                path.lineTo(posList[i].x, posList[i].y)
            }
        }
        return path
    }

    private fun dottedLinePath(): Path {
        val path = Path()
        // Uses the same mapping as createPos. The dashes run from x 50 to 65, then 80 to 95, then
        // 110 to 125, and so on; without an aims value the path stays empty.
        aimsValue?.let { aims ->
            val y = if (maxDouble == minDouble) mHeight / 2
            else mHeight * (1 - (aims - minDouble) / (maxDouble - minDouble))
            val yCenter = y.minus((y - mHeight / 2) * 0.6f)
            path.moveTo(50f, yCenter)
            // dashes of 15px every 30px across the bitmap width
            for (x in 80..(bufferBitmap?.width ?: mWidth.toInt()) step 30) {
                path.lineTo(x.toFloat() - 15, yCenter)
                path.moveTo(x.toFloat(), yCenter)
            }
        }
        return path
    }

    /**
     * Returns this so calls can be chained. It does not call invalidate, so the chart only updates
     * on a later draw.
     */
    fun setData(
        list: List<Pair<Float, String>>,
        aimsValue: Float?,
        drawText: Boolean = true
    ): LineChartView {
        this.list = list
        this.aimsValue = aimsValue
        this.drawText = drawText
        isInitData = false
        return this
    }

    /**
     * The order matters: createPos reads posInterval, maxDouble and minDouble, and the paths read
     * posList. With more than seven points the bitmap widens; for a view 700 wide with 10 points
     * it is 1000 wide, and the last point is at x 950.
     */
    private fun initData() {
        posInterval = posInterval()
        bufferBitmap = if (list.size <= 7) Bitmap.createBitmap(
            mWidth.toInt(),
            mHeight.toInt(),
            Bitmap.Config.ARGB_8888
        )
        else Bitmap.createBitmap(
            (posInterval * list.size).toInt(),
            mHeight.toInt(),
            Bitmap.Config.ARGB_8888
        )
        maxDouble = maxDouble()
        minDouble = minDouble()
        posList = posList()
        path = path()
        dottedLinePath = dottedLinePath()
        drawBufferBitmap(bufferBitmap!!)
        // Moves the window to the right end, for example to left 300 for a 1000-wide bitmap and a
        // 700-wide view.
        srcRectF.offsetTo(bufferBitmap!!.width - mWidth, 0f)
        isInitData = true
        printlnDebug(
            "initData",
            maxDouble,
            minDouble,
            mWidth,
            mHeight,
            list.map { it.first },
            posList
        )
    }

    /**
     * Shifted to the right end of the bitmap, so the last points are shown. initData moves it
     * there again for each new bitmap.
     */
    val srcRectF by lazy {
        RectF(0f, 0f, mWidth, mHeight).apply {
            offset((bufferBitmap?.width?.toFloat() ?: mWidth) - mWidth, 0f)
        }
    }
    private val dstRectF by lazy { RectF(0f, 0f, mWidth, mHeight) }
    /**
     * Rebuilds the bitmap only after setData; otherwise it just copies the current window.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (!this::list.isInitialized) return
        if (!isInitData) initData()
        bufferBitmap?.let { bitmap ->
            canvas.drawBitmap(
                bitmap, srcRectF.run {
                    // drawBitmap needs an integer source Rect, so the float window is rounded
                    // outward before being scaled into dstRectF.
                    Rect().apply {
                        roundOut(this)
                    }
                }, dstRectF, null
            )
        }
    }

    /**
     * The dashed line is painted first so the chart line and points cover it. Like the text, it
     * only appears when drawText is set. Values get one decimal, 32 px above each point; labels
     * sit 56 px above the bottom edge.
     */
    private fun drawBufferBitmap(bufferBitmap: Bitmap) {
        val canvas = Canvas(bufferBitmap)
        if (aimsValue != null && drawText)
            canvas.drawPath(dottedLinePath, dottedLinePaint)
        if (posList.isNotEmpty())
            canvas.drawPath(path, linePaint)
        posList.forEachIndexed { index, (x, y) ->
            canvas.drawCircle(x, y, 6f, pointPaint)
            if (drawText)
                canvas.drawText(roundToString(list[index].first, 1), x, y - 32, posTextPaint)
            if (drawText)
                canvas.drawText(list[index].second, x, mHeight - 56, dateTextPaint)
        }
    }

}
