/*
 * Shows a transparent full-screen dialog, anchored to the bottom, where the user picks a day, a
 * meal and an amount for one food, then saves it as an eating record. Tapping a meal row runs
 * changeCache and then changeFoodWeight. changeFoodWeight builds a UserEatFoodRecord with a
 * default amount and opens a weight picker whose confirmation replaces that record. The OK button
 * stamps the chosen day onto the record and inserts it, so a meal must be tapped first. While the
 * dialog exists, the host activity's add tab is drawn as selected.
 */
package com.lanvilio.app.data

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserEatFoodRecord
import com.lanvilio.app.data.enumClass.FoodClazzState
import com.lanvilio.app.data.enumClass.MealState
import com.lanvilio.app.util.CreateMultipleWheelViewUtil
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.view.RoundTextView
import com.lanvilio.app.view.WheelView
import java.util.Calendar
import java.util.Date

class AddFragment(private val activity: DataDetailsActivity, private val food: Any) : DialogFragment() {

    companion object {
        fun show(activity: DataDetailsActivity, food: Any) {
            AddFragment(activity, food).show(activity.supportFragmentManager, "AddFragment")
        }
    }

    /**
     * The meal row that is now highlighted; it stays null until the first tap and is used to undo
     * the previous row's styling.
     */
    private var cache: LinearLayoutCompat? = null

    /**
     * Throws when the fragment is created if no UserBasisData instance exists.
     */
    private val userBasisData = UserBasisData.getInstance()!!

