/*
 * Drives the nutrient comparison screen through Robolectric. The screen is reached from a food's
 * details screen or started directly with a dish, the other item is chosen on a separate selection
 * list, and amounts are set on a three-wheel dialog. The helpers read the first row tagged pkItem
 * as the energy pair, and they turn the dialog's wheels before tapping its ok button. Each
 * expected number follows from energy per amount, so every pick is checked by the change it makes.
 */
package com.lanvilio.app.data.support

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.wheel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** F7: nutrient PK of two foods, the other food picked from the list, amounts picked on the wheels. */
@RunWith(RobolectricTestRunner::class)
class PkActivityTest {
    @Before
    fun keepDatabaseOpen() { TestSupport.keepDatabaseOpen() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The energy row: left number and right number. */
    private fun energy(pk: Activity): Pair<String, String> {
        // findViewWithTag returns the first matching view, so this reads the energy figures only
        // while the energy row is the first pkItem.
        val row = pk.findViewById<LinearLayoutCompat>(R.id.findTag).findViewWithTag<LinearLayoutCompat>("pkItem")
        return row.findViewWithTag<TextView>("leftViewNumber").text.toString() to row.findViewWithTag<TextView>("rightViewNumber").text.toString()
    }

    /** Turns the open amount dialog's wheels to [values] (unit last-listed, turned first) and taps 确定. */
    private fun pick(activity: BaseActivity, vararg values: String) {
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("MultipleWheelView")!!.requireView()
        // The unit wheel is set before the two number wheels, so their values are the last ones
        // written; values arrive as number, decimal, unit.
        listOf(R.id.wheelView_3, R.id.wheelView_1, R.id.wheelView_2).zip(listOf(values[2], values[0], values[1])).forEach { (id, value) ->
            TestSupport.turnWheel(dialog.findViewById(id), value)
        }
        dialog.findViewById<View>(R.id.ok).performClick()
        // Idling lets the dialog's result reach the screen before the next check.
        idle()
    }

    @Test
    fun comparesTwoFoodsAndTheAmountPickerChangesTheComparison() {
        // 米饭 (116 kcal a 100 g; 1 碗 is 150 g) against 馒头 (223 kcal a 100 g), from 米饭's details screen
        BaseActivity.setData("AddFoodActivity_title", "主食")
        val category = Robolectric.buildActivity(AddFoodActivity::class.java).setup().get()
        DataDetailsActivity.startActivity(category, FoodIngredientsData.getInstanceFromId(null, 1)!!)
        // nextStartedActivity hands the details screen the intent that startActivity sent.
        val details = Robolectric.buildActivity(DataDetailsActivity::class.java, shadowOf(category).nextStartedActivity).setup().get()
        details.findViewById<View>(R.id.navPk).performClick()
        val pkController = Robolectric.buildActivity(PkActivity::class.java, shadowOf(details).nextStartedActivity).setup()
        val pk = pkController.get()
        // 100 g of 米饭 gives 116 on the left; the right stays empty until another food is chosen.
        assertEquals("116" to "", energy(pk))

        pk.findViewById<View>(R.id.rightFoodImage).performClick()
        // The comparison is paused while the selection screen is in front and resumed after the
        // pick.
        pkController.pause()
        val select = Robolectric.buildActivity(AddFoodActivity::class.java, shadowOf(pk).nextStartedActivity).setup().get()
        val list = select.findViewById<RecyclerView>(R.id.listView)
        val row = TestSupport.rowTexts(list, R.id.foodName).indexOf("馒头")
        list.getChildAt(row).findViewById<View>(R.id.item).performClick()
        // 50 克 of 馒头 at 223 kcal per 100 g gives 111.5.
        pick(select, "50", "0.0", "克")
        assertTrue(select.isFinishing)
        pkController.resume()
        assertEquals("馒头", pk.findViewById<TextView>(R.id.rightFoodName).text.toString())
        assertEquals("116" to "111.5", energy(pk))

        pk.findViewById<View>(R.id.leftFoodWeight).performClick()
        idle() // the amount picker opens on 100 克
        assertEquals(listOf("100", "克"), listOf(R.id.wheelView_1, R.id.wheelView_3).map { wheel(pk.supportFragmentManager.findFragmentByTag("MultipleWheelView")!!.requireView(), it) })
        // 2 碗 is 300 g of 米饭: 116 × 3 = 348.
        pick(pk, "2", "0.0", "碗")
        assertEquals("2碗", pk.findViewById<TextView>(R.id.leftFoodWeight).text.toString())
        assertEquals("348" to "111.5", energy(pk))
        pk.findViewById<View>(R.id.rightFoodWeight).performClick()
        // 200 克 of 馒头 gives 223 × 2 = 446, read after a pause and resume.
        pick(pk, "200", "0.0", "克")
        pkController.pause().resume()
        assertEquals("348" to "446", energy(pk))

        // a new comparison, from another food's details, starts with no other food
        DataDetailsActivity.startActivity(category, FoodIngredientsData.getInstanceFromId(null, 2)!!)
        val other = Robolectric.buildActivity(DataDetailsActivity::class.java, shadowOf(category).nextStartedActivity).setup().get()
        other.findViewById<View>(R.id.navPk).performClick()
        val next = Robolectric.buildActivity(PkActivity::class.java, shadowOf(other).nextStartedActivity).setup().get()
        // The earlier pick of 馒头 does not carry over, so the right side starts empty.
        assertEquals("", energy(next).second)
    }

    /** A dish is compared with dishes only, by portions: its picker changes the comparison as well. */
    @Test
    fun aDishIsComparedWithDishesByPortion() {
        PkActivity.startActivity(Robolectric.buildActivity(BaseActivity::class.java).setup().get(), CookbookData.getInstanceFromId(null, 1)!!)
        // Built with a default intent, not the one just started.
        val pkController = Robolectric.buildActivity(PkActivity::class.java).setup()
        val pk = pkController.get()
        pk.findViewById<View>(R.id.rightFoodImage).performClick()
        pkController.pause()
        val select = Robolectric.buildActivity(AddFoodActivity::class.java, shadowOf(pk).nextStartedActivity).setup().get()
        val names = TestSupport.rowTexts(select.findViewById(R.id.listView), R.id.foodName)
        // The selection list shows every dish in the order getAllInstance returns them, and no
        // ingredients.
        assertEquals(CookbookData.getAllInstance().map { it.cookbook_name }, names)
        select.findViewById<RecyclerView>(R.id.listView).getChildAt(names.indexOf("凉拌黄瓜")).findViewById<View>(R.id.item).performClick()
        pick(select, "1", "0.0", "份")
        pkController.resume()
        // One portion of dish 1 gives 313.9, and one portion of 凉拌黄瓜 gives 35.1.
        assertEquals("313.9" to "35.1", energy(pk))
        pk.findViewById<View>(R.id.leftFoodWeight).performClick()
        pick(pk, "2", "0.0", "份")
        // Dish amounts keep one decimal (2.0份), unlike the 2碗 shown for a food; 2 × 313.9 = 627.8.
        assertEquals("2.0份", pk.findViewById<TextView>(R.id.leftFoodWeight).text.toString())
        assertEquals("627.8" to "35.1", energy(pk))
    }
}
