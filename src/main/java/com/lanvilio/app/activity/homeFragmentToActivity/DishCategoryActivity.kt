/*
 * Shows a two-column grid of recipes filtered by one of four dish tags, and lets the user switch
 * between the tags. In onStart the four tag views get this activity as their click listener, and
 * the grid gets its layout manager and adapter; then the first tag is selected. onClick moves the
 * checked state to the clicked tag and calls initRecommendedDiet, which refills the shared
 * dataList in place. The inner Adapter holds that same list, so a data-changed notification is
 * enough to redraw the grid.
 */
package com.lanvilio.app.activity.homeFragmentToActivity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.ApplicationController
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.CookbookTag
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.util.dp2px
import com.lanvilio.app.util.getStartOfDay
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.view.CheckedTextView
import com.lanvilio.app.view.ListView
import com.lanvilio.app.view.TitleView

import java.util.Date
import java.util.Random

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DishCategoryActivity : BaseActivity() {
    /**
     * Setup in onStart runs only on the first start, so coming back to the activity keeps the
     * current tag and list.
     */
    private var isStart = false
    /**
     * The tag view that is currently checked, or null before the first selection.
     */
    private var tagClickCache: CheckedTextView? = null
    private val dataList: MutableList<CookbookTag> = mutableListOf()
    private val dataListAdapter: Adapter = Adapter(dataList)
    private val layoutManager: GridLayoutManager by lazy {
        GridLayoutManager(ApplicationController.context, 2)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dish_category)
        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        if (!isStart) {
            listOf<CheckedTextView>(
                findViewById(R.id.lowFat),
                findViewById(R.id.highProtein),
                findViewById(R.id.lowCarbohydrate),
                findViewById(R.id.highCarbohydrate)
            ).forEach {
                it.setOnClickListener(this)
            }
            findViewById<ListView>(R.id.listView).layoutManager = layoutManager
            findViewById<ListView>(R.id.listView).adapter = dataListAdapter
            // The coroutine posts the click back to the UI thread, so the default tag is selected
            // after onStart returns rather than inside it.
            GlobalScope.launch { runOnUiThread { onClick(findViewById<CheckedTextView>(R.id.lowFat)) } }
            isStart = true
        }
    }

    override fun onClick(v: View?) {
        // The nested checks return unless the view's id matches one of the four tag views; a null
        // view also returns here.
        if (v?.id == null || v.id != findViewById<CheckedTextView>(R.id.lowFat).id)
            if (v?.id == null || v.id != findViewById<CheckedTextView>(R.id.highProtein).id)
                if (v?.id == null || v.id != findViewById<CheckedTextView>(R.id.lowCarbohydrate).id)
                    if (v?.id == null || v.id != findViewById<CheckedTextView>(R.id.highCarbohydrate).id)
                        return
        // Clicking the tag that is already selected changes nothing and does not reload the list.
        if (tagClickCache != null && tagClickCache?.id == v?.id) return
        v as CheckedTextView
        // The old tag is toggled off before the cache is replaced, so at most one tag stays
        // checked.
        tagClickCache?.toggle()
        tagClickCache = v
        v.toggle()
        initRecommendedDiet(v.findViewById<MaterialTextView>(R.id.textView).text.toString())
    }

    private fun initRecommendedDiet(tag: String) {
        dataList.clear()
        CookbookTag.getAllInstanceFromTag(null, tag).forEach {
            // Only tags whose cookbook has a non-empty image hash are kept; a missing cookbook
            // counts as an empty hash and is dropped.
            if ((CookbookData.getInstanceFromId(null, it.cookbook_id)?.cookbook_image_md5 ?: "") != "") dataList.add(
                it
            )
        }
        // The seed is the start of the current day, so every reload on the same day gives the same
        // order and the order changes the next day.
        dataList.shuffle(Random(getStartOfDay(Date()).time))
        dataListAdapter.notifyDataSetChanged()
    }

    companion object {
        fun startActivity(activity: BaseActivity) =
            activity.startActivity(Intent(activity, DishCategoryActivity::class.java))
    }

    private inner class Adapter(
        private val list: List<CookbookTag>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = list.size

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): RecyclerView.ViewHolder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_recommended_diet,
                parent,
                false
            )
        )

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ViewHolder) {
                // The non-null assertion relies on initRecommendedDiet having kept only ids that
                // resolved to a cookbook when the list was built.
                CookbookData.getInstanceFromId(null, list[position].cookbook_id)!!.let {
                    val foodImageBitmap = ImageData.getFoodImageBitmap(
                        it.cookbook_image_md5,
                        it.creator_user_id
                    )
                    if (holder.cookbookImage.isEnabled)
                        holder.cookbookImage.setImageBitmap(foodImageBitmap)
                    holder.cookbookName.text = it.cookbook_name
                    holder.cookbookInfo.text = "${
                        it.fromNameGetElement("热量").roundToString(0)
                    }" + "千卡/1份"
                    holder.item.setOnClickListener { _ ->
                        DataDetailsActivity.startActivity(
                            this@DishCategoryActivity,
                            it
                        )
                    }
                    // With two columns, even positions sit in the left column and get 4dp of left
                    // padding. For example, position 3 is in the right column and gets 4dp on the
                    // right.
                    if (position % 2 == 0)
                        holder.item.setPadding(dp2px(4), 0, 0, 0)
                    else
                        holder.item.setPadding(0, dp2px(0), dp2px(4), 0)
                }
            }
        }

        inner class ViewHolder(
            view: View
        ) : RecyclerView.ViewHolder(view) {
            val item: FrameLayout = view.findViewById(R.id.item)
            val cookbookImage: ImageView = view.findViewById(R.id.cookbookImage)
            val cookbookName: TextView = view.findViewById(R.id.cookbookName)
            val cookbookInfo: TextView = view.findViewById(R.id.cookbookInfo)
        }
    }
}
