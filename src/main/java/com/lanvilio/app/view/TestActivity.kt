/*
 * Shows a two-column grid whose adapter is wrapped in ListView.HeadAndTailViewAdapter with two
 * head views and two tail views. The inner Adapter binds each CookbookTag to a card showing the
 * cookbook image, name and energy. initRecommendedDiet empties dataList, however, so only the head
 * and tail views appear, each filled with the numbers 0 to 99.
 */
package com.lanvilio.app.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.CookbookTag
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.util.roundToString

class TestActivity : BaseActivity() {

    private val dataList = ArrayList<CookbookTag>()
    /**
     * This adapter is built at construction so that initRecommendedDiet and the wrapper share the
     * same instance.
     */
    private val dataListAdapter =
        Adapter(dataList)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text)
        // 创建布局管理器，列数为2
        val layoutManager = GridLayoutManager(this, 2)
        findViewById<ListView>(R.id.listView).layoutManager = layoutManager
        // 设置头部View和尾部View
        val adapter = ListView.HeadAndTailViewAdapter(dataListAdapter)

        val headView1 = TextView(this)
        val headView2 = TextView(this)
        val tailView1 = TextView(this)
        val tailView2 = TextView(this)

        adapter.addHeadView(headView1)
        adapter.addHeadView(headView2)
        adapter.addTailView(tailView1)
        adapter.addTailView(tailView2)

        // The span lookup comes from the wrapping adapter and is installed on the layout manager
        // before the adapter is set on the list.
        layoutManager.spanSizeLookup = adapter.getSpanSizeLookup(layoutManager)

        findViewById<ListView>(R.id.listView).adapter = adapter

        initRecommendedDiet("低脂肪")
        // 为头部和尾部View填充测试文本
        val views = listOf(headView1, headView2, tailView1, tailView2)
        for (view in views) {
            // List(100) gives "0" to "99", which joinToString joins with its default ", "
            // separator into one long text.
            val numbers = List(100) { n -> n.toString() }
            view.text = numbers.joinToString()
        }
    }

    private fun initRecommendedDiet(diet: String) {
        // This method clears the list and notifies the inner adapter directly, not the wrapper.
        dataList.clear()
        dataListAdapter.notifyDataSetChanged()
    }

    private inner class Adapter(private val list: MutableList<CookbookTag>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val item: FrameLayout = view.findViewById(R.id.item)
            val cookbookImage: ImageView = view.findViewById(R.id.cookbookImage)
            val cookbookName: TextView = view.findViewById(R.id.cookbookName)
            val cookbookInfo: TextView = view.findViewById(R.id.cookbookInfo)
        }

        override fun getItemCount(): Int {
            return list.size
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_recommended_diet, parent, false
            )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ViewHolder) {
                // The !! throws NullPointerException if no cookbook is found for the tag's
                // cookbook_id.
                val cookbookData = CookbookData.getInstanceFromId(
                    null,
                    list[position].cookbook_id
                )!!
                // The bitmap is looked up by the image MD5 and the creator's user id.
                val bitmap = ImageData.getFoodImageBitmap(
                    cookbookData.cookbook_image_md5,
                    cookbookData.creator_user_id
                )
                holder.cookbookImage.setImageBitmap(bitmap)
                holder.cookbookName.text = cookbookData.cookbook_name

                val energy = cookbookData.fromNameGetElement("热量")
                // The energy value is formatted with roundToString(0) into a per-serving label.
                holder.cookbookInfo.text = "热量  ${energy.roundToString(0)}/1份"
            }
        }



    }
}
