/*
 * Robolectric tests of the search screen, the food-category screen and the dish-category screen,
 * run against the built-in foods and dishes after user data is cleared. List contents are read
 * through `TestSupport.rowTexts` using the id of the text view in each row. Opening an item is
 * checked through the started intent's target class, and an empty search through the latest toast.
 */
package com.lanvilio.app.activity.homeFragmentToActivity

import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.CookbookTag
import com.lanvilio.app.util.getStartOfDay
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class SearchAndCategoryTest {
    @Before
    fun freshData() {
        TestSupport.keepDatabaseOpen()
        AllUserData.clearAllData()
    }

    /** H4: typing searches foods and dishes fuzzily (the letters in order, not side by side); no result gives a toast. */
    @Test
    fun searchIsFuzzyAsYouTypeAndOnSubmit() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val query = search.findViewById<SearchView>(R.id.searchView)
        val list = search.findViewById<RecyclerView>(R.id.listView)
        // Typed but not submitted, the query still filters; "番蛋" matches "番茄炒蛋" because both
        // characters occur in that order with a gap between them.
        query.setQuery("番蛋", false)
        assertEquals(listOf("番茄炒蛋"), TestSupport.rowTexts(list, R.id.foodName))
        query.setQuery("鸡", true)
        // foods first, then dishes
        assertEquals(listOf("鸡蛋", "鸡胸肉", "香菇鸡胸肉"), TestSupport.rowTexts(list, R.id.foodName))
        // Row 2 is the dish, which opens the details screen like a food does.
        list.getChildAt(2).findViewById<View>(R.id.item).performClick()
        assertEquals(DataDetailsActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)
        query.setQuery("咖喱", true)
        // Idling lets the toast be shown before its text is read; the list is emptied as well.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("查询无结果", ShadowToast.getTextOfLatestToast())
        assertEquals(0, list.adapter!!.itemCount)
    }

    /** H5: a food category opens the list of that category, which can be searched and emptied back. */
    @Test
    fun foodCategoryListsItsFoodsSearchably() {
        val categories = Robolectric.buildActivity(FoodCategoryActivity::class.java).setup().get()
        // the first category in the layout is 主食
        categories.window.decorView.findViewWithTag<View>("食物分类").performClick()
        // The food list is the add-food screen, built from the intent the category screen started.
        val foods = Robolectric.buildActivity(AddFoodActivity::class.java, shadowOf(categories).nextStartedActivity).setup().get()
        val list = foods.findViewById<RecyclerView>(R.id.listView)
        assertEquals(listOf("米饭", "馒头", "燕麦片", "玉米(鲜)", "红薯"), TestSupport.rowTexts(list, R.id.foodName))
        val query = foods.findViewById<SearchView>(R.id.searchView)
        // A single character matches anywhere in the name, so both 米饭 and 玉米(鲜) match.
        query.setQuery("米", true)
        assertEquals(listOf("米饭", "玉米(鲜)"), TestSupport.rowTexts(list, R.id.foodName))
        // Clearing the query brings back all five foods of the category.
        query.setQuery("", false)
        assertEquals(5, TestSupport.rowTexts(list, R.id.foodName).size)
    }

    /** H6: a dish tag lists its dishes in an order fixed for the day (shuffled with the day as seed); a tap opens one. */
    @Test
    fun dishCategoryShowsTheTagInTheDaysOrder() {
        // The dish list fills asynchronously, so this waits until it has rows.
        fun open(): Pair<DishCategoryActivity, RecyclerView> {
            val activity = Robolectric.buildActivity(DishCategoryActivity::class.java).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.listView)
            TestSupport.waitUntil { list.adapter!!.itemCount > 0 }
            return activity to list
        }
        val (dishes, list) = open()
        // Rebuilds the expected order in the same way: the dishes of the 低脂肪 tag, which is shown
        // on opening, shuffled with `java.util.Random` seeded by the start of today. The same seed
        // gives the same order, so a second opening matches too.
        val expected = CookbookTag.getAllInstanceFromTag(null, "低脂肪")
            .map { CookbookData.getInstanceFromId(null, it.cookbook_id)!!.cookbook_name }
            .toMutableList().apply { shuffle(Random(getStartOfDay(Date()).time)) }
        assertEquals(expected, TestSupport.rowTexts(list, R.id.cookbookName))
        assertEquals(expected, TestSupport.rowTexts(open().second, R.id.cookbookName))

        dishes.findViewById<View>(R.id.highProtein).performClick()
        // Compared as a set, since the tag's dishes are shuffled.
        assertEquals(setOf("香菇鸡胸肉", "土豆烧牛肉", "清蒸草鱼"), TestSupport.rowTexts(list, R.id.cookbookName).toSet())
        list.getChildAt(0).findViewById<View>(R.id.item).performClick()
        assertEquals(DataDetailsActivity::class.java.name, shadowOf(dishes).nextStartedActivity.component!!.className)
    }
}
