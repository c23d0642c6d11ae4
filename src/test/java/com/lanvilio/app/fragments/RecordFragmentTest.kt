/*
 * Drives the main screen's record tab under Robolectric against a stub backend. It covers day
 * navigation, adding meal and exercise records and deleting them with a long press, the energy and
 * macro figures, and reloading the meal lists after the fragment's view is rebuilt. The companion
 * holds the shared helpers: openRecordTab signs in when needed and opens the tab on today, back
 * and settle replay the return from a child screen and wait for the sync, and pick and views reach
 * into wheels and view trees. Tests that insert records delete them in finally blocks so later
 * tests start without them.
 */
package com.lanvilio.app.fragments

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.activity.recordFragmentToActivity.AddMotionActivity
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.MotionProject
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserEatFoodRecord
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.dataClass.UserMotionRecord
import com.lanvilio.app.data.enumClass.FoodClazzState
import com.lanvilio.app.data.enumClass.MealState
import com.lanvilio.app.data.enumClass.SexState
import com.lanvilio.app.data.enumClass.WeightAimsState
import com.lanvilio.app.util.CreateMultipleWheelViewUtil
import com.lanvilio.app.view.AddFoodView
import com.lanvilio.app.view.LineView
import com.lanvilio.app.view.MultipleWheelView
import com.lanvilio.app.view.RingView
import com.lanvilio.app.view.WheelView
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
import stubs.server.BackendServer
import java.util.Calendar

