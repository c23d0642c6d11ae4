/*
 * Lets the user define a custom unit for one food, given as a name and how much of the food's base
 * unit (mass or volume) one such unit equals, and saves it as a FoodIngredientsExpandUnit. The
 * food arrives through a static field that startActivity sets before launching, and onCreate
 * closes the screen when that field is unset. onCreate then sets labels and hints by the food's
 * base unit. The title bar's right button checks both fields, inserts the new unit for the current
 * user and closes the screen.
 */
package com.lanvilio.app.foodUnitActivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.FoodIngredientsExpandUnit
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.enumClass.FoodBasisUnitState
import com.lanvilio.app.util.isDouble
import com.lanvilio.app.util.toast
import com.lanvilio.app.view.TitleView

class CreateUserFoodUnitActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_user_food_unit)
        // Restored after the process was killed: the food is gone, so the screen closes.
        if (!isSet()) { finish(); return }
        findViewById<TitleView>(R.id.titleView).findViewById<MaterialTextView>(R.id.title).text =
            "自定义${rawFood.food_name}的单位"
        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
        // The checks run in order (name filled, amount filled, amount numeric), and the first
        // failure shows a toast and keeps the screen open with the input intact.
        findViewById<TitleView>(R.id.titleView).setRightViewClickListener {
            val unitName = findViewById<AppCompatEditText>(R.id.unitNameHint).text.toString()
            val unitConversion =
                findViewById<AppCompatEditText>(R.id.numberConversion).text.toString()
            if (unitName.trim() == "") {
                toast("单位名称未填写!")
                return@setRightViewClickListener
            }
            if (unitConversion.trim() == "") {
                // The message reuses the label text set in the when block below, so it names the
                // mass or the volume field depending on the food; that block runs in onCreate
                // before any click can happen.
                toast("${findViewById<MaterialTextView>(R.id.unitWeight).text}未填写!")
                return@setRightViewClickListener
            }
            if (!unitConversion.trim().isDouble()) {
                toast("${findViewById<MaterialTextView>(R.id.unitWeight).text}必须为数字")
                return@setRightViewClickListener
            }
            // For example, name cup and amount 300 on an ML food create a unit worth 300.0 of the
            // base unit, linked to the food by its client_id.
            val foodIngredientsExpandUnit = FoodIngredientsExpandUnit.createDefaultInstance(
                UserBasisData.getInstance()!!,
                rawFood.client_id,
                unitName,
                unitConversion.toDouble()
            )
            // Saved before closing; the list screen reloads in its onResume, so the new unit shows
            // there when the user returns.
            foodIngredientsExpandUnit.insert()
            finish()
        }
        // Units other than G and ML keep the layout's default hints and labels.
        when (rawFood.food_basis_unit) {
            FoodBasisUnitState.G -> {
                findViewById<AppCompatEditText>(R.id.unitNameHint).hint = "如个, 条..."
                findViewById<MaterialTextView>(R.id.unitWeight).text = "单位换算的质量"
                findViewById<AppCompatEditText>(R.id.numberConversion).hint = "如100"
                findViewById<MaterialTextView>(R.id.numberUnit).text =
                    rawFood.food_basis_unit.hintName
            }
            FoodBasisUnitState.ML -> {
                findViewById<AppCompatEditText>(R.id.unitNameHint).hint = "如杯子, 碗..."
                findViewById<MaterialTextView>(R.id.unitWeight).text = "单位换算的体积"
                findViewById<AppCompatEditText>(R.id.numberConversion).hint = "如300"
                findViewById<MaterialTextView>(R.id.numberUnit).text =
                    rawFood.food_basis_unit.hintName
            }
            else -> {
            }
        }

    }

    companion object {
        /**
         * Set only by startActivity and read in onCreate, so it must be assigned before this
         * activity is created; unassigned, the screen closes.
         */
        private lateinit var rawFood: FoodIngredientsData
        /** False when the system restores this screen in a new process, where startActivity never ran. */
        private fun isSet() = ::rawFood.isInitialized

        /**
         * Replaces any food stored by an earlier call, so the screen created next shows the food
         * from the latest call.
         */
        fun startActivity(activity: Activity, rawFood: FoodIngredientsData) {
            this.rawFood = rawFood
            activity.startActivity(
                Intent(
                    activity,
                    CreateUserFoodUnitActivity::class.java
                )
            )
        }
    }
}
