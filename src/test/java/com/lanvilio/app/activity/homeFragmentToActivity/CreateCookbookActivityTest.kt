/*
 * Robolectric tests that drive the dish-creation screen from start to finish. Ingredients are
 * added by launching the add-food screen from the intent the create screen started, searching for
 * the food, tapping the one row and confirming the amount dialog. Then the name, the picture file
 * and the steps are filled in, and the title bar's right button saves the dish. Results are read
 * back from the `BaseActivity` hand-off store under the "DataDetailsActivity_food" key, from the
 * latest toast, and from the activity's queue of started intents. Each test starts from cleared
 * user data.
 */
package com.lanvilio.app.activity.homeFragmentToActivity

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.util.createImageMd5
import com.lanvilio.app.view.AddStepsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class CreateCookbookActivityTest {
    /**
     * Runs before each test so every test begins with no user data; the database is kept open
     * before it is cleared.
     */
    @Before
    fun freshData() {
        TestSupport.keepDatabaseOpen()
        AllUserData.clearAllData()
    }

    /** H7: ingredients picked on the add-food screen, a name, a picture and steps make a dish with summed nutrients, then opened. */
    @Test
    fun createsDishWithSummedNutrientsAndOpensIt() {
        // Only this test starts the local server and signs in; the other two tests run signed out.
        val server = TestSupport.startServer()
        TestSupport.signIn(server)
        val controller = Robolectric.buildActivity(CreateCookbookActivity::class.java).setup()
        val create = controller.get()
        for (food in listOf("鸡蛋", "番茄")) {
            // Without this, `nextStartedActivity` could return an intent left over from the
            // previous loop round instead of the add-food intent started by this click.
            shadowOf(create).clearNextStartedActivities()
            create.findViewById<View>(R.id.addFood).performClick()
            // The add-food screen is built from the exact intent the create screen started, so
            // whatever that intent carries reaches it.
            val add = Robolectric.buildActivity(AddFoodActivity::class.java, shadowOf(create).nextStartedActivity).setup().get()
            add.findViewById<SearchView>(R.id.searchView).setQuery(food, true)
            val list = add.findViewById<RecyclerView>(R.id.listView)
            // The search must narrow the list to exactly this one food, so that row 0 is the food
            // being picked.
            assertEquals(listOf(food), TestSupport.rowTexts(list, R.id.foodName))
            list.getChildAt(0).findViewById<View>(R.id.item).performClick()
            // Lets the dialog fragment's transaction run, so the lookup by the "MultipleWheelView"
            // tag finds it.
            shadowOf(Looper.getMainLooper()).idle()
            // the amount dialog starts at 100 克
            (add.supportFragmentManager.findFragmentByTag("MultipleWheelView") as DialogFragment).requireView().findViewById<View>(R.id.ok).performClick()
            // Confirming the amount closes the add-food screen, which hands control back to the
            // create screen.
            assertTrue(add.isFinishing)
        }
        // The ingredient list is checked only after a pause and resume, as when returning from the
        // add-food screen; both foods appear in the order they were picked.
        controller.pause().resume()
        assertEquals(listOf("鸡蛋", "番茄"), TestSupport.rowTexts(create.findViewById(R.id.listView), R.id.foodName))

        create.findViewById<EditText>(R.id.dishNameEditText).setText("番茄鸡蛋")
        // the picture as the picture picker leaves it
        val picture = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The create screen reads its picture from this file, so writing the PNG bytes here stands
        // in for the picker.
        ImageData.getCreateCookbookImageFile().writeBytes(picture)
        val stepsView = create.findViewById<AddStepsView>(R.id.addStepsView)
        val steps = stepsView.findViewById<RecyclerView>(R.id.listView)
        // The middle step is left blank; the expected "1.切块\n2.翻炒" shows that blank steps are
        // dropped and the rest are numbered from 1 without gaps.
        for (step in listOf("切块", "", "翻炒")) {
            stepsView.findViewById<View>(R.id.addSteps).performClick()
            TestSupport.rowTexts(steps, R.id.stepsNameView)
            // the last step is still being typed (focused) when 保存 is tapped
            steps.getChildAt(steps.childCount - 1).findViewById<EditText>(R.id.stepsEditView).apply { requestFocus(); setText(step); if (step != "翻炒") clearFocus() }
        }
        create.findViewById<View>(R.id.right_view).performClick()

        // Saving opens the details screen and passes the dish through the hand-off store;
        // `getDataAndDelete` reads the entry and removes it.
        assertEquals(DataDetailsActivity::class.java.name, shadowOf(create).nextStartedActivity.component!!.className)
        val dish = BaseActivity.getDataAndDelete("DataDetailsActivity_food") as CookbookData
        assertEquals("番茄鸡蛋", dish.cookbook_name)
        assertEquals("1.切块\n2.翻炒", dish.cookbook_production_steps)
        // The stored hash is computed from the same bytes written to the picture file above.
        assertEquals(createImageMd5(picture), dish.cookbook_image_md5)
        val egg = FoodIngredientsData.getInstanceFromName(null, "鸡蛋")!!
        val tomato = FoodIngredientsData.getInstanceFromName(null, "番茄")!!
        for (nutrient in listOf("热量", "蛋白质"))
            // Each ingredient went in at the dialog's default 100 克, so each nutrient is expected
            // to equal the plain sum of the two foods' stored values; 1e-6 allows for
            // floating-point rounding.
            assertEquals(egg.fromNameGetElement(nutrient) + tomato.fromNameGetElement(nutrient), dish.fromNameGetElement(nutrient), 1e-6)
        assertTrue(create.isFinishing)
        server.stop()
    }

    /** H7's checks: a name is needed, of at most 30 characters, and at least one ingredient. */
    @Test
    fun refusesEmptyOrLongNameAndNoIngredients() {
        // Signed out and with no ingredients added, so only the validation steps run.
        val create = Robolectric.buildActivity(CreateCookbookActivity::class.java).setup().get()
        // Sets the name and presses save; idling the main looper makes sure the toast has been
        // shown before its text is read.
        fun saveWith(name: String): String {
            create.findViewById<EditText>(R.id.dishNameEditText).setText(name)
            create.findViewById<View>(R.id.right_view).performClick()
            shadowOf(Looper.getMainLooper()).idle(); return ShadowToast.getTextOfLatestToast()
        }
        // A name made only of spaces counts as empty.
        assertEquals("请输入菜肴名称!", saveWith("  "))
        // 31 characters is one over the limit; the next line shows that 30 passes the name check
        // and fails only on the missing ingredients.
        assertEquals("菜肴名称过长!", saveWith("菜".repeat(31)))
        assertEquals("请添加原材料!", saveWith("菜".repeat(30)))
        // None of the refusals opened another screen.
        assertEquals(null, shadowOf(create).nextStartedActivity)
    }

    /** H7's steps: a step still being typed (focused) keeps its text when an earlier step is deleted. */
    @Test
    fun stepBeingTypedSurvivesDeletingAnEarlierStep() {
        // Signed out; only the steps widget of the create screen is used.
        val stepsView = Robolectric.buildActivity(CreateCookbookActivity::class.java).setup().get().findViewById<AddStepsView>(R.id.addStepsView)
        val steps = stepsView.findViewById<RecyclerView>(R.id.listView)
        fun type(row: Int, text: String) = steps.getChildAt(row).findViewById<EditText>(R.id.stepsEditView).apply { requestFocus(); setText(text) }
        repeat(2) { stepsView.findViewById<View>(R.id.addSteps).performClick() }
        TestSupport.rowTexts(steps, R.id.stepsEditView)
        // Each call focuses its row before typing, so after these two lines row 1 ("切块") holds the
        // focus.
        type(0, "洗菜")
        type(1, "切块")
        // Deletes row 0 while row 1 is still focused; after idling, only the focused row's text
        // remains.
        steps.getChildAt(0).findViewById<View>(R.id.deleteThis).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("切块"), TestSupport.rowTexts(steps, R.id.stepsEditView))
    }
}