/** R1–R3 on the record tab of the main screen, and the energy and macro targets it shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordFragmentTest {
    companion object {
        /**
         * Started on first access, then shared by every test in the class; nothing in the class
         * stops it.
         */
        val server: BackendServer by lazy { TestSupport.startServer() }

        /** Signs in once per class, agrees to the privacy terms and opens the record tab on today. */
        fun openRecordTab(): ActivityController<MainActivity> {
            // Signs in only when no user is stored locally, so a user left by an earlier test is
            // reused.
            if (UserBasisData.getInstance() == null) TestSupport.signIn(server)
            // commit() writes synchronously, so MainActivity already sees the agreement when it is
            // set up a few lines below.
            RuntimeEnvironment.getApplication().getSharedPreferences("用户是否同意隐私协议", Context.MODE_PRIVATE)
                .edit().putBoolean("同意", true).commit()
            // recordCalendar lives in RecordFragment's companion, so a day chosen in an earlier
            // test would persist; resetting it makes the tab open on today.
            RecordFragment.recordCalendar.timeInMillis = System.currentTimeMillis()
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            controller.get().findViewById<View>(R.id.navRecord).performClick()
            // Runs the work posted by the tab switch before any caller reads the tab's views.
            idle()
            // Emptying the queue makes a test's later nextStartedActivity call return the screen
            // that test opened, not this earlier intent.
            shadowOf(controller.get()).clearNextStartedActivities() // the body-data screen it asks for first
            return controller
        }

        /** A man of 25, 70 kg and 175 cm, activity 1.5, keeping his weight, aiming at 50 % carbohydrate, 20 % protein, 30 % fat. */
        fun giveBodyData(): UserBasisData = UserBasisData.getInstance()!!.copy(
            user_sex = SexState.MAN, user_activity_level = 1.5, user_weight_aims = WeightAimsState.MAINTAIN_WEIGHT,
            user_date_of_birth = Calendar.getInstance().apply { add(Calendar.YEAR, -25); add(Calendar.DAY_OF_MONTH, -10) }.time,
            user_carbohydrate_aims = 0.5, user_protein_aims = 0.2, user_fat_aims = 0.3
        ).also {
            // The birth date lies 25 years and 10 days back, so the 25th birthday has already
            // passed on whatever day the test runs.
            it.update()
            // Height and weight are stored in a body-data history row, not in the user record.
            UserHistoryBodyData.createDefaultInstance(it).copy(user_height = 175.0, user_weight = 70.0).insert()
        }

        /**
         * Runs the tasks queued on the main looper, which Robolectric holds until it is told to
         * run them.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Walks depth-first, taking the root before its children and the children in index order.
         * first() on the result therefore picks the first match in layout order, and the list is
         * empty when nothing matches.
         */
        fun <T : View> views(root: View, type: Class<T>): List<T> =
            (if (type.isInstance(root)) listOf(type.cast(root)!!) else listOf()) +
                    ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: listOf())

        fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

        fun wheel(dialog: View, id: Int) = dialog.findViewById<WheelView>(id).selectItemValue

        /** Swipes wheel [id] until the item [text] sits in its middle, as a finger does. */
        fun pick(dialog: View, id: Int, text: String) {
            // Searches only the rows the RecyclerView has laid out, so the wanted item must
            // already be on screen; otherwise first() throws.
            val list = dialog.findViewById<WheelView>(id).findViewById<RecyclerView>(R.id.listView)
            val item = (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.text).text.trim() == text }
            // Scrolls by the distance from the item's centre to the list's centre. For example, an
            // item at left 400 with width 100 in a list 600 wide gives 400 + 50 - 300 = 150
            // pixels.
            list.scrollBy(item.left + item.width / 2 - list.width / 2, 0)
            idle()
            // Checks that the wheel actually settled on the item, not merely that the list
            // scrolled.
            assertEquals(text, wheel(dialog, id))
        }

        /** Returns to the main screen as the system does when the screen above it finishes; its resume syncs. */
        fun back(controller: ActivityController<MainActivity>) {
            // Replays the lifecycle calls an activity gets when it comes back to the front; the
            // resume starts the sync.
            controller.pause().stop().restart().start().resume()
            idle()
            // Waiting after idling lets the following assertions see the rows as reloaded after
            // the sync.
            settle()
        }

        /** Waits for the sync to echo the records back (a later echo would bring a deleted record back). */
        fun settle() = TestSupport.waitUntil {
            // waitUntil keeps polling until both tables have no unsynced rows left.
            UserEatFoodRecord.getAllInstanceFromNoSync().isEmpty() && UserMotionRecord.getAllInstanceFromNoSync().isEmpty()
        }
    }

    /**
     * Runs before each test in this class.
     */
    @Before
    fun keepDatabaseOpen() = TestSupport.keepDatabaseOpen()

    @Test
    fun recordTabNavigatesDaysAndShowsQuestionMarksWithoutBodyData() {
        val main = openRecordTab().get()
        assertEquals("今日", text(main, R.id.day))
        // Each figure shows a question mark while the signed-in user lacks the body data the
        // targets are computed from.
        listOf(R.id.ingested, R.id.stillIngest, R.id.burned, R.id.carbohydrateText, R.id.proteinText, R.id.fatText)
            .forEach { assertEquals("?", text(main, it)) }
        main.findViewById<View>(R.id.previousDay).performClick()
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        // Calendar.MONTH counts from 0, hence the + 1; days other than today show month and day
        // instead of the today label.
        assertEquals("${yesterday.get(Calendar.MONTH) + 1}月${yesterday.get(Calendar.DAY_OF_MONTH)}日", text(main, R.id.day))
        main.findViewById<View>(R.id.nextDay).performClick()
        // Stepping forward again brings back the label shown at the start.
        assertEquals("今日", text(main, R.id.day))
    }

    @Test
    fun addFoodToBreakfastThenLongPressDeletesIt() {
        val controller = openRecordTab()
        val main = controller.get()
        // The first AddFoodView in layout order is the breakfast card, as the title checked below
        // confirms.
        val breakfast = views(main.window.decorView, AddFoodView::class.java).first()
        breakfast.findViewById<View>(R.id.addFood).performClick()
        // Robolectric does not launch started activities, so the add screen is built from the
        // intent the click produced.
        val add = Robolectric.buildActivity(AddFoodActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("添加早餐", text(add, R.id.title))
        // The ingredient with id 1 is expected to be the first row of the list clicked next.
        val rice = FoodIngredientsData.getInstanceFromId(null, 1)!!
        add.findViewById<RecyclerView>(R.id.listView).getChildAt(0).findViewById<View>(R.id.item).performClick()
        idle()
        val dialog = (add.supportFragmentManager.findFragmentByTag("MultipleWheelView")
                as CreateMultipleWheelViewUtil.RawFoodWeightSelectDialog).requireView()
        // The dialog opens at 100 grams, so confirming without turning a wheel stores 100 grams.
        assertEquals("米饭: 100克    卡路里: 116kcal", dialog.findViewById<TextView>(R.id.showText).text.toString())
        dialog.findViewById<View>(R.id.ok).performClick()
        // One confirmation both saves the record and closes the add screen.
        assertTrue(add.isFinishing)
        val record = UserEatFoodRecord.fromUserMealGetAllInstance(null, MealState.BREAKFAST).single()
        assertEquals(listOf(rice.client_id, 100.0, "克"), listOf(record.eat_food_id, record.eat_value, record.eat_unit_name))

        // Coming back to the main screen makes the breakfast card reload and show the new row.
        back(controller)
        val list = breakfast.findViewById<RecyclerView>(R.id.listView)
        assertEquals(View.VISIBLE, list.visibility)
        val row = list.getChildAt(0)
        assertEquals(rice.food_name, row.findViewById<TextView>(R.id.foodName).text.toString())
        assertEquals("100.0克", row.findViewById<TextView>(R.id.foodInfo).text.toString())
        // A long press turns the amount text into the delete label; a click on that same text then
        // deletes the record.
        row.findViewById<View>(R.id.item).performLongClick()
        assertEquals("删除", row.findViewById<TextView>(R.id.foodInfo).text.toString())
        row.findViewById<View>(R.id.foodInfo).performClick()
        idle()
        assertTrue(UserEatFoodRecord.fromUserMealGetAllInstance(null, MealState.BREAKFAST).isEmpty())
        // A meal with no records hides its list.
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun addExerciseFromCommonTabThenLongPressDeletesIt() {
        val controller = openRecordTab()
        val main = controller.get()
        main.findViewById<View>(R.id.addMotion).performClick()
        val addMotion = Robolectric.buildActivity(AddMotionActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        // The first page's fragment is found by its tag f0, and its list is the common exercises.
        val common = addMotion.supportFragmentManager.findFragmentByTag("f0")!!.requireView().findViewById<RecyclerView>(R.id.listView)
        // The first MotionProject is expected to be the first row of that page.
        val walk = MotionProject.getAllInstance().first()
        assertEquals(walk.motion_name, common.getChildAt(0).findViewById<TextView>(R.id.motionName).text.toString())
        common.getChildAt(0).findViewById<View>(R.id.item).performClick()
        idle()
        val dialog = (addMotion.supportFragmentManager.findFragmentByTag("MultipleWheelView") as MultipleWheelView).requireView()
        // Only wheel 1 is turned, to 60; the other wheels keep their starting values, which
        // together give the duration checked next.
        pick(dialog, R.id.wheelView_1, "60")
        assertEquals("时长: 1小时 5分钟", dialog.findViewById<TextView>(R.id.showText).text.toString())
        dialog.findViewById<View>(R.id.ok).performClick()
        assertTrue(addMotion.isFinishing)
        val record = UserMotionRecord.fromCalenderGetAllInstance(null).single()
        // The execute time is stored in minutes: 1 hour 5 minutes is 65.
        assertEquals(listOf(walk.client_id, 65), listOf(record.motion_project_id, record.motion_execute_time))

        back(controller)
        // The row comes from the exercise card's own list, which back has reloaded.
        val row = main.findViewById<View>(R.id.addMotionView).findViewById<RecyclerView>(R.id.listView).getChildAt(0)
        assertEquals(walk.motion_name, row.findViewById<TextView>(R.id.motionText).text.toString())
        assertEquals("1小时 5分钟", row.findViewById<TextView>(R.id.motionTime).text.toString())
        // As with food, a long press turns the time text into the delete label, and clicking that
        // text deletes.
        row.findViewById<View>(R.id.item).performLongClick()
        assertEquals("删除", row.findViewById<TextView>(R.id.motionTime).text.toString())
        row.findViewById<View>(R.id.motionTime).performClick()
        idle()
        assertTrue(UserMotionRecord.fromCalenderGetAllInstance(null).isEmpty())
    }

    @Test
    fun figuresFollowBodyDataMealsAndExercise() {
        // Signs in directly, because giveBodyData needs a stored user before openRecordTab runs.
        if (UserBasisData.getInstance() == null) TestSupport.signIn(server)
        // Holds the user as signed in, before giveBodyData's update, so that finally can write it
        // back.
        val signedIn = UserBasisData.getInstance()!!
        val user = giveBodyData()
        // one bowl of rice (150 g) for lunch, 30 minutes of running (9.8 kcal per kg per hour)
        val rice = UserEatFoodRecord.createDefaultInstance(user, java.util.Date(), FoodClazzState.INGREDIENTS, 1, 1.0, "碗", MealState.LUNCH)
            .also { it.insert() }
        // The running project is looked up by name, so the test does not depend on its id.
        val run = UserMotionRecord.createDefaultInstance(user, java.util.Date(), MotionProject.getInstanceFromName(null, "跑步")!!.client_id, 30)
            .also { it.insert() }
        // The records are inserted before the tab opens, so its first load already includes them.
        try {
            val main = openRecordTab().get()
            settle()
            // energy target (63 × 70 + 2896) × 0.95 × 0.239 × 1.5 = 2488.24; eaten 116 × 1.5 = 174; burned 70 × 30 × 9.8 / 60 = 343
            assertEquals("174千卡", text(main, R.id.ingested))
            assertEquals("343千卡", text(main, R.id.burned))
            // 2488.24 - 174 + 343 = 2657.24, shown rounded.
            assertEquals("2657千卡", text(main, R.id.stillIngest))
            assertEquals("39/311克", text(main, R.id.carbohydrateText)) // 25.9 × 1.5 of 2488.24 × 0.5 / 4
            // Grams round to the nearest whole number: 2.6 × 1.5 = 3.9 shows as 4, and the target
            // 124.41 shows as 124.
            assertEquals("4/124克", text(main, R.id.proteinText)) // 2.6 × 1.5 of 2488.24 × 0.2 / 4
            // 0.3 × 1.5 = 0.45 rounds to 0, and 82.94 rounds to 83.
            assertEquals("0/83克", text(main, R.id.fatText)) // 0.3 × 1.5 of 2488.24 × 0.3 / 9
            // The ring's progress is the remaining energy over the target, unrounded, and above 1
            // here: 2657.24 / 2488.24 ≈ 1.068.
            assertEquals(2657.24f / 2488.24f, main.findViewById<RingView>(R.id.ringView).endProgress, 0.001f)
            // The line's progress is the eaten amount over the target, unrounded: 38.85 / 311.03 ≈
            // 0.125.
            assertEquals(38.85f / 311.03f, main.findViewById<LineView>(R.id.carbohydrateLine).endProgress, 0.001f)
            main.findViewById<View>(R.id.previousDay).performClick()
            // Both records carry today's date, so the previous day shows zero for both figures.
            assertEquals("0千卡", text(main, R.id.ingested))
            assertEquals("0千卡", text(main, R.id.burned))
        } finally {
            // Runs even when an assertion fails, so no later test sees these records.
            rice.delete()
            run.delete()
            signedIn.update() // sex unknown again: "?" figures for the other tests
        }
    }

    /** R2: a view created again (detach and attach, as the back stack does) loads its own meal lists. */
    @Test
    fun mealListsLoadWhenTheViewIsCreatedAgain() {
        if (UserBasisData.getInstance() == null) TestSupport.signIn(server)
        // Inserted before the tab opens, so the meal list has a row to show after the view is
        // rebuilt.
        val rice = UserEatFoodRecord.createDefaultInstance(UserBasisData.getInstance()!!, java.util.Date(), FoodClazzState.INGREDIENTS, 1, 1.0, "碗", MealState.BREAKFAST)
            .also { it.insert() }
        try {
            val fragments = openRecordTab().get().supportFragmentManager
            // Waits for the sync first, so it cannot echo the record back while the fragment is
            // being rebuilt.
            settle()
            val record = fragments.fragments.first { it is RecordFragment }
            // Detaching destroys the fragment's view but keeps the fragment; attaching then
            // creates a fresh view, as returning through the back stack does.
            fragments.beginTransaction().detach(record).commitNow()
            fragments.beginTransaction().attach(record).commitNow()
            val breakfast = views(record.requireView(), AddFoodView::class.java).first().findViewById<RecyclerView>(R.id.listView)
            // The rebuilt breakfast list must show exactly the one inserted rice row.
            assertEquals(listOf(FoodIngredientsData.getInstanceFromId(null, 1)!!.food_name), TestSupport.rowTexts(breakfast, R.id.foodName))
        } finally {
            rice.delete()
        }
    }
}
