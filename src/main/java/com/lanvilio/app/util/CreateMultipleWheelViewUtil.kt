/*
 * Builds weight pickers made of three scrolling wheels (a whole-number part, a tenths part and a
 * unit) and shows the chosen amount with its calorie figure as the wheels move. The raw-ingredient
 * dialog inflates its own layout and fills the wheels in onStart. It keeps the latest choice of
 * each wheel in mInitSelect and hands the three strings to the callback from setOkEvent when OK is
 * tapped. Its builder methods return the dialog, so callers chain setOkEvent and
 * setWheelViewInitSelect before show(). The cookbook picker is instead assembled from
 * MultipleWheelView, with servings as the only unit.
 */
package com.lanvilio.app.util

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.FoodIngredientsExpandUnit
import com.lanvilio.app.foodUnitActivity.FoodUnitShowActivity
import com.lanvilio.app.view.MultipleWheelView
import com.lanvilio.app.view.WheelView

/**
 * 创建多个WheelView的工具类
 */
object CreateMultipleWheelViewUtil {
    /**
     * Dialog that reads rawFoodData and that food's expand units to fill the unit wheel and
     * convert chosen amounts; activity supplies the fragment manager for show() and is the start
     * point for the customize screen.
     */
    class RawFoodWeightSelectDialog(
        private val activity: BaseActivity, private val rawFoodData: FoodIngredientsData
    ) : DialogFragment() {
        private val mTitle = "食材重量选择"

        /**
         * Whole-number wheel values "0" to "1999" as strings; onStart matches initial values
         * against these exact strings with indexOf, so a value such as "100.0" would not be found.
         */
        private val mList1 = ArrayList<String>(2000).apply {
            for (i in 0 until 2000) {
                add("$i")
            }
        }
        /**
         * Tenths wheel: i / 10.0 gives "0.0", "0.1" up to "0.9", which is added to the
         * whole-number value to form the amount.
         */
        private val mList2 = ArrayList<String>(10).apply {
            for (i in 0 until 10) {
                add("${i / 10.0}")
            }
        }
        /**
         * Unit wheel: the basis unit's hintName is first, and choosing it means no conversion in
         * changeShowText; this food's expand unit names follow in the order returned. The list is
         * filled once, when the dialog object is created.
         */
        private val mList3 = ArrayList<String>(10).apply {
            add(rawFoodData.food_basis_unit.hintName)
            val allInstance = FoodIngredientsExpandUnit.fromFoodIdGetAllInstance(null, rawFoodData.client_id)
            allInstance.forEach {
                add(it.food_expand_name)
            }
        }
        /**
         * Selection per wheel, indexed 0 to 2; each listener overwrites its own slot as its wheel
         * moves, so a later onStart scrolls back to the last chosen values rather than these
         * defaults.
         */
        private var mInitSelect: MutableList<String> =
            mutableListOf("100", "0.0", rawFoodData.food_basis_unit.hintName)
        private var mOkEvent: ((String, String, String) -> Unit)? = null

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.dialog_fragment_multiple_wheel_view, container, false)
        }

        override fun onStart() {
            super.onStart()
            //配置启动的窗口样式
            val window = dialog?.window
            val windowParams = window?.attributes
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
            dialog?.window?.attributes = windowParams

            //初始化WheelView
            requireView().findViewById<MaterialTextView>(R.id.titleView).text = mTitle
            requireView().findViewById<WheelView>(R.id.wheelView_1).initDataList(mList1)
            requireView().findViewById<WheelView>(R.id.wheelView_2).initDataList(mList2)
            requireView().findViewById<WheelView>(R.id.wheelView_3).initDataList(mList3)

            //初始化选择与点击事件
            requireView().findViewById<WheelView>(R.id.wheelView_1).setSelectItemIndexChangeListener {
                val selectValue_1 = requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue
                val selectValue_2 = requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue
                val selectValue_3 = requireView().findViewById<WheelView>(R.id.wheelView_3).selectItemValue
                val tempSelectText = requireView().findViewById<MaterialTextView>(R.id.showText)
                changeShowText(selectValue_1, selectValue_2, selectValue_3, tempSelectText)
                mInitSelect[0] = requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue
                printlnDebug(
                    "mInitSelect-1",
                    requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue,
                    requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue,
                    requireView().findViewById<WheelView>(R.id.wheelView_3).selectItemValue,
                    it
                )
            }
            requireView().findViewById<WheelView>(R.id.wheelView_2).setSelectItemIndexChangeListener {
                val selectValue_1 = requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue
                val selectValue_2 = requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue
                val selectValue_3 = requireView().findViewById<WheelView>(R.id.wheelView_3).selectItemValue
                val tempSelectText = requireView().findViewById<MaterialTextView>(R.id.showText)
                changeShowText(selectValue_1, selectValue_2, selectValue_3, tempSelectText)
                mInitSelect[1] = requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue
                printlnDebug(
                    "mInitSelect-2",
                    requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue,
                    requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue,
                    requireView().findViewById<WheelView>(R.id.wheelView_3).selectItemValue
                )
            }
            requireView().findViewById<WheelView>(R.id.wheelView_3).setSelectItemIndexChangeListener {
                val selectValue_1 = requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue
                val selectValue_2 = requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue
                val selectValue_3 = requireView().findViewById<WheelView>(R.id.wheelView_3).selectItemValue
                val tempSelectText = requireView().findViewById<MaterialTextView>(R.id.showText)
                changeShowText(selectValue_1, selectValue_2, selectValue_3, tempSelectText)
                mInitSelect[2] = requireView().findViewById<WheelView>(R.id.wheelView_3).selectItemValue
                //单位为克或毫升时使用0-1999的数值列表,其他单位使用0-19
                when (requireView().findViewById<WheelView>(R.id.wheelView_3).selectItemValue) {
                    "克", "毫升" -> {
                        requireView().findViewById<WheelView>(R.id.wheelView_1).changeDataList(mList1, false)
                        requireView().findViewById<WheelView>(R.id.wheelView_2).changeDataList(mList2, false)
                    }
                    else -> {
                        requireView().findViewById<WheelView>(R.id.wheelView_1).changeDataList(ArrayList<String>(20).apply {
                            for (i in 0 until 20) {
                                add("$i")
                            }
                        }, false)
                        requireView().findViewById<WheelView>(R.id.wheelView_2).changeDataList(ArrayList<String>(10).apply {
                            for (i in 0 until 10) {
                                add("${i / 10.0}")
                            }
                        }, false)
                    }
                }
                printlnDebug(
                    "mInitSelect-3",
                    requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue,
                    requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue,
                    requireView().findViewById<WheelView>(R.id.wheelView_3).selectItemValue
                )
            }
            requireView().findViewById<MaterialTextView>(R.id.customize).visibility = View.VISIBLE
            // Customize opens FoodUnitShowActivity for this food and closes the dialog.
            requireView().findViewById<MaterialTextView>(R.id.customize).setOnClickListener {
                FoodUnitShowActivity.startActivity(activity, rawFoodData)
                dismiss()
            }
            requireView().findViewById<MaterialTextView>(R.id.cancel).setOnClickListener { dismiss() }
            // OK passes the raw strings of the three wheels, unit included, to mOkEvent if one is
            // set, then closes; no conversion or calorie calculation happens here.
            requireView().findViewById<MaterialTextView>(R.id.ok).setOnClickListener {
                val selectValue_1 = requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue
                val selectValue_2 = requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue
                val selectValue_3 = requireView().findViewById<WheelView>(R.id.wheelView_3).selectItemValue
                mOkEvent?.invoke(selectValue_1, selectValue_2, selectValue_3)
                dismiss()
            }
            // Initial positions come from mInitSelect. getOrNull falls back to each list's first
            // entry when setWheelViewInitSelect was given fewer than three values, while a value
            // missing from its list makes indexOf return -1, which is passed to scrollListToPos as
            // is.
            requireView().findViewById<WheelView>(R.id.wheelView_1)
                .scrollListToPos(mList1.indexOf(mInitSelect.getOrNull(0) ?: mList1[0]))
            requireView().findViewById<WheelView>(R.id.wheelView_2)
                .scrollListToPos(mList2.indexOf(mInitSelect.getOrNull(1) ?: mList2[0]))
            requireView().findViewById<WheelView>(R.id.wheelView_3)
                .scrollListToPos(mList3.indexOf(mInitSelect.getOrNull(2) ?: mList3[0]))
        }

        /**
         * Stores the callback and returns this for chaining; it is read only when OK is clicked.
         */
        fun setOkEvent(func: (value1: String, value2: String, value3: String) -> Unit): RawFoodWeightSelectDialog {
            this.mOkEvent = func
            return this
        }

        /**
         * Replaces the initial selection with a mutable copy; it only affects the wheels if set
         * before onStart, where the scrolling happens.
         */
        fun setWheelViewInitSelect(list: List<String>): RawFoodWeightSelectDialog {
            mInitSelect = list.toMutableList()
            return this
        }

        /**
         * 刷新展示的重量与卡路里含量
         */
        private fun changeShowText(
            value1: String?,
            value2: String?,
            value3: String?,
            tempSelectText: MaterialTextView
        ) {
            // Nothing is shown until all three wheels report a value.
            if (value1 != null && value2 != null && value3 != null) {
                // Example: "12" plus "0.5" gives 12.5; for a unit other than the basis unit this
                // is multiplied by that unit's conversion, so a factor of 50 gives 625 in the
                // basis unit.
                var weight = value1.toDouble() + value2.toDouble()
                if (value3 != rawFoodData.food_basis_unit.hintName) {
                    weight *= FoodIngredientsExpandUnit.fromFoodIdAndUnitGetConversion(
                        null,
                        rawFoodData.client_id,
                        value3
                    )
                }
                // The 热量 value is treated as a per-100 figure for the basis unit: 625 with 热量 200
                // gives 1250 kcal. The text always shows the weight in the basis unit's hintName,
                // rounded to two places.
                val calory = rawFoodData.fromNameGetElement("热量") * weight / 100.0
                tempSelectText.text =
                    "${rawFoodData.food_name}: ${weight.roundToString(2)}${rawFoodData.food_basis_unit.hintName}    卡路里: ${calory.roundToString(2)}kcal"
            }
        }

        /**
         * Shows with tag "MultipleWheelView" on the activity's supportFragmentManager.
         */
        fun show() {
            show(activity.supportFragmentManager, "MultipleWheelView")
        }
    }

    /**
     * 创建食材重量选择Dialog
     */
    fun createRawFoodWeightSelectDialog(
        activity: BaseActivity,
        rawFoodData: FoodIngredientsData
    ): RawFoodWeightSelectDialog {
        // Only constructs the dialog; the caller attaches callbacks and initial values, then calls
        // show().
        return RawFoodWeightSelectDialog(activity, rawFoodData)
    }

    /**
     * 创建菜谱份量选择的MultipleWheelView
     */
    fun createCookbookWeightSelectDialog(
        cookbookData: CookbookData,
        mInitSelect: List<String> = listOf("1", "0.0", "份")
    ): MultipleWheelView {
        // Servings wheels: 0 to 19 whole portions, tenths, and the single unit "份". mInitSelect
        // must hold at least three entries, since indexes 0 to 2 are read directly.
        return MultipleWheelView().setWheelViewInitList(
            ArrayList<String>(20).apply {
                for (i in 0 until 20) {
                    add("$i")
                }
            },
            ArrayList<String>(10).apply {
                for (i in 0 until 10) {
                    add("${i / 10.0}")
                }
            },
            listOf("份"))
            .setWheelViewInitSelect(mInitSelect[0], mInitSelect[1], mInitSelect[2])
            .setWheelViewSelectEvent { value1, value2, value3, tempSelectText ->
                val weight = (value1?.toDouble() ?: 0.0) + (value2?.toDouble() ?: 0.0)
                // Unlike the ingredient dialog there is no division by 100: 热量 is multiplied by
                // the servings directly, so "1" plus "0.5" is 1.5 servings, and with 热量 300 that
                // gives 450 千卡; a null wheel value counts as 0.0.
                val calory = cookbookData.fromNameGetElement("热量") * weight
                tempSelectText.text =
                    "${cookbookData.cookbook_name}: ${weight.roundToString(1)}份    卡路里: ${calory.roundToString(2)}千卡"
            }
    }
}
