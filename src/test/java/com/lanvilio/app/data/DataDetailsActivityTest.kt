/*
 * Tests DataDetailsActivity for a food (米饭) and a dish (番茄炒蛋), reached the way a user gets there.
 * The path is MainActivity's record tab, then the first AddFoodView's add button, then a row's
 * detailedData button in AddFoodActivity. openDetails keeps the AddFoodActivity controller in
 * addFood, so tests can go back to its list and reopen details with detailsFromList. Nutrient rows
 * are found by view tags in the switch_1 panel; switch_2 holds the meal-analysis view. Tests cover
 * rank bars and browsing history, amount changes through the weight wheels, and collecting with
 * and without a user. They also cover adding to a chosen meal and day, and a dish's ingredient and
 * step sheet.
 */
package com.lanvilio.app.data

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.data.dataClass.BrowsingHistory
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserEatFoodRecord
import com.lanvilio.app.data.dataClass.UserFoodCollect
import com.lanvilio.app.data.enumClass.FoodClazzState
import com.lanvilio.app.data.enumClass.MealState
import com.lanvilio.app.foodUnitActivity.FoodUnitShowActivity
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.idle
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.pick
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.server
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.views
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.wheel
import com.lanvilio.app.util.CreateMultipleWheelViewUtil
import com.lanvilio.app.view.AddFoodView
import com.lanvilio.app.view.LineView
import com.lanvilio.app.view.MultipleWheelView
import com.lanvilio.app.view.RoundTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar

