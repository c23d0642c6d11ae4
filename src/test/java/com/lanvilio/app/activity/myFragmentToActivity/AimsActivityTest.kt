/*
 * Tests the aims screen for a signed-in user. Before each test the user is reused if one is
 * stored, or signed in on a server started lazily once per class. The user is then set to a man
 * keeping a weight of 70 kg with ratios 0.6/0.15/0.25, and the body history is replaced by a
 * single record of 70 kg and 175 cm. choose() taps a row, finds the picker dialog by its tag,
 * turns its first wheel and confirms. Each test presses save and waits for the user row to be
 * synced before it reads the stored values.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.enumClass.SexState
import com.lanvilio.app.data.enumClass.WeightAimsState
import com.lanvilio.app.data.sqlController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Y3: the aims screen of a signed-in user who keeps a weight of 70 kg with the default ratios. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AimsActivityTest {
    companion object {
        /**
         * The lazy delegate in the companion starts at most one server for the class, and only if
         * a test needs to sign in.
         */
        private val server by lazy { TestSupport.startServer() }
    }

    @Before
    fun userKeepingWeight() {
        TestSupport.keepDatabaseOpen()
        // Reusing the stored user means only the first test of a run signs in.
        val user = UserBasisData.getInstance() ?: TestSupport.signIn(server, "13800000132")
        user.apply {
            user_sex = SexState.MAN; user_weight_aims = WeightAimsState.MAINTAIN_WEIGHT
            user_start_weight = 70.0; user_end_weight = 70.0; user_week_weight = 0.0
            user_carbohydrate_aims = 0.6; user_protein_aims = 0.15; user_fat_aims = 0.25
        }.update()
        // Deleting the history first makes the inserted row the only body record, so the current
        // weight is exactly 70.
        sqlController.execSQL("delete from user_history_body_data")
        UserHistoryBodyData.createDefaultInstance(user).apply { user_weight = 70.0; user_height = 175.0 }.insert()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun AimsActivity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun AimsActivity.text(id: Int) = findViewById<TextView>(id)

    private fun AimsActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Taps a row, turns the picker's wheel to [value] and confirms. */
    private fun AimsActivity.choose(row: Int, tag: String, value: String) {
        tap(row)
        // The picker is a DialogFragment added under the given tag. requireView throws if it was
        // not shown.
        val dialog = (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
        TestSupport.turnWheel(dialog.findViewById(R.id.wheelView_1), value)
        dialog.findViewById<View>(R.id.ok).performClick()
        idle()
    }

    private fun saved() = UserBasisData.getInstance()!!

    @Test
    fun setsALoseWeightGoalWithItsRatios() {
        val screen = Robolectric.buildActivity(AimsActivity::class.java).setup().get()
        // In the maintain goal only selectBodyWeightView2 is visible. Switching to lose weight
        // swaps it for selectBodyWeightView, as checked next.
        assertTrue(screen.shown(R.id.selectBodyWeightView2) && !screen.shown(R.id.selectBodyWeightView))
        screen.choose(R.id.weightAims, "SetWeightAimsFragment", WeightAimsState.LOSE_WEIGHT.hintName)
        assertEquals(WeightAimsState.LOSE_WEIGHT.hintName, screen.text(R.id.weightAimsText).text.toString())
        assertTrue(screen.shown(R.id.selectBodyWeightView) && !screen.shown(R.id.selectBodyWeightView2))
        screen.choose(R.id.aimsWeight, "SetBodyWeightFragment", "65")
        screen.choose(R.id.weekWeight, "SetWeekWeightFragment", "0.5")
        screen.choose(R.id.carbohydrate, "NutritionAimsFragment", "50")
        screen.choose(R.id.protein, "NutritionAimsFragment", "20")
        screen.choose(R.id.fat, "NutritionAimsFragment", "30")
        screen.tap(R.id.ok)

        assertTrue(screen.isFinishing)
        TestSupport.waitUntil { saved().data_state == DataState.ALREADY_SYNC }
        assertEquals(WeightAimsState.LOSE_WEIGHT, saved().user_weight_aims)
        assertEquals(listOf(70.0, 65.0, 0.5), listOf(saved().user_start_weight, saved().user_end_weight, saved().user_week_weight))
        // Rounding to two decimals absorbs floating-point error. For example, 0.19999999 becomes
        // Math.round(19.999999) = 20, and 20 / 100.0 gives 0.2.
        assertEquals(listOf(0.5, 0.2, 0.3), listOf(saved().user_carbohydrate_aims, saved().user_protein_aims, saved().user_fat_aims).map { Math.round(it * 100) / 100.0 })
    }

    /** Keeping weight saves today's weight and the goal; ratios that do not add up to 100% are scaled to do so. */
    @Test
    fun maintainSavesTodaysWeightAndNormalisesTheRatios() {
        val screen = Robolectric.buildActivity(AimsActivity::class.java).setup().get()
        // In the maintain goal, currentWeight sets today's body weight and aimsWeight2 sets the
        // target weight.
        screen.choose(R.id.currentWeight, "SetBodyWeightFragment", "72")
        screen.choose(R.id.aimsWeight2, "SetBodyWeightFragment", "68")
        // Setting the labels directly skips the pickers and gives 50 + 50 + 50 = 150%. The
        // expected results show carbohydrate and protein scaled to 50/150, saved as 0.33, while
        // fat takes the rest, 1 − 0.33 − 0.33 = 0.34, hence the small tolerance on that value.
        listOf(R.id.carbohydrateText, R.id.proteinText, R.id.fatText).forEach { screen.text(it).text = "50%" }
        screen.tap(R.id.ok)
        TestSupport.waitUntil { saved().data_state == DataState.ALREADY_SYNC }

        assertEquals(72.0, UserHistoryBodyData.getCurrentInstance()!!.user_weight, 0.0)
        assertEquals(68.0, saved().user_end_weight, 0.0)
        assertEquals(0.33, saved().user_carbohydrate_aims, 0.0)
        assertEquals(0.33, saved().user_protein_aims, 0.0)
        assertEquals(0.34, saved().user_fat_aims, 1e-9)
    }

    /** 重置比例 restores 60/15/25; ratios that add up to almost nothing are saved as those defaults. */
    @Test
    fun resetAndNearZeroRatiosGiveTheDefaults() {
        val screen = Robolectric.buildActivity(AimsActivity::class.java).setup().get()
        // 3% each adds up to only 9%. Reset must put 60/15/25 back on the labels.
        listOf(R.id.carbohydrateText, R.id.proteinText, R.id.fatText).forEach { screen.text(it).text = "3%" }
        screen.tap(R.id.reset)
        assertEquals(listOf("60%", "15%", "25%"), listOf(R.id.carbohydrateText, R.id.proteinText, R.id.fatText).map { screen.text(it).text.toString() })

        // Saving 3/3/3 falls back to the default ratios instead of scaling them up to 100%.
        listOf(R.id.carbohydrateText, R.id.proteinText, R.id.fatText).forEach { screen.text(it).text = "3%" }
        screen.tap(R.id.ok)
        TestSupport.waitUntil { saved().data_state == DataState.ALREADY_SYNC }
        assertEquals(listOf(0.6, 0.15, 0.25), listOf(saved().user_carbohydrate_aims, saved().user_protein_aims, saved().user_fat_aims).map { Math.round(it * 100) / 100.0 })
    }
}
