/*
 * Robolectric tests of the food-upload screen, each run signed in against a local test server. The
 * two pictures are supplied as PNG bytes written to `ImageData`'s creation files. Nutrients are
 * typed through a helper that finds each input row by its label text. A successful save is checked
 * through the hand-off store, the image lookup by hash and the finishing screen. Refusals are
 * checked through the toast sequence, which reports the first missing item in a fixed order: name,
 * then unit, then each main nutrient.
 */
package com.lanvilio.app.activity.homeFragmentToActivity

import android.os.Looper
import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.enumClass.FoodBasisUnitState
import com.lanvilio.app.util.createImageMd5
import com.lanvilio.app.view.CheckedTextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class FoodUploadActivityTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server, started
     * here and stopped in `stop`.
     */
    private val server = TestSupport.startServer()

    @Before
    fun signedIn() {
        TestSupport.keepDatabaseOpen()
        AllUserData.clearAllData()
        TestSupport.signIn(server)
        // Discards any activity starts recorded while signing in.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    @After
    fun stop() = server.stop()

    /** The nutrient field of the row named [name]. */
    private fun Activity.field(name: String): EditText {
        val root = findViewById<ViewGroup>(R.id.elementInputRootView)
        val row = (0 until root.childCount).map { root.getChildAt(it) as ViewGroup }.first { (it.getChildAt(0) as TextView).text == name }
        return row.getChildAt(1) as EditText
    }

    /**
     * Encodes a blank bitmap of the given size as PNG; the tests use two different sizes, so the
     * two pictures have different bytes and different hashes.
     */
    private fun picture(width: Int, height: Int) =
        ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** H8: name, unit, the two pictures and the nutrients make a food, saved and opened; its picture is found by its hash. */
    @Test
    fun uploadsFoodWithPicturesAndOpensIt() {
        val upload = Robolectric.buildActivity(FoodUploadActivity::class.java).setup().get()
        // the pictures as the picture picker leaves them
        val picture = picture(3, 5)
        val table = picture(6, 2)
        ImageData.createFoodImageFile.writeBytes(picture)
        ImageData.createFoodElementImageFile.writeBytes(table)
        upload.findViewById<EditText>(R.id.foodNameEditView).setText("酸梅汤")
        // Chooses millilitres as the food's unit, checked below as `FoodBasisUnitState.ML`.
        upload.findViewById<View>(R.id.ml).performClick()
        // "钠" gets a non-number; the save still succeeds and stores it as 0.0, whereas the four
        // main nutrients are refused when not numeric (see the next test).
        for ((name, value) in listOf("热量" to "30", "蛋白质" to "0.5", "脂肪" to "0", "碳水化合物" to "7.5", "钠" to "abc"))
            upload.field(name).setText(value)
        upload.findViewById<View>(R.id.right_view).performClick()

        // Saving opens the details screen and passes the new food through the hand-off store.
        assertEquals(DataDetailsActivity::class.java.name, shadowOf(upload).nextStartedActivity.component!!.className)
        val food = BaseActivity.getDataAndDelete("DataDetailsActivity_food") as FoodIngredientsData
        assertEquals("酸梅汤", food.food_name)
        assertEquals(FoodBasisUnitState.ML, food.food_basis_unit)
        assertEquals(7.5, food.fromNameGetElement("碳水化合物"), 0.0)
        assertEquals(0.0, food.fromNameGetElement("钠"), 0.0)
        assertEquals(createImageMd5(picture), food.food_image_md5)
        assertEquals(createImageMd5(table), food.food_element_image_md5)
        // The picture is fetched by its hash and its creator's id; the 3×5 size shows it is the
        // food picture, not the 6×2 nutrient-table picture.
        val shown = ImageData.getFoodImageBitmap(food.food_image_md5, food.creator_user_id)
        assertEquals(3 to 5, shown.width to shown.height)
        // After saving, the temporary food-picture file is gone.
        assertFalse(ImageData.createFoodImageFile.exists())
        assertTrue(upload.isFinishing)
    }

    /** H8's checks: a name, a unit (g and ml exclude each other), and the four main nutrients as numbers. */
    @Test
    fun refusesMissingNameUnitOrMainNutrients() {
        val upload = Robolectric.buildActivity(FoodUploadActivity::class.java).setup().get()
        // Presses save and returns the toast text once the main looper has run.
        fun save(): String { upload.findViewById<View>(R.id.right_view).performClick(); shadowOf(Looper.getMainLooper()).idle(); return ShadowToast.getTextOfLatestToast() }
        assertEquals("请输入食物名称", save())
        upload.findViewById<EditText>(R.id.foodNameEditView).setText("酸梅汤")
        assertEquals("请选择食物单位", save())
        // Tapping g and then ml leaves only ml checked.
        upload.findViewById<View>(R.id.g).performClick()
        upload.findViewById<View>(R.id.ml).performClick()
        assertFalse(upload.findViewById<CheckedTextView>(R.id.g).isChecked)
        assertTrue(upload.findViewById<CheckedTextView>(R.id.ml).isChecked)
        assertEquals("数据未填写完整: 热量", save())
        upload.field("热量").setText("30")
        // A non-numeric main nutrient is refused with the same message as a missing one, naming
        // 蛋白质 now that 热量 is filled.
        upload.field("蛋白质").setText("abc")
        assertEquals("数据未填写完整: 蛋白质", save())
        // No refusal stored a food or opened a screen.
        assertNull(FoodIngredientsData.getInstanceFromName(null, "酸梅汤"))
        assertNull(shadowOf(upload).nextStartedActivity)
    }
}
