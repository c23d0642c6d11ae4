/*
 * Tests the body-data screen. Before each test the user is reused if one is stored, or signed in
 * on a server started lazily once per class. The user's sex is then reset to UNKNOWN and the body
 * history deleted, so the screen opens as for first-time entry. choose() taps a row, finds the
 * picker dialog by its tag, turns its first wheel only when a value is given, and confirms, so
 * with no value the picker's default is saved. The tests cover a complete first save, refused
 * saves with missing values, and a later save that leaves the weight aims untouched.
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
import com.lanvilio.app.view.CheckedTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Y2: the body-data screen of a signed-in user. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BodyDataActivityTest {
    companion object {
        /**
         * The lazy delegate in the companion starts at most one server for the class, and only
         * when no user is stored yet.
         */
        private val server by lazy { TestSupport.startServer() }
    }

    /** Each test starts from a user who has never filled in body data. */
    @Before
    fun newUser() {
        TestSupport.keepDatabaseOpen()
        val user = UserBasisData.getInstance() ?: TestSupport.signIn(server, "13800000131")
        user.apply { user_sex = SexState.UNKNOWN }.update()
        // Without this delete, a record left by an earlier test would fill the weight and height
        // rows.
        sqlController.execSQL("delete from user_history_body_data")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun BodyDataActivity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun BodyDataActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps a row, optionally turns the picker's first wheel to [value], and confirms. */
    private fun BodyDataActivity.choose(row: Int, tag: String, value: String? = null) {
        tap(row)
        val dialog = (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
        value?.let { TestSupport.turnWheel(dialog.findViewById(R.id.wheelView_1), it) }
        dialog.findViewById<View>(R.id.ok).performClick()
        idle()
    }

    @Test
    fun newUserFillsInBodyDataAndGetsFirstTimeAims() {
        val screen = Robolectric.buildActivity(BodyDataActivity::class.java).setup().get()
        // On first-time entry the title's cancel button is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.titleView).findViewById<View>(R.id.cancel).visibility)
        // With no body record, the weight row shows the app's empty-content string.
        assertEquals(screen.getString(R.string.text_view_no_content), screen.text(R.id.bodyWeightText))

        screen.tap(R.id.sexGirl)
        // Only the year wheel is turned, so the month and day keep their defaults and the label
        // reads "1990-01-01".
        screen.choose(R.id.dateOfBirth, "SetDateOfBirthFragment", "1990")
        screen.choose(R.id.actionLevel, "SetActionLevelFragment", "1.5")
        // No value is given, so the weight picker's default is saved. The check below shows that
        // default is 74.
        screen.choose(R.id.bodyWeight, "SetBodyWeightFragment")
        screen.choose(R.id.height, "SetHeightFragment", "165")
        assertEquals(listOf("1990-01-01", "1.5", "74", "165"),
            listOf(R.id.dateOfBirthText, R.id.actionLevelText, R.id.bodyWeightText, R.id.heightText).map { screen.text(it) })
        screen.tap(R.id.ok)

        assertTrue(screen.isFinishing)
        // The body record is read straight after saving, with no wait, while the user row's sync
        // is awaited before it is read.
        val body = UserHistoryBodyData.getCurrentInstance()!!
        assertEquals(74.0 to 165.0, body.user_weight to body.user_height)
        TestSupport.waitUntil { UserBasisData.getInstance()!!.data_state == DataState.ALREADY_SYNC }
        UserBasisData.getInstance()!!.run {
            assertEquals(SexState.GIRL, user_sex)
            assertEquals(1.5, user_activity_level, 0.0)
            // A first save sets the starting and target weight to the current 74 kg, a weekly
            // change of 0, and the maintain-weight goal.
            assertEquals(listOf(74.0, 74.0, 0.0), listOf(user_start_weight, user_end_weight, user_week_weight))
            assertEquals(WeightAimsState.MAINTAIN_WEIGHT, user_weight_aims)
        }
    }

    /** Saving needs a sex and every value; otherwise nothing is stored and the screen stays. */
    @Test
    fun incompleteBodyDataIsNotSaved() {
        val noSex = Robolectric.buildActivity(BodyDataActivity::class.java).setup().get()
        // Weight and height take their picker defaults, but no sex is chosen.
        noSex.choose(R.id.bodyWeight, "SetBodyWeightFragment")
        noSex.choose(R.id.height, "SetHeightFragment")
        noSex.tap(R.id.ok)
        val noHeight = Robolectric.buildActivity(BodyDataActivity::class.java).setup().get()
        // A sex is chosen and a weight is set, but the height is left empty.
        noHeight.tap(R.id.sexMan)
        noHeight.choose(R.id.bodyWeight, "SetBodyWeightFragment")
        noHeight.tap(R.id.ok)

        // Each refused save shows one toast, so there are two in total.
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(noSex.isFinishing || noHeight.isFinishing)
        assertEquals(SexState.UNKNOWN, UserBasisData.getInstance()!!.user_sex)
        // Neither refused save may have created a body record.
        assertEquals(null, UserHistoryBodyData.getCurrentInstance())
    }

    /** Later saves keep the user's weight aims and update today's body record. */
    @Test
    fun laterSaveKeepsTheWeightAims() {
        // The user already has a lose-weight goal from 80 to 70 kg at 0.5 kg a week, and a body
        // record of 80 kg and 180 cm.
        UserBasisData.getInstance()!!.apply {
            user_sex = SexState.MAN; user_weight_aims = WeightAimsState.LOSE_WEIGHT
            user_start_weight = 80.0; user_end_weight = 70.0; user_week_weight = 0.5
        }.update()
        UserHistoryBodyData.createDefaultInstance(UserBasisData.getInstance()!!).apply { user_weight = 80.0; user_height = 180.0 }.insert()

        val screen = Robolectric.buildActivity(BodyDataActivity::class.java).setup().get()
        // The screen loads the stored sex, weight and height into its rows.
        assertTrue(screen.findViewById<CheckedTextView>(R.id.sexMan).isChecked)
        assertEquals("80" to "180", screen.text(R.id.bodyWeightText) to screen.text(R.id.heightText))
        screen.choose(R.id.bodyWeight, "SetBodyWeightFragment", "79")
        screen.tap(R.id.ok)

        // Saving 79 kg changes the current body record's weight.
        assertEquals(79.0, UserHistoryBodyData.getCurrentInstance()!!.user_weight, 0.0)
        TestSupport.waitUntil { UserBasisData.getInstance()!!.data_state == DataState.ALREADY_SYNC }
        UserBasisData.getInstance()!!.run {
            assertEquals(SexState.MAN, user_sex)
            assertEquals(WeightAimsState.LOSE_WEIGHT, user_weight_aims)
            // The start, target and weekly values stay as they were, even though the weight
            // changed.
            assertEquals(listOf(80.0, 70.0, 0.5), listOf(user_start_weight, user_end_weight, user_week_weight))
        }
    }
}
