/*
 * Searches food ingredients and cookbook recipes as the user types, and lists the matches. The
 * SearchView reports text changes and submits to this activity. The activity rebuilds the shared
 * dataList from queryText and tells dataListAdapter to redraw. The adapter holds that same list
 * object, so it must be notified after every change. Each row takes its image, name and calorie
 * label from whether the item is an ingredient or a recipe, and tapping a row opens
 * DataDetailsActivity for that item.
 */
package com.lanvilio.app.activity.homeFragmentToActivity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.interface_.Food
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.util.toast

class SearchActivity : BaseActivity(), SearchView.OnQueryTextListener {

	companion object {
		fun startActivity(activity: BaseActivity) {
			activity.startActivity(
				Intent(
					activity,
					SearchActivity::class.java
				)
			)
		}
	}

	/**
	 * Owned by the activity and shared by reference with dataListAdapter. Only the query callbacks
	 * change it, and each change is followed by notifyDataSetChanged.
	 */
	private val dataList = mutableListOf<Food>()
	private val dataListAdapter = Adapter(dataList)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_search)
		initSearchView()
		initListView()
		findViewById<MaterialTextView>(R.id.cancel).setOnClickListener {
			finish()
		}
	}

	private fun initSearchView() {
		findViewById<SearchView>(R.id.searchView).apply {
			setOnQueryTextListener(this@SearchActivity)
			// Focuses the search box on open so typing can start at once.
			requestFocus()
		}
	}

	private fun initListView(){
		findViewById<RecyclerView>(R.id.listView).apply {
			layoutManager = LinearLayoutManager(this@SearchActivity)
			adapter = dataListAdapter
		}
	}

	/**
	 * Returns ingredient matches followed by recipe matches. number is passed to each search
	 * separately, so up to twice that many items can come back. Blank or whitespace-only text
	 * returns an empty list without searching.
	 */
	private fun queryText(text: String, number: Int = 512): List<Food> {
		return if (text.trim().isEmpty()) {
			emptyList()
		} else {
			// Put a "%" wildcard between every character for a fuzzy match
			val keyword = text.trim().split("").joinToString("%")
			val list1 = FoodIngredientsData.searchFood(null, keyword, number)
			val list2 = CookbookData.searchFood(null, keyword, number)
			list1 + list2
		}
	}


	/**
	 * Live search caps each source at 60, so it shows at most 120 rows. Blank text skips the
	 * update and leaves the previous results on screen. Returning true marks the event handled.
	 */
	override fun onQueryTextChange(newText: String?): Boolean {
		if (newText != null && newText.trim() != "") {
			dataList.clear()
			dataList.addAll(queryText(newText, 60))
			dataListAdapter.notifyDataSetChanged()
		}
		return true
	}

	/**
	 * The list is cleared first. A search with no results therefore shows an empty list plus a
	 * toast, while a hit hides the keyboard and drops focus before filling the list.
	 */
	override fun onQueryTextSubmit(query: String?): Boolean {
		if (query != null && query.trim() != "") {
			dataList.clear()
			val keyword = query.trim().split("").joinToString("%")
			val list = queryText(keyword)
			if(list.isEmpty()){
				toast("查询无结果")
			}else{
				val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
				inputMethodManager.hideSoftInputFromWindow(findViewById<SearchView>(R.id.searchView).windowToken,0)
				findViewById<SearchView>(R.id.searchView).clearFocus()
				dataList.addAll(list)
			}
			dataListAdapter.notifyDataSetChanged()
		}
		return true
	}

	private inner class Adapter(private val list: List<Food>) : RecyclerView.Adapter<Adapter.ViewHolder>() {

		override fun getItemCount(): Int = list.size

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_food_info, parent, false)
			return ViewHolder(view)
		}

		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			// Rows are typed by the concrete class of each Food. Any other implementation throws
			// here, so a new Food type needs its own branch.
			when(val food = list[position]){
				is FoodIngredientsData -> { // 食材
					// Sets the placeholder drawable first, then the bitmap looked up by the image
					// md5 and the creator id.
					holder.foodImage.setImageResource(R.drawable.app_image)
					holder.foodImage.setImageBitmap(
						ImageData.getFoodImageBitmap(
							food.food_image_md5,
							food.creator_user_id
						)
					)
					holder.foodName.text = food.food_name
					// Ingredient calories are labelled per 100 grams; recipe calories below are
					// labelled per serving.
					holder.foodInfo.text = food.fromNameGetElement("热量").roundToString(2) + "千卡/100克"
					// The listener is set on every bind, so a recycled row opens the item it now
					// shows.
					holder.item.setOnClickListener {
						DataDetailsActivity.startActivity(this@SearchActivity,food)
					}
				}
				is CookbookData -> {
					holder.foodImage.setImageResource(R.drawable.app_image)
					holder.foodImage.setImageBitmap(
						ImageData.getFoodImageBitmap(
							food.cookbook_image_md5,
							food.creator_user_id
						)
					)
					holder.foodName.text = food.cookbook_name
					holder.foodInfo.text = food.fromNameGetElement("热量").roundToString(2) + "千卡/份"
					holder.item.setOnClickListener {
						DataDetailsActivity.startActivity(this@SearchActivity,food)
					}
				}
				else -> {
					throw Exception("错误的类型, 必须是类FoodData 或 类CookbookData")
				}
			}
		}

		inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
			val item: LinearLayoutCompat = view.findViewById(R.id.item)
			val foodImage: ImageView = view.findViewById(R.id.foodImage)
			val foodName: TextView = view.findViewById(R.id.foodName)
			val foodInfo: TextView = view.findViewById(R.id.foodInfo)

			init {
				// Hides the carbohydrate/protein/fat box once per inflated view, since search rows
				// show only calories.
				view.findViewById<LinearLayoutCompat>(R.id.carbohydrates_protein_fat_box).visibility = View.GONE
			}
		}

	}

}
