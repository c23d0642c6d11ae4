/*
 * Lists the food categories and opens the add-food screen for the category the user taps. onCreate
 * searches the whole window's view tree for layouts marked with the category tag. It matches them
 * to foodCategoryTextList by the order they are found, then sets each one's text, image and click
 * target from the matching name.
 */
package com.lanvilio.app.activity.homeFragmentToActivity

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.view.TitleView

class FoodCategoryActivity : BaseActivity() {
    private val foodCategoryTextList = listOf(
        "主食",
        "肉蛋",
        "蔬菜菌藻",
        "水果",
        "奶类及豆类制品",
        "坚果",
        "零食,点心和饮品",
        "油脂及调味品",
        "其它"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food_category)
        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
        // Walk the view tree and collect the layouts tagged as food categories
        val linearLayoutList = arrayListOf<LinearLayoutCompat>()
        val viewGroupStack = arrayListOf<ViewGroup>()
        window.decorView.let { if (it is ViewGroup) viewGroupStack.add(it) }
        while (viewGroupStack.isNotEmpty()) {
            val childGroups = arrayListOf<ViewGroup>()
            // The last group is popped, and its child groups are prepended to a buffer before the
            // buffer is appended. For children A, B, C, the stack ends with C, B, A, so A is
            // visited next. The walk is therefore depth-first in layout order.
            viewGroupStack.removeAt(viewGroupStack.lastIndex).children.forEach {
                if (it is ViewGroup) childGroups.add(0, it)
                if (it.tag == "食物分类") linearLayoutList.add(it as LinearLayoutCompat)
            }
            viewGroupStack.addAll(childGroups)
        }
        // The n-th tagged layout found gets the n-th category name, so the order of these layouts
        // in the XML decides which name each one shows.
        linearLayoutList.forEachIndexed { index, linearLayout ->
            linearLayout.setOnClickListener {
                AddFoodActivity.startActivity(this, foodCategoryTextList[index])
            }
            val foodCategoryText = linearLayout.findViewWithTag<MaterialTextView>("text")
            val foodCategoryImage = linearLayout.findViewWithTag<AppCompatImageView>("image")
            foodCategoryText.text = foodCategoryTextList[index]
            foodCategoryImage.setImageBitmap(ImageData.getFoodCategoryBitmap(foodCategoryTextList[index]))
        }
    }

    companion object {
        fun startActivity(activity: BaseActivity) =
            activity.startActivity(Intent(activity, FoodCategoryActivity::class.java))
    }
}
