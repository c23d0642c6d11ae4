/*
 * Checks the home tab of MainActivity: the header's user card and weight panels, where each
 * shortcut leads with and without a signed-in user, and the dish grid with its tag filter. @Before
 * keeps the database open and clears all user data, so every test starts logged out. Tests that
 * need a user start the stub server and sign in themselves, then stop the server at the end.
 * Navigation is checked by clicking a view and reading the class name of the next started activity
 * from the activity's shadow.
 */
package com.lanvilio.app.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.activity.homeFragmentToActivity.CreateCookbookActivity
import com.lanvilio.app.activity.homeFragmentToActivity.DishCategoryActivity
import com.lanvilio.app.activity.homeFragmentToActivity.FoodCategoryActivity
import com.lanvilio.app.activity.homeFragmentToActivity.FoodUploadActivity
import com.lanvilio.app.activity.homeFragmentToActivity.HealthTrendsActivity
import com.lanvilio.app.activity.homeFragmentToActivity.SearchActivity
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.enumClass.WeightAimsState
import com.lanvilio.app.view.CheckedTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @Before
    fun loggedOut() {
        TestSupport.keepDatabaseOpen()
        AllUserData.clearAllData()
    }

    /** H1: the header shows the signed-in user's card (name, check-ins, aims), weight and BMI panels. */
    @Test
    fun headerShowsUserCardWeightAndBmi() {
        val server = TestSupport.startServer()
        val user = TestSupport.signIn(server)
        // A body record of 170 cm and 65 kg gives a BMI of 65 / 1.7² ≈ 22.49, shown as "22.5".
        UserHistoryBodyData.createDefaultInstance(user).apply { user_height = 170.0; user_weight = 65.0 }.insert()
        // A goal of 60 kg with LOSE_WEIGHT drives the aims label and the goal panels below.
        user.apply { user_end_weight = 60.0; user_weight_aims = WeightAimsState.LOSE_WEIGHT }.update()
        // MainActivity is built after the data is written, so the home tab reads it as it is
        // created.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun text(id: Int) = home.findViewById<TextView>(id).text.toString()
        assertEquals(user.user_name, text(R.id.userNameView))
        assertEquals("0/3", text(R.id.checkInNumber))
        assertTrue(home.findViewById<CheckedTextView>(R.id.item1).isChecked)
        assertEquals("减重/减肥", text(R.id.aims))
        // The current weight is shown without decimals and with a kg suffix.
        assertEquals("65kg", text(R.id.currentWeight))
        assertEquals("22.5", text(R.id.bmi))
        // the panels show the goal weight and the BMI it gives
        assertEquals("体重\n60kg", text(R.id.weightNumberShow))
        // 60 / 1.7² ≈ 20.76, shown as "20.8".
        assertEquals("BMI\n20.8", text(R.id.bmiNumberShow))
        server.stop()
    }

    /** H2: each shortcut opens its screen; creating a dish, uploading a food and health trends ask for login first. */
    @Test
    fun shortcutsOpenTheirScreensAndAskForLoginFirst() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun opens(id: Int): String {
            // Clearing first ensures the intent read back comes from this click. A click that
            // starts nothing fails on the !!.
            shadowOf(home).clearNextStartedActivities()
            home.findViewById<View>(id).performClick()
            return shadowOf(home).nextStartedActivity.component!!.className
        }
        assertEquals(SearchActivity::class.java.name, opens(R.id.searchView))
        assertEquals(FoodCategoryActivity::class.java.name, opens(R.id.foodCategory))
        // Two different entries lead to the food category screen.
        assertEquals(FoodCategoryActivity::class.java.name, opens(R.id.foodCategory_2))
        assertEquals(DishCategoryActivity::class.java.name, opens(R.id.dishCategory_2))
        // While logged out, these three features send the user to phone-number login.
        for (id in listOf(R.id.dishMaking, R.id.foodUpload, R.id.toChartActivity))
            assertEquals(PhoneNumberLoginActivity::class.java.name, opens(id))

        val server = TestSupport.startServer()
        TestSupport.signIn(server)
        // After signing in, the features open their own screens and no longer go to the login.
        assertEquals(CreateCookbookActivity::class.java.name, opens(R.id.dishMaking_2))
        assertEquals(FoodUploadActivity::class.java.name, opens(R.id.foodUpload_2))
        assertEquals(HealthTrendsActivity::class.java.name, opens(R.id.toChartActivity))
        server.stop()
    }

    /** H3: the home grid shows the dishes of the chosen tag (低脂肪 first); a tap opens the dish. */
    @Test
    fun gridShowsDishesOfTheTagAndOpensOne() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.listView)
        // The default tag's dishes, compared as a set because the test does not check their order.
        assertEquals(setOf("清炒西兰花", "凉拌黄瓜", "菠菜豆腐汤", "蒸红薯玉米"), TestSupport.rowTexts(list, R.id.cookbookName).toSet())
        // Choosing another tag replaces the grid's contents and does not add to them.
        home.findViewById<View>(R.id.highCarbohydrate).performClick()
        val dishes = TestSupport.rowTexts(list, R.id.cookbookName)
        assertEquals(setOf("蛋炒饭", "燕麦牛奶粥", "蒸红薯玉米"), dishes.toSet())
        // row 0 is the header
        list.getChildAt(1).findViewById<View>(R.id.item).performClick()
        // The tap opens DataDetailsActivity for the dish.
        assertEquals(DataDetailsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // The dish is handed over under the "DataDetailsActivity_food" key, not in the intent. It
        // must be the first listed dish, which is the row just tapped.
        assertEquals(dishes[0], (BaseActivity.getDataAndDelete("DataDetailsActivity_food") as CookbookData).cookbook_name)
    }

    /** H3: a view created again (detach and attach, as the back stack does) shows the chosen tag's dishes, with one head and one tail row. */
    @Test
    fun gridComesBackWhenTheViewIsCreatedAgain() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.highCarbohydrate).performClick()
        val fragments = home.supportFragmentManager
        val fragment = fragments.fragments.first { it is HomeFragment }
        // Detaching destroys the fragment's view and attaching creates a new one. commitNow runs
        // each transaction at once, so no idle is needed.
        fragments.beginTransaction().detach(fragment).commitNow()
        fragments.beginTransaction().attach(fragment).commitNow()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.listView)
        // The recreated view still shows the high-carbohydrate dishes chosen before the detach.
        assertEquals(setOf("蛋炒饭", "燕麦牛奶粥", "蒸红薯玉米"), TestSupport.rowTexts(list, R.id.cookbookName).toSet())
        // 1 head row + 3 dishes + 1 tail row = 5; rows added twice on recreation would raise the
        // count.
        assertEquals(1 + 3 + 1, list.adapter!!.itemCount)
    }
}
