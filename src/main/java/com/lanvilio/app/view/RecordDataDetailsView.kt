/*
 * Shows nutrient amounts for one meal's records or for a single food or cookbook item, each
 * against the user's target, as label text and progress lines or rings. initView stores the
 * activity, item and zoom, wires the four meal tabs and selects breakfast through onClick, which
 * recolors the tab and runs initViewData; changeZoom reruns that pass with a new multiplier.
 * initViewData pairs each tagged nutrition row, in layout order, with the name at the same index
 * of nutritionList.
 */
@file:JvmName("RecordDataDetailsViewKt")

package com.lanvilio.app.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserBodyElementNeeds
import com.lanvilio.app.data.dataClass.UserEatFoodRecord
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.enumClass.MealState
import com.lanvilio.app.data.interface_.Food
import com.lanvilio.app.fragments.RecordFragment
import com.lanvilio.app.util.roundToString

class RecordDataDetailsView(context: Context, attributeSet: AttributeSet)
    : LinearLayoutCompat(context, attributeSet), View.OnClickListener {

    // 遍历所有子视图, 收集 tag 为 nutritionView 的视图
    private val nutritionViewList: List<LinearLayoutCompat> by lazy {
        // Walks the view tree with a stack of ViewGroups and collects tagged rows in the order
        // they are met. A tagged view that is not a LinearLayoutCompat throws a
        // ClassCastException.
        mutableListOf<LinearLayoutCompat>().apply result@{
            mutableListOf<View>().apply { add(this@RecordDataDetailsView) }
                .apply {
                    while (isNotEmpty()) {
                        // The cast holds because only the root and child ViewGroups are ever
                        // pushed.
                        val childrens = (removeAt(lastIndex) as ViewGroup).children

                        mutableListOf<View>().apply childrens@{
                            childrens.forEach {
                                // Inserting at index 0 reverses the siblings, so popping from the
                                // end visits them in layout order, giving a depth-first walk. For
                                // example, with children A and B the stack gets [B, A] and A is
                                // popped first.
                                if (it is ViewGroup) add(0, it)

                                if (it.tag == "nutritionView") {
                                    this@result.add(it as LinearLayoutCompat)
                                }
                            }
                        }.also { addAll(it) }
                    }
                }
        }
    }

    /**
     * This is set in initView, which must run before any initViewData pass.
     */
    private lateinit var activity: BaseActivity

    init {
        // Inflation must happen before either lazy list is first read, or the walks find no rows.
        inflate(context, R.layout.view_record_data_details, this)
    }

    fun initView(activity: BaseActivity, obj: Any?, zoom: Double) {
        this.activity = activity
        this.obj = obj
        this.mZoom = zoom

        arrayOf(
            findViewById<MaterialTextView>(R.id.breakfast),
            findViewById(R.id.lunch),
            findViewById(R.id.dinner),
            findViewById(R.id.other)
        ).forEach {
            it.setOnClickListener(this)
        }

        // This simulated click sets colorCache and draws the first data pass.
        findViewById<MaterialTextView>(R.id.breakfast)
            .also(this::onClick)

        initRingColor()
    }

    // 遍历 ringList 的子视图, 收集 tag 为 lineView 的圆环
    private val ringViewList: List<RingView> by lazy {
        // Uses the same depth-first walk, limited to ringList and to views tagged lineView.
        findViewById<LinearLayoutCompat>(R.id.ringList)
            .run {
                mutableListOf<RingView>().apply result@{
                    mutableListOf<View>().apply { add(this@run) }
                        .apply {
                            while (isNotEmpty()) {
                                val childrens = (removeAt(lastIndex) as ViewGroup).children

                                mutableListOf<View>().apply childrens@{
                                    childrens.forEach {
                                        if (it is ViewGroup) add(0, it)

                                        if (it.tag == "lineView") {
                                            this@result.add(it as RingView)
                                        }
                                    }
                                }.also { addAll(it) }
                            }
                        }
                }
            }
    }

    private fun initRingColor() {
        // Needs at least three rings; fewer throws IndexOutOfBoundsException.
        ringViewList[0].setColor("#8F0783")
        ringViewList[1].setColor("#E47833")
        ringViewList[2].setColor("#3953FF")
    }

    /**
     * This is the selected meal tab, whose label names the meal that initViewData reports.
     */
    private var colorCache: MaterialTextView? = null
    private var obj: Any? = null
    /**
     * This multiplier scales every current value; for example, 120 at zoom 1.5 becomes 180.
     */
    private var mZoom = 1.0

    private fun initViewData(obj: Any?) {
        val userBodyElementNeeds = UserBodyElementNeeds.getInstance()
        // Falls back to the breakfast label until a tab has been selected.
        val currentMealState = colorCache?.text.let { it?.toString() ?: "早餐" }
        val userBasisData = UserBasisData.getInstance()
        val userHistoryBodyData = UserHistoryBodyData.getCurrentInstance()
        // Holds records for the selected meal on RecordFragment.recordCalendar, while
        // otherMealList holds every record for that date.
        val allMealList = UserEatFoodRecord.fromUserMealGetAllInstance(
            null, MealState.fromHintName(currentMealState), RecordFragment.recordCalendar
        )
        val otherMealList = UserEatFoodRecord.getAllInstanceFromDate(null, RecordFragment.recordCalendar)
        val allNutritionValue = UserBodyElementNeeds.getOneDayEnergy(userBasisData, userHistoryBodyData)
        // The meal's share of the daily energy is used only for the four macro targets below.
        val mealNutritionRatio = UserBodyElementNeeds.getMealDistribution(
            allNutritionValue, currentMealState
        )

        nutritionViewList.forEachIndexed { index, linearLayoutCompat ->
            val headText: TextView = linearLayoutCompat.findViewWithTag("headText")
            val tailText: TextView = linearLayoutCompat.findViewWithTag("tailText")
            val lineView: View = linearLayoutCompat.findViewWithTag("lineView")

            // An index outside nutritionList throws here, so the layout must not have more
            // nutrition rows than there are names.
            val currentName = nutritionList[index]
            // With no item, the recorded amounts are summed. Food or cookbook items report their
            // own amount. Any other type throws. All results are then scaled by mZoom.
            val currentValue: Double = when (obj) {
                null -> {
                    // 三大营养素与热量按当前餐种统计, 其余按当天全部记录统计
                    (if (currentName in listOf("热量", "蛋白质", "脂肪", "碳水化合物")) allMealList else otherMealList)
                        .sumOf { it.elementCount(currentName) }
                }

                is FoodIngredientsData -> {
                    obj.fromNameGetElement(currentName)
                }

                is CookbookData -> {
                    obj.fromNameGetElement(currentName)
                }

                else -> {
                    throw Exception("错误的类型: ${obj::class.simpleName}")
                }
            }.times(mZoom)
            // The four macros get targets scaled to the current meal. Other nutrients use the
            // daily needs, or 0.0 when no UserBodyElementNeeds instance exists.
            val nutritionVal: Double = when (currentName) {
                "热量" -> {
                    UserBodyElementNeeds.getNutritionDistribution(
                        userBasisData, mealNutritionRatio, currentName
                    )
                }

                "蛋白质" -> {
                    UserBodyElementNeeds.getNutritionDistribution(
                        userBasisData, mealNutritionRatio, currentName
                    )
                }

                "脂肪" -> {
                    UserBodyElementNeeds.getNutritionDistribution(
                        userBasisData, mealNutritionRatio, currentName
                    )
                }

                "碳水化合物" -> {
                    UserBodyElementNeeds.getNutritionDistribution(
                        userBasisData, mealNutritionRatio, currentName
                    )
                }

                else -> userBodyElementNeeds?.fromNameGetElement(currentName) ?: 0.0
            }
            val unit = Food.fromNameGetUnit(currentName)
            // The macros are shown as whole numbers and all other nutrients with one decimal
            // place.
            val decimalPlaces = when (currentName) {
                "蛋白质" -> 0
                "脂肪" -> 0
                "碳水化合物" -> 0
                else -> 1
            }

            headText.text = currentName
            tailText.text = "${roundToString(currentValue, decimalPlaces)}/${roundToString(nutritionVal, decimalPlaces)}$unit"

            // Progress is current divided by target, for example 30 of 60 gives 0.5. A zero target
            // draws 0 instead of dividing by zero, and values above 1 are passed on unchanged.
            when(lineView) {
                is LineView -> {
                    lineView
                        .setProgress(if (nutritionVal == 0.0) 0f else (currentValue / nutritionVal).toFloat())
                        .draw(activity, true)
                }

                is RingView -> {
                    lineView
                        .setProgress(if (nutritionVal == 0.0) 0f else (currentValue / nutritionVal).toFloat())
                        .draw(activity, true)
                }
            }
        }

        // The Analysis3 section is filled only for the records view and is hidden when showing a
        // single item.
        if (obj == null)
            findViewById<Analysis3>(R.id.analysis3).initViewData()
        else
            findViewById<Analysis3>(R.id.analysis3).visibility = View.GONE
    }

    fun changeZoom(zoom: Double) {
        this.mZoom = zoom

        // Reuses the item stored by initView, so only the scaling changes.
        initViewData(obj)
    }

    override fun onClick(v: View?) {
        val id = v?.id

        // Each later comparison runs only if the earlier ones failed, so at most one flag is true.
        // Clicks from other views, or a null view, match none and are ignored.
        val breakfast = id == findViewById<MaterialTextView>(R.id.breakfast).id
        val lunch = if (!breakfast) id == findViewById<MaterialTextView>(R.id.lunch).id else false
        val dinner = if (!breakfast && !lunch) id == findViewById<MaterialTextView>(R.id.dinner).id else false
        val other = if (!breakfast && !lunch && !dinner) id == findViewById<MaterialTextView>(R.id.other).id else false

        if (breakfast || lunch || dinner || other) {
            changeMealColor(v as MaterialTextView)
            initViewData(obj)
        }
    }

    /**
     * Greys the previously selected tab and highlights the new one. It stores the new tab so the
     * next data pass reads its label.
     */
    private fun changeMealColor(view: MaterialTextView) {
        colorCache?.setTextColor(Color.parseColor("#747474"))
        view.setTextColor(Color.parseColor("#00B176"))

        colorCache = view
    }
}

/**
 * The order must match the order of the nutrition rows in the layout. The first four names are the
 * macros whose targets depend on the selected meal.
 */
val nutritionList = listOf(
    "热量",
    "蛋白质",
    "脂肪",
    "碳水化合物",
    "烟酸",
    "维生素A",
    "维生素B1(硫胺素)",
    "维生素B2(核黄素)",
    "维生素C",
    "维生素E",
    "钙",
    "磷",
    "钾",
    "钠",
    "镁",
    "铁",
    "锌",
    "铜",
    "锰",
    "硒",
)
