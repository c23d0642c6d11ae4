/*
 * Tests the unit list of an ingredient (FoodUnitShowActivity) and the screen that adds a user unit
 * (CreateUserFoodUnitActivity), using ingredient id 1 from the test database. Each test signs in
 * against a stub server that @Before stops right after sign-in, and @After signs out. Screens are
 * chained by taking the intent each one starts from its shadow and building the next activity from
 * it. save fills both fields, presses the title bar's right button and returns the latest toast,
 * so rejected input can be matched by its message.
 */
package com.lanvilio.app.foodUnitActivity

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.FoodIngredientsExpandUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** F8: the units of an ingredient (米饭: official 碗 = 150 g), and creating one with its checks. */
@RunWith(RobolectricTestRunner::class)
class FoodUnitShowActivityTest {
    /**
     * A getter, so each use calls getInstanceFromId again and no instance is held across tests.
     */
    private val rice get() = FoodIngredientsData.getInstanceFromId(null, 1)!!

    @Before
    fun signedIn() {
        TestSupport.keepDatabaseOpen()
        val server = TestSupport.startServer()
        TestSupport.signIn(server)
        // The tests themselves run with the server already stopped.
        server.stop()
    }

    @After
    fun signOut() = TestSupport.signOut()

    /**
     * Pairs each row's name with its conversion text by position; zip stops at the shorter list.
     */
    private fun units(activity: BaseActivity, id: Int) =
        TestSupport.rowTexts(activity.findViewById<RecyclerView>(id), R.id.unitName) zip
                TestSupport.rowTexts(activity.findViewById<RecyclerView>(id), R.id.numberConversion)

    private fun create(): BaseActivity {
        // startActivity is called from a throwaway BaseActivity. The list screen is then built
        // without an intent and still finds the food, because startActivity hands it over outside
        // the intent.
        FoodUnitShowActivity.startActivity(Robolectric.buildActivity(BaseActivity::class.java).setup().get(), rice)
        val list = Robolectric.buildActivity(FoodUnitShowActivity::class.java).setup().get()
        list.findViewById<View>(R.id.right_view).performClick()
        return Robolectric.buildActivity(CreateUserFoodUnitActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
    }

    private fun save(activity: BaseActivity, name: String, conversion: String): String {
        activity.findViewById<EditText>(R.id.unitNameHint).setText(name)
        activity.findViewById<EditText>(R.id.numberConversion).setText(conversion)
        activity.findViewById<View>(R.id.right_view).performClick()
        // Idles so the toast posted by the save attempt is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast() ?: ""
    }

    @Test
    fun customiseOnTheAmountDialogListsTheUnitsAndANewUnitJoinsThem() {
        // DataDetailsActivity reads its food from this key and not from an intent.
        BaseActivity.setData("DataDetailsActivity_food", rice)
        val details = Robolectric.buildActivity(DataDetailsActivity::class.java).setup().get()
        // Opens the amount dialog tagged "MultipleWheelView"; idling commits it so it can be
        // looked up.
        details.findViewById<View>(R.id.foodWeight).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        details.supportFragmentManager.findFragmentByTag("MultipleWheelView")!!.requireView().findViewById<View>(R.id.customize).performClick()
        // The controller is kept so the list can be paused and resumed around the creation screen.
        val listController = Robolectric.buildActivity(FoodUnitShowActivity::class.java, shadowOf(details).nextStartedActivity).setup()
        val list = listController.get()
        // The official unit comes from the data: one 碗 is 150 g, shown with one decimal and 克.
        assertEquals(listOf("碗" to "150.0克"), units(list, R.id.official))
        // The user-unit section is hidden while the ingredient has no user units.
        assertEquals(View.GONE, list.findViewById<View>(R.id.noOfficial).visibility)

        list.findViewById<View>(R.id.right_view).performClick()
        // Pausing the list stands for it going into the background, so the later resume is what
        // makes it show the new unit.
        listController.pause()
        val create = Robolectric.buildActivity(CreateUserFoodUnitActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        save(create, "勺", "15")
        assertTrue(create.isFinishing)
        listController.resume()
        assertEquals(listOf("勺" to "15.0克"), units(list, R.id.noOfficial))
        // A delta of 0.0 requires the stored conversion to be exactly 15 grams.
        assertEquals(15.0, FoodIngredientsExpandUnit.fromFoodIdAndUnitGetConversion(null, 1, "勺"), 0.0)
    }

    @Test
    fun aUnitNeedsANameAndANumericConversion() {
        val create = create()
        // A name of a single space is rejected like an empty one.
        assertEquals("单位名称未填写!", save(create, " ", "15"))
        assertEquals("单位换算的质量未填写!", save(create, "杯", ""))
        assertEquals("单位换算的质量必须为数字", save(create, "杯", "一"))
        // After each rejected attempt the screen stays open and no 杯 unit is stored.
        assertFalse(create.isFinishing)
        assertFalse(FoodIngredientsExpandUnit.isExist(null, 1, "杯"))
    }

    /** Restored in a new process (the food startActivity hands over is gone), each screen closes instead of crashing. */
    @Test
    fun screensRestoredAfterTheProcessDiedClose() {
        for (screen in listOf(FoodUnitShowActivity::class.java, CreateUserFoodUnitActivity::class.java)) {
            assertTrue(TestSupport.closesWhenRestoredWithout(screen, "rawFood"))
        }
    }
}
