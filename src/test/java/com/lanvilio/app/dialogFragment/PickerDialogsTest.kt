/*
 * Tests each wheel-based picker dialog against a bare MaterialTextView that supplies the starting
 * value and receives the chosen one. open passes the activity and text view to a dialog's show
 * function, idles the looper so the show transaction commits, and returns the dialog's view found
 * by tag. Wheels are turned through TestSupport.turnWheel, and pressing 确定 or 取消 is followed by
 * idling. Because the dialog writes back into the same text view, a second open starts from the
 * value the first one wrote.
 */
package com.lanvilio.app.dialogFragment

import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.view.WheelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar

/** Each picker dialog: the values it offers, where it opens, and what 确定 writes back (real text widths on a phone-sized screen). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickerDialogsTest {
    private lateinit var activity: BaseActivity
    /**
     * Never attached to a layout; it only carries the value the dialogs read and write.
     */
    private lateinit var text: MaterialTextView

    @Before
    fun setUp() {
        TestSupport.keepDatabaseOpen()
        activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        text = MaterialTextView(activity)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(tag: String, show: (BaseActivity, MaterialTextView) -> Unit): View {
        show(activity, text)
        idle()
        // A failed cast here means no dialog with that tag was shown.
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    private fun View.wheel(id: Int) = findViewById<WheelView>(id)

    private fun View.pick(id: Int, value: String) = TestSupport.turnWheel(wheel(id), value)

    /**
     * Idles after the click so the dismissal and the write-back have happened before the caller
     * asserts.
     */
    private fun View.ok() {
        findViewById<View>(R.id.ok).performClick()
        idle()
    }

    /**
     * Gives first value, last value and count as strings; for example, a wheel from 36 to 195 has
     * 195 − 36 + 1 = 160 entries.
     */
    private fun View.range(id: Int) = wheel(id).getStringDataList().let { listOf(it.first(), it.last(), it.size.toString()) }

    @Test
    fun bodyWeightOpensOnItsDefaultForUnsetTextAndOnTheValueOtherwise() {
        // The placeholder string stands for an unset weight, so the dialog opens on its default of
        // 74.
        text.text = activity.getString(R.string.text_view_no_content)
        var view = open("SetBodyWeightFragment", SetBodyWeightFragment::show)
        assertEquals(listOf("36", "195", "160"), view.range(R.id.wheelView_1))
        // The second wheel holds tenths, 0 to 0.9 in ten steps.
        assertEquals(listOf("0", "0.9", "10"), view.range(R.id.wheelView_2))
        assertEquals("74", view.findViewById<MaterialTextView>(R.id.showText).text.toString())
        view.pick(R.id.wheelView_1, "195")
        view.pick(R.id.wheelView_2, "0.9")
        view.ok()
        // The two wheels add up: 195 + 0.9 = 195.9.
        assertEquals("195.9", text.text.toString())

        // Reopening parses 195.9 back into its whole and tenth parts.
        view = open("SetBodyWeightFragment", SetBodyWeightFragment::show)
        assertEquals("195" to "0.9", view.wheel(R.id.wheelView_1).selectItemValue to view.wheel(R.id.wheelView_2).selectItemValue)
    }

    @Test
    fun heightOffers100To250AndWritesTheNumber() {
        text.text = "172.5"
        val view = open("SetHeightFragment", SetHeightFragment::show)
        // 250 − 100 + 1 = 151 entries.
        assertEquals(listOf("100", "250", "151"), view.range(R.id.wheelView_1))
        assertEquals("172.5", view.findViewById<MaterialTextView>(R.id.showText).text.toString())
        view.pick(R.id.wheelView_1, "100")
        view.ok()
        // Only the whole part was turned; the .5 of the starting 172.5 carries through to 100.5.
        assertEquals("100.5", text.text.toString())
    }

    @Test
    fun dateOfBirthCoversAHundredYearsAndFitsTheDaysToTheMonth() {
        text.text = "2000-01-31"
        val view = open("SetDateOfBirthFragment", SetDateOfBirthFragment::show)
        // The year comes from the device clock, so the expected range moves with the current year:
        // year − 99 to year, 100 entries.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        assertEquals(listOf("${year - 99}", "$year", "100"), view.range(R.id.wheelView_1))
        // The starting text is split into year, month and day wheels.
        assertEquals(listOf("2000", "1", "31"), listOf(R.id.wheelView_1, R.id.wheelView_2, R.id.wheelView_3).map { view.wheel(it).selectItemValue })
        view.pick(R.id.wheelView_2, "2")
        // February of 2000, a leap year, cuts the day wheel from 31 to 29 entries.
        assertEquals(29, view.wheel(R.id.wheelView_3).getStringDataList().size)
        view.pick(R.id.wheelView_3, "29")
        view.ok()
        // Written back as year-month-day with the month zero-padded.
        assertEquals("2000-02-29", text.text.toString())
    }

    @Test
    fun nutritionAimsOffersWholePercentsAndCancelLeavesTheText() {
        text.text = "35%"
        var view = open("NutritionAimsFragment") { a, t -> NutritionAimsFragment.show(a, t, "") }
        // Whole percents 0 to 100 give 101 entries.
        assertEquals(listOf("0", "100", "101"), view.range(R.id.wheelView_1))
        // "35%" opens at 35, without the percent sign.
        assertEquals("35", view.wheel(R.id.wheelView_1).selectItemValue)
        view.pick(R.id.wheelView_1, "100")
        // Turning a wheel and then canceling must leave the text as it was.
        view.findViewById<View>(R.id.cancel).performClick()
        idle()
        assertEquals("35%", text.text.toString())
        assertNull(activity.supportFragmentManager.findFragmentByTag("NutritionAimsFragment"))
        view = open("NutritionAimsFragment") { a, t -> NutritionAimsFragment.show(a, t, "") }
        view.pick(R.id.wheelView_1, "0")
        view.ok()
        // The chosen percent is written back with a % suffix.
        assertEquals("0%", text.text.toString())
    }
}
