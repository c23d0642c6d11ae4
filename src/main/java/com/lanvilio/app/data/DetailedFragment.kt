/*
 * Shows one cookbook entry's ingredient amounts and preparation steps in a full-screen,
 * bottom-anchored dialog over DataDetailsActivity. It also highlights that activity's navDetailed
 * tab while the dialog is open. The companion show creates the fragment and hands it to the
 * activity's fragment manager. onCreateView inflates the layout, onStart styles the window and
 * fills the views, and onDestroy restores the tab's idle icon and grey colour.
 */
package com.lanvilio.app.data

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.CookbookFoodPart
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.util.roundToString

class DetailedFragment(private val activity: DataDetailsActivity,
private val food: CookbookData) : DialogFragment()
{
	/**
	 * Looked up once, when the fragment is constructed, by the entry's client_id. The adapter
	 * keeps this same list for the fragment's lifetime.
	 */
	private val dataList = CookbookFoodPart.fromCookbookIdGetInstance(id = food.client_id)
	private val dataListAdapter = Adapter(dataList)
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
	{
		return inflater.inflate(R.layout.dialog_fragment_food_part_view, container)
	}
	
	override fun onStart()
	{
		super.onStart()
		// Width and height fill the screen, and the transparent background lets the inflated
		// layout draw its own shape.
		this.dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
		this.dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		// Reads the window's attributes, sets bottom gravity and no dimming, then assigns them
		// back so the window applies the change.
		this.dialog?.window?.let {
			with (this.dialog?.window?.attributes) {
				this?.gravity = Gravity.BOTTOM
				this?.dimAmount = 0f
				it.attributes = this
			}
		}
		// Runs here rather than in the constructor because requireView only succeeds once
		// onCreateView has returned a view.
		initListView()
		// Turn literal "\n" sequences in the stored steps into real line breaks
		requireView().findViewById<MaterialTextView>(R.id.practice).text = food.cookbook_production_steps.split("\\\\n".toRegex()).joinToString("\n")
		// Both exit views dismiss the dialog, which leads to onDestroy restoring the tab.
		arrayOf(
			requireView().findViewById<LinearLayoutCompat>(R.id.exit1), // Exit button
			requireView().findViewById<LinearLayoutCompat>(R.id.exit2)
		).forEach {
			it.setOnClickListener { this.dismiss() }
		}
		// The tab highlight is set on every onStart, and onDestroy undoes it.
		activity.findViewById<AppCompatImageView>(R.id.navDetailedImage).setImageResource(R.drawable.image_detailed_select)
		activity.findViewById<TextView>(R.id.navDetailedText).setTextColor(Color.parseColor("#61D3AD"))
	}
	
	override fun onDestroy()
	{
		super.onDestroy()
		activity.findViewById<AppCompatImageView>(R.id.navDetailedImage).setImageResource(R.drawable.image_detailed)
		activity.findViewById<TextView>(R.id.navDetailedText).setTextColor(Color.parseColor("#ABABAB"))
	}
	
	private fun initListView()
	{
		requireView().findViewById<RecyclerView>(R.id.listView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.listView).adapter = dataListAdapter
	}
	
	private inner class Adapter(private val list: List<CookbookFoodPart>) : RecyclerView.Adapter<Adapter.ViewHolder>()
	{
		inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
		{
			val foodName: TextView
			val foodWeight: TextView
			
			init
			{
				foodName = view.findViewById(R.id.foodName)
				foodWeight = view.findViewById(R.id.foodWeight)
			}
		}
		
		override fun getItemCount(): Int = list.count()
		
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			
			return ViewHolder(
				LayoutInflater.from(parent.context).inflate(
					R.layout.list_item_food_part_info,
					parent,
					false
				)
			)
		}
		
		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			val currentItem = list[position]
			// If no ingredient matches food_id, the name is null and the row shows no name.
			holder.foodName.text = FoodIngredientsData.getInstanceFromId(id = currentItem.food_id)?.food_name
			// The unit is appended straight after the rounded amount, with no space between them.
			holder.foodWeight.text = currentItem.food_value.roundToString(1) + currentItem.food_unit
		}
	}
	
	companion object {
    fun show(activity: DataDetailsActivity, food: CookbookData) {
      DetailedFragment(activity, food).show(activity.supportFragmentManager, "DetailedFragment")
    }
  }
}
