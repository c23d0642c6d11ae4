/*
 * Seeds a signed-in user with body data and two foods eaten today, one at breakfast and one at
 * lunch. It opens RecordDataDetailsActivity from the record tab's detailedData button and reads
 * its nutrition rows by view tags. Each nutritionView holds a headText, a tailText and a lineView.
 * Breakfast is shown first; tapping lunch switches the figures to that meal. Helpers and the
 * server come from RecordFragmentTest's companion.
 */
package com.lanvilio.app.activity.recordFragmentToActivity

import android.view.View
import android.widget.TextView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.data.dataClass.UserBodyElementNeeds
import com.lanvilio.app.data.dataClass.UserEatFoodRecord
import com.lanvilio.app.data.enumClass.FoodClazzState
import com.lanvilio.app.data.enumClass.MealState
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.giveBodyData
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.openRecordTab
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.server
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.views
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.view.LineView
import com.lanvilio.app.view.RecordDataDetailsView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.Date

/** R5: the day's nutrition, the four big figures by meal against the meal's share, the others for the whole day. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordDataDetailsActivityTest {
    @Test
    fun detailsSumTheChosenMealAndTheWholeDay() {
        TestSupport.signIn(server)
        val user = giveBodyData() // daily energy 2488.24 kcal
        // Food id 1 at 1 碗 for breakfast; the line below adds food id 6 at 200 克 for lunch, both
        // today.
        UserEatFoodRecord.createDefaultInstance(user, Date(), FoodClazzState.INGREDIENTS, 1, 1.0, "碗", MealState.BREAKFAST).insert()
        UserEatFoodRecord.createDefaultInstance(user, Date(), FoodClazzState.INGREDIENTS, 6, 200.0, "克", MealState.LUNCH).insert()
        val main = openRecordTab().get()
        main.findViewById<View>(R.id.detailedData).performClick()
        val details = Robolectric.buildActivity(RecordDataDetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Only rows tagged nutritionView are kept, and row() takes the first whose headText
        // matches.
        val rows = views(details.findViewById<RecordDataDetailsView>(R.id.recordDataDetailsView), View::class.java)
            .filter { it.tag == "nutritionView" }
        fun row(name: String) = rows.first { it.findViewWithTag<TextView>("headText").text == name }
        fun tail(name: String) = row(name).findViewWithTag<TextView>("tailText").text.toString()
        // breakfast: 1 bowl of rice, 116 kcal × 1.5, against 30 % of the day
        assertEquals("174/746.5千卡", tail("热量"))
        // The bar shows eaten over target: 174 / 746.47 ≈ 0.233. 746.47 comes from 2488.24 × 0.3 =
        // 746.472, which the text rounds to 746.5.
        assertEquals(174 / 746.47f, row("热量").findViewWithTag<LineView>("lineView").endProgress, 0.001f)
        // calcium for the whole day: 7 × 1.5 (rice) + 56 × 2 (200 g egg), against the day's need for a man of 25
        val calcium = UserBodyElementNeeds.getInstance()!!.fromNameGetElement("钙")
        // Calcium: 10.5 from rice plus 112 from egg is 122.5. The target is formatted with
        // roundToString(1), as the screen does.
        assertEquals("122.5/${calcium.roundToString(1)}毫克", tail("钙"))
        details.findViewById<View>(R.id.lunch).performClick()
        // 2488.24 × 0.4 = 995.296, shown as 995.3.
        assertEquals("288/995.3千卡", tail("热量")) // 144 × 2 against 40 %
        // Protein is shown without decimals: 26.6 rounds to 27, and the target 49.76 rounds to 50.
        assertEquals("27/50克", tail("蛋白质")) // 13.3 × 2 against 2488.24 × 0.4 × 0.2 / 4
        server.stop()
    }
}
