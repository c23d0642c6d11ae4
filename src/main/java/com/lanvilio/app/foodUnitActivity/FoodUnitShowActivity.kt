/*
 * Shows the units defined for one food in two lists: official units, whose creator id is 0, and
 * units made by users. The food arrives through a static field that startActivity sets, and
 * onCreate closes the screen when that field is unset. Otherwise onCreate wires the title bar,
 * whose right button opens CreateUserFoodUnitActivity for the same food, and attaches one adapter
 * to each RecyclerView. initListData reloads both lists by the food's client_id in onCreate and
 * again in every onResume, so units added on the create screen appear on return.
 */
package com.lanvilio.app.foodUnitActivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.FoodIngredientsExpandUnit
import com.lanvilio.app.view.TitleView

class FoodUnitShowActivity : BaseActivity() {
    /**
     * Filled in place by initListData and never reassigned, because each adapter keeps a reference
     * to one of these lists.
     */
    private val officialFoodUnitList = mutableListOf<FoodIngredientsExpandUnit>()
    private val noOfficialFoodUnitList = mutableListOf<FoodIngredientsExpandUnit>()

    /**
     * Both adapters read rawFood, so they are built on first use in onCreate, after the check that
     * startActivity has set it.
     */
    private val officialFoodUnitListAdapter by lazy {
        Adapter(officialFoodUnitList, rawFood.food_basis_unit.hintName)
    }
    private val noOfficialFoodUnitListAdapter by lazy {
        Adapter(noOfficialFoodUnitList, rawFood.food_basis_unit.hintName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food_unit_show)
        // Restored after the process was killed: the food is gone, so the screen closes.
        if (!isSet()) { finish(); return }
        findViewById<TitleView>(R.id.titleView).findViewById<MaterialTextView>(R.id.title).text =
            rawFood.food_name + "的单位"
        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
        // Passes this screen's food on; the create screen stores it in its own static field.
        findViewById<TitleView>(R.id.titleView).setRightViewClickListener {
            CreateUserFoodUnitActivity.startActivity(this, rawFood)
        }
        findViewById<RecyclerView>(R.id.official).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.official).adapter = officialFoodUnitListAdapter
        findViewById<RecyclerView>(R.id.noOfficial).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.noOfficial).adapter = noOfficialFoodUnitListAdapter
        // On first launch the lists load here and then again in the onResume that follows.
        initListData()
    }

    /**
     * Reloading here picks up a unit inserted on the create screen once that screen finishes and
     * this one comes back.
     */
    override fun onResume() {
        super.onResume()
        initListData()
    }

    private fun initListData() {
        // Cleared and refilled rather than replaced, since the adapters read these same list
        // objects.
        officialFoodUnitList.clear()
        noOfficialFoodUnitList.clear()
        // Units whose creator id is 0 are the official ones
        val expandUnitList =
            FoodIngredientsExpandUnit.fromFoodIdGetAllInstance(null, rawFood.client_id)
                .groupBy { it.creator_user_id == 0 }
        // groupBy leaves out a key that has no matches, so a food with only user units has no true
        // entry and gets an empty list here. Example: creator ids 0, 0 and 7 give two official
        // units and one user unit.
        officialFoodUnitList.addAll(expandUnitList[true] ?: listOf())
        noOfficialFoodUnitList.addAll(expandUnitList[false] ?: listOf())
        // The whole data set is redrawn because any number of items may have been added or
        // removed.
        officialFoodUnitListAdapter.notifyDataSetChanged()
        noOfficialFoodUnitListAdapter.notifyDataSetChanged()
        // An empty list is hidden instead of being left as a blank area.
        findViewById<RecyclerView>(R.id.official).visibility =
            if (officialFoodUnitList.isNotEmpty()) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.noOfficial).visibility =
            if (noOfficialFoodUnitList.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Bound to a list it never copies, so it shows whatever initListData last put there. unitEnd
     * is the base unit's hintName, added after each amount.
     */
    private inner class Adapter(
        private val list: List<FoodIngredientsExpandUnit>,
        private val unitEnd: String
    ) :
        RecyclerView.Adapter<Adapter.ViewHolder>() {

        override fun getItemCount(): Int = list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_food_unit_info, parent, false)
            )

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.unitName.text = list[position].food_expand_name
            // A unit_conversion of 100.0 is shown as 100.0 followed by unitEnd, because Double's
            // string form keeps the decimal.
            holder.numberConversion.text = "${list[position].unit_conversion}${unitEnd}"
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val unitName: TextView = view.findViewById(R.id.unitName)
            val numberConversion: TextView = view.findViewById(R.id.numberConversion)
        }
    }

    companion object {
        /**
         * Set only by startActivity before launch, and read again by initListData on each
         * onResume.
         */
        private lateinit var rawFood: FoodIngredientsData
        /** False when the system restores this screen in a new process, where startActivity never ran. */
        private fun isSet() = ::rawFood.isInitialized

        fun startActivity(activity: Activity, rawFood: FoodIngredientsData) {
            this.rawFood = rawFood
            activity.startActivity(
                Intent(
                    activity,
                    FoodUnitShowActivity::class.java
                )
            )
        }
    }
}