    /**
     * Set only by changeFoodWeight, so it stays null until a meal is chosen and OK does nothing
     * before then.
     */
    private var userEatFoodRecord: UserEatFoodRecord? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_add_food_view, container)
    }

    override fun onStart() {
        super.onStart()
        // The window fills the screen with a fully transparent background, sits at the bottom and
        // dims nothing behind it.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
        dialog?.window?.run {
            val attr = dialog?.window?.attributes
            attr?.gravity = Gravity.BOTTOM
            attr?.dimAmount = 0.0F
            attributes = attr
        }
        // onStart runs again whenever the fragment becomes visible again, which rebuilds the wheel
        // and resets it to today.
        initWheelView()
        initMealView()
        view!!.findViewById<MaterialTextView>(R.id.cancel).setOnClickListener { dismiss() }
        view!!.findViewById<MaterialTextView>(R.id.ok).setOnClickListener {
            userEatFoodRecord?.run {
                // The day chosen on the wheel, whose index 14 is today
                val wheelView = view!!.findViewById<WheelView>(R.id.wheelView)
                // The offset is the picked index minus today's index, so index 16 gives today plus
                // two days and index 0 gives 14 days back.
                represent_date = Calendar.getInstance().apply {
                    add(Calendar.DAY_OF_MONTH, wheelView.getStringDataList().indexOf(wheelView.selectItemValue) - 14)
                }.time
                // insert is called on the record itself, and dismiss runs only if insert returns
                // normally.
                insert()
                dismiss()
            }
        }
        arrayOf<LinearLayoutCompat?>(
            view?.findViewById(R.id.exit3),
            view?.findViewById(R.id.exit4)
        ).forEach { it!!.setOnClickListener { dismiss() } }
        // Marks the activity's add tab as selected; onDestroy puts back the unselected image and
        // grey text.
        activity.findViewById<AppCompatImageView>(R.id.navAddImage).setImageResource(R.drawable.image_add_select)
        activity.findViewById<TextView>(R.id.navAddText).setTextColor(Color.parseColor("#61D3AD"))
    }

    private fun initWheelView() {
        // The start is 15 days back and each element adds a day before formatting, so the 30
        // labels run from today minus 14 to today plus 15 and today lands at index 14. Thirty
        // consecutive days never repeat a month-and-day pair, so every label is unique.
        val lastDay = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -15) }
        val day = MutableList(30) { lastDay.apply { add(Calendar.DAY_OF_MONTH, 1) }.run {
            "${get(Calendar.MONTH) + 1}月${get(Calendar.DAY_OF_MONTH)}日"
        } }
        view!!.findViewById<WheelView>(R.id.wheelView).initDataList(day)
        // Today's label is looked up in the list rather than assumed, and the match puts the wheel
        // at index 14.
        val currentDay = Calendar.getInstance().apply { time = Date() }.run {
            "${get(Calendar.MONTH) + 1}月${get(Calendar.DAY_OF_MONTH)}日"
        }
        view!!.findViewById<WheelView>(R.id.wheelView).scrollListToPos(day.indexOf(currentDay))
    }

    private fun initMealView() {
        arrayOf(
            view?.findViewById<LinearLayoutCompat>(R.id.breakfastOnClick)!!,
            view?.findViewById<LinearLayoutCompat>(R.id.lunchOnClick)!!,
            view?.findViewById<LinearLayoutCompat>(R.id.dinnerOnClick)!!,
            view?.findViewById<LinearLayoutCompat>(R.id.otherOnClick)!!
        ).forEach {
            // Each row passes itself to changeCache rather than the click's view argument.
            it.setOnClickListener { _ -> changeCache(it) }
        }
    }

    /**
     * The OK text turns green once any meal is picked. The previous row is greyed and its weight
     * badge hidden before the new row is styled, so only one row shows a weight at a time.
     */
    private fun changeCache(it: LinearLayoutCompat) {
        view!!.findViewById<MaterialTextView>(R.id.ok).setTextColor(Color.parseColor("#00B176"))
        cache?.findViewWithTag<MaterialTextView>("text")?.setTextColor(Color.parseColor("#747474"))
        cache?.findViewWithTag<RoundTextView>("weight")?.visibility = View.GONE
        it.findViewWithTag<MaterialTextView>("text")?.setTextColor(Color.parseColor("#00B176"))
        it.findViewWithTag<RoundTextView>("weight")?.visibility = View.VISIBLE
        cache = it
        // The meal name comes from the row's tagged label; a row without one counts as 其它.
        changeFoodWeight(it.findViewWithTag<MaterialTextView>("text")?.text?.toString() ?: "其它")
    }

    // Opens the weight picker for the food and records a default amount for the selected meal
    private fun changeFoodWeight(meal: String) {
        // The picker and the record kind depend on food's runtime type, and anything other than an
        // ingredient or a cookbook throws.
        when (food) {
            is FoodIngredientsData -> {
                CreateMultipleWheelViewUtil.createRawFoodWeightSelectDialog(activity, food)
                    .setWheelViewInitSelect(mInitSelect)
                    .setOkEvent { value1, value2, value3 ->
                        val r = value1.toDouble() + value2.toDouble()
                        cache?.findViewWithTag<RoundTextView>("weight")?.textView?.text = roundToString(r, 1) + value3
                        userEatFoodRecord = UserEatFoodRecord.createDefaultInstance(
                            userBasisData,
                            Date(),
                            FoodClazzState.INGREDIENTS,
                            food.client_id,
                            r,
                            value3,
                            MealState.fromHintName(meal)
                        )
                    }.show()
                // This runs right after the picker opens, so until the user confirms, the record
                // holds 100 of the food's base unit; confirming replaces it.
                cache?.findViewWithTag<RoundTextView>("weight")?.textView?.text = "100${food.food_basis_unit}"
                userEatFoodRecord = UserEatFoodRecord.createDefaultInstance(
                    userBasisData,
                    Date(),
                    FoodClazzState.INGREDIENTS,
                    food.client_id,
                    100.0,
                    food.food_basis_unit.hintName,
                    MealState.fromHintName(meal)
                )
            }
            is CookbookData -> {
                CreateMultipleWheelViewUtil.createCookbookWeightSelectDialog(food, mInitSelect)
                    .setOkEvent { selectValue1, selectValue2, selectValue3, _ ->
                        val r = selectValue1.toDouble() + selectValue2.toDouble()
                        cache?.findViewWithTag<RoundTextView>("weight")?.textView?.text = roundToString(r, 1) + selectValue3
                        userEatFoodRecord = UserEatFoodRecord.createDefaultInstance(
                            userBasisData,
                            Date(),
                            FoodClazzState.COOKBOOK,
                            food.client_id,
                            r,
                            selectValue3,
                            MealState.fromHintName(meal)
                        )
                    }.show(activity)
                // The cookbook default is one portion, which is also replaced if the picker is
                // confirmed.
                cache?.findViewWithTag<RoundTextView>("weight")?.textView?.text = "1.0份"
                userEatFoodRecord = UserEatFoodRecord.createDefaultInstance(
                    userBasisData,
                    Date(),
                    FoodClazzState.COOKBOOK,
                    food.client_id,
                    1.0,
                    "份",
                    MealState.fromHintName(meal)
                )
            }
            else -> throw Exception("错误的类型: ${food::class.simpleName}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Restores the add tab's unselected image and text colour.
        activity.findViewById<AppCompatImageView>(R.id.navAddImage).setImageResource(R.drawable.image_add_)
        activity.findViewById<TextView>(R.id.navAddText).setTextColor(Color.parseColor("#ABABAB"))
    }

}