/** F1–F5: the details screen of a food or a dish, reached from a meal's food list. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DataDetailsActivityTest {
    @Before
    fun keepDatabaseOpen() = TestSupport.keepDatabaseOpen()

    /** The add screen [openDetails] went through. */
    private lateinit var addFood: ActivityController<AddFoodActivity>

    /** Main screen, record tab, breakfast's add button ([addFood]), then the details button of the row named [name]. */
    private fun openDetails(name: String): DataDetailsActivity {
        // Consent is stored before MainActivity is built, so it starts with consent already
        // recorded.
        RuntimeEnvironment.getApplication().getSharedPreferences("用户是否同意隐私协议", Context.MODE_PRIVATE)
            .edit().putBoolean("同意", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navRecord).performClick()
        idle()
        // Empties the queue so the next pop is the AddFoodActivity intent from the add button.
        shadowOf(main).clearNextStartedActivities()
        views(main.window.decorView, AddFoodView::class.java).first().findViewById<View>(R.id.addFood).performClick()
        addFood = Robolectric.buildActivity(AddFoodActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        return detailsFromList(name)
    }

    private fun detailsFromList(name: String): DataDetailsActivity {
        val list = addFood.get().findViewById<RecyclerView>(R.id.listView)
        // A name not among the laid-out rows gives -1, and getChildAt then returns null.
        val row = TestSupport.rowTexts(list, R.id.foodName).indexOf(name)
        list.getChildAt(row).findViewById<View>(R.id.detailedData).performClick()
        // Runs the main looper after setup, so work the screen posted is done before its views are
        // read.
        return Robolectric.buildActivity(DataDetailsActivity::class.java, shadowOf(addFood.get()).nextStartedActivity).setup().get()
            .also { idle() }
    }

    private fun tail(details: DataDetailsActivity, name: String) = nutrientRow(details, name)
        .findViewWithTag<TextView>("tailText").text.toString()

    /**
     * Searches switch_1 only, so rows in the meal-analysis panel are not matched.
     */
    private fun nutrientRow(details: DataDetailsActivity, name: String) =
        views(details.findViewById(R.id.switch_1), View::class.java)
            .first { it.tag == "nutritionView" && it.findViewWithTag<TextView>("headText").text == name }

    @Test
    fun detailsShowNutrientsWithRankBarsAndWriteABrowsingHistoryRow() {
        // Signs in only when no user is signed in.
        if (UserBasisData.getInstance() == null) TestSupport.signIn(server)
        val before = BrowsingHistory.getAllInstance()
        val details = openDetails("米饭")
        // Subtracting the earlier rows leaves just the one written by opening details; single()
        // fails if none or several were added.
        val row = (BrowsingHistory.getAllInstance() - before.toSet()).single()
        assertEquals(listOf(UserBasisData.getInstance()!!.user_id, "米饭"), listOf(row.creator_user_id, (row.toFood() as FoodIngredientsData).food_name))
        assertEquals("米饭", details.findViewById<TextView>(R.id.foodName).text.toString())
        // Details open on the default 100 g amount.
        assertEquals("100克", details.findViewById<TextView>(R.id.foodWeight).text.toString())
        assertEquals("116千卡", tail(details, "热量"))
        assertEquals("2.6克", tail(details, "蛋白质"))
        // rank bars: the share of the 44 reference foods with less per 100 g (24 have under 116 kcal, 19 under 2.6 g protein)
        assertEquals(24 / 44f, nutrientRow(details, "热量").findViewWithTag<LineView>("lineView").endProgress, 0.0001f)
        assertEquals(19 / 44f, nutrientRow(details, "蛋白质").findViewWithTag<LineView>("lineView").endProgress, 0.0001f)
        assertEquals(View.GONE, details.findViewById<View>(R.id.navDetailed).visibility) // steps exist for dishes only
        details.findViewById<View>(R.id.titleView).findViewById<View>(R.id.right_view).performClick() // meal analysis
        // The right view swaps the panels: switch_1 is hidden and switch_2 shown.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.switch_1, R.id.switch_2).map { details.findViewById<View>(it).visibility })
    }

    @Test
    fun changingTheAmountScalesTheRowsInTheChosenUnit() {
        val details = openDetails("米饭")
        details.findViewById<View>(R.id.foodWeight).performClick()
        idle()
        val dialog = (details.supportFragmentManager.findFragmentByTag("MultipleWheelView")
                as CreateMultipleWheelViewUtil.RawFoodWeightSelectDialog).requireView()
        // pick sets the named wheel to the given entry; the unit is chosen before the count.
        pick(dialog, R.id.wheelView_3, "碗") // 150 g
        pick(dialog, R.id.wheelView_1, "2")
        dialog.findViewById<View>(R.id.ok).performClick()
        idle()
        assertEquals("2碗", details.findViewById<TextView>(R.id.foodWeight).text.toString())
        assertEquals("348千卡", tail(details, "热量")) // 116 kcal per 100 g × 300 g
        val overview = views(details.findViewById(R.id.switch_2), View::class.java)
            .first { it.tag == "nutritionView" && it.findViewWithTag<TextView>("headText").text == "热量" }
        // The meal-analysis panel shows the same 348 kcal, here over a target of 0.
        assertEquals("348/0千卡", overview.findViewWithTag<TextView>("tailText").text.toString())
        details.findViewById<View>(R.id.foodWeight).performClick() // reopened on 2 碗, and 确定 keeps it
        idle()
        val again = (details.supportFragmentManager.findFragmentByTag("MultipleWheelView") as DialogFragment).requireView()
        // The reopened dialog starts from the current pick: 2 × 150 g = 300 g and 348 kcal.
        assertEquals("米饭: 300克    卡路里: 348kcal", again.findViewById<TextView>(R.id.showText).text.toString())
        again.findViewById<View>(R.id.ok).performClick()
        idle()
        assertEquals("2碗", details.findViewById<TextView>(R.id.foodWeight).text.toString())

        details.findViewById<View>(R.id.foodWeight).performClick() // 自定义 leads to the food's units
        idle()
        (details.supportFragmentManager.findFragmentByTag("MultipleWheelView") as CreateMultipleWheelViewUtil.RawFoodWeightSelectDialog)
            .requireView().findViewById<View>(R.id.customize).performClick()
        // 自定义 starts FoodUnitShowActivity instead of changing the amount.
        assertEquals(FoodUnitShowActivity::class.java.name, shadowOf(details).nextStartedActivity.component!!.className)

        // openDetails builds a new main screen and replaces addFood.
        val dish = openDetails("番茄炒蛋") // a dish counts servings
        dish.findViewById<View>(R.id.foodWeight).performClick()
        idle()
        val servings = (dish.supportFragmentManager.findFragmentByTag("MultipleWheelView") as MultipleWheelView).requireView()
        pick(servings, R.id.wheelView_1, "2")
        servings.findViewById<View>(R.id.ok).performClick()
        idle()
        assertEquals("2份", dish.findViewById<TextView>(R.id.foodWeight).text.toString())
        // 2 × 313.9 = 627.8; servings use the dish wheel (MultipleWheelView), not the raw-weight
        // dialog.
        assertEquals("627.8千卡", tail(dish, "热量")) // 313.9 kcal a serving
    }

    @Test
    fun collectAsksForLoginThenCollectsAndUncollects() {
        // Starts signed out, so the first tap hits the login branch.
        if (UserBasisData.getInstance() != null) TestSupport.signOut()
        var details = openDetails("米饭")
        val collect = { details.findViewById<View>(R.id.isCollect) }
        collect().performClick()
        assertEquals(PhoneNumberLoginActivity::class.java.name, shadowOf(details).nextStartedActivity.component!!.className)
        // Without a user the tap only opens login, and the tag stays no_get.
        assertEquals("no_get", collect().tag)

        TestSupport.signIn(server, "13800000002") // another phone: a second captcha for one phone waits 60 s
        collect().performClick()
        assertEquals("get", collect().tag)
        // Collecting stores a UserFoodCollect row for ingredient id 1 with is_delete false.
        assertEquals(false, UserFoodCollect.getInstanceFromId(null, FoodClazzState.INGREDIENTS, 1)!!.is_delete)
        val add = addFood.get()
        add.findViewById<View>(R.id.myCollection).performClick()
        // The kept add screen's collection tab now lists the food.
        assertEquals(listOf("米饭"), TestSupport.rowTexts(add.findViewById(R.id.listView), R.id.foodName))
        details = detailsFromList("米饭")
        // A new details screen reads the stored collection and opens already marked get.
        assertEquals("get", collect().tag)
        collect().performClick()
        assertEquals("no_get", collect().tag)
        // Uncollecting keeps the row and flags it deleted rather than removing it.
        assertEquals(true, UserFoodCollect.getInstanceFromId(null, FoodClazzState.INGREDIENTS, 1)!!.is_delete)
        addFood.pause().stop().restart().start().resume() // back on the list: its tab reloads
        // The reloaded tab shows no rows, so the flagged collection is no longer listed.
        assertEquals(View.GONE, add.findViewById<View>(R.id.listView).visibility)
        assertEquals("没有收藏食物", add.findViewById<TextView>(R.id.hint).text.toString())
    }

    @Test
    fun addToTheDiaryForTheChosenMealAndDay() {
        if (UserBasisData.getInstance() == null) TestSupport.signIn(server)
        val details = openDetails("米饭")
        // navAdd shows the AddFragment sheet.
        details.findViewById<View>(R.id.navAdd).performClick()
        idle()
        val sheet = (details.supportFragmentManager.findFragmentByTag("AddFragment") as AddFragment).requireView()
        // Choosing lunch opens the weight dialog; ok keeps its default 100 g, which the lunch
        // entry then shows.
        sheet.findViewById<View>(R.id.lunchOnClick).performClick()
        idle()
        val dialog = (details.supportFragmentManager.findFragmentByTag("MultipleWheelView")
                as CreateMultipleWheelViewUtil.RawFoodWeightSelectDialog).requireView()
        dialog.findViewById<View>(R.id.ok).performClick()
        idle()
        assertEquals("100克", sheet.findViewById<View>(R.id.lunchOnClick).findViewWithTag<RoundTextView>("weight").textView.text.toString())
        val now = Calendar.getInstance() // the day wheel opens on today
        // Calendar.MONTH counts from 0, hence the +1 to match the wheel's label.
        assertEquals("${now.get(Calendar.MONTH) + 1}月${now.get(Calendar.DAY_OF_MONTH)}日", wheel(sheet, R.id.wheelView))
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        pick(sheet, R.id.wheelView, "${yesterday.get(Calendar.MONTH) + 1}月${yesterday.get(Calendar.DAY_OF_MONTH)}日")
        sheet.findViewById<View>(R.id.ok).performClick()
        idle()
        // The record is filed under yesterday's lunch with the dialog's food, amount and unit.
        val record = UserEatFoodRecord.fromUserMealGetAllInstance(null, MealState.LUNCH, yesterday).single()
        assertEquals(listOf(FoodClazzState.INGREDIENTS, 1, 100.0, "克"),
            listOf(record.eat_clazz, record.eat_food_id, record.eat_value, record.eat_unit_name))
        assertTrue(UserEatFoodRecord.fromUserMealGetAllInstance(null, MealState.LUNCH).isEmpty()) // nothing on today
    }

    @Test
    fun dishSheetListsIngredientsAndSteps() {
        val details = openDetails("番茄炒蛋")
        details.findViewById<View>(R.id.navDetailed).performClick()
        idle()
        val sheet = (details.supportFragmentManager.findFragmentByTag("DetailedFragment") as DetailedFragment).requireView()
        val parts = sheet.findViewById<RecyclerView>(R.id.listView)
        // The sheet lists the dish's parts in this order, with amounts in each part's own unit.
        assertEquals(listOf("番茄", "鸡蛋", "花生油", "食盐", "白砂糖"), TestSupport.rowTexts(parts, R.id.foodName))
        assertEquals(listOf("2个", "2个", "1汤匙", "2克", "5克"), TestSupport.rowTexts(parts, R.id.foodWeight))
        // The steps text is the dish's stored production steps unchanged.
        assertEquals(CookbookData.getInstanceFromId(null, 1)!!.cookbook_production_steps,
            sheet.findViewById<TextView>(R.id.practice).text.toString())
        sheet.findViewById<View>(R.id.exit1).performClick()
        idle()
        // exit1 dismisses the sheet, so its fragment is gone after the looper runs.
        assertEquals(null, details.supportFragmentManager.findFragmentByTag("DetailedFragment"))
    }
}
