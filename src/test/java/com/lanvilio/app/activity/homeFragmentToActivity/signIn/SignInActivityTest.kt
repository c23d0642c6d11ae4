/*
 * Drives the daily check-in flow through real activities under Robolectric, against a test server
 * that each test instance starts and stops. The database is kept open and all user data is cleared
 * before each test. The test signs in and follows clicks from the home card to the overview, then
 * to the check-in screen for each kind. It waits for background writes before it asserts any
 * counts. Afterwards it runs the overview and home controllers back through their lifecycle, so
 * that each screen reads the stored records again.
 */
package com.lanvilio.app.activity.homeFragmentToActivity.signIn

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.CheckInRecord
import com.lanvilio.app.data.enumClass.CheckClass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInActivityTest {
    private val server = TestSupport.startServer()

    @Before
    fun freshData() {
        TestSupport.keepDatabaseOpen()
        // Starting from empty data is what makes the zero counts asserted below hold, whatever
        // earlier tests stored.
        AllUserData.clearAllData()
    }

    @After
    fun stop() = server.stop()

    /** H12: from the home card to the overview and the day's check-in; checked in once, counted on the screen at once, "already" the second time; all three kinds on one day. */
    @Test
    fun checksInOnceADayAndCounts() {
        TestSupport.signIn(server)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = controller.get()
        // Clears the queued started-activity intents first, so the intent read after the click is
        // the one this click started and not a leftover. Then it builds the target activity from
        // that intent and takes it to resumed.
        fun <T : android.app.Activity> opened(from: android.app.Activity, id: Int, type: Class<T>) = run {
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
            from.findViewById<View>(id).performClick()
            Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup()
        }
        fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
        val overviewController = opened(home, R.id.toSignInActivity, SignInShowActivity::class.java)
        val overview = overviewController.get()
        assertEquals("已经连续签到0天", overview.text(R.id.signInText))
        val day = opened(overview, R.id.toSignInActivity, SignInActivity::class.java).get()
        assertEquals(listOf("今日未签到", "0", "一共签到"), listOf(day.text(R.id.bottomText), day.text(R.id.signInNumber), day.text(R.id.rightText)))
        // The label changes at once, but the counts depend on the stored record. That is why the
        // test waits for the day's record before it reads the numbers.
        day.findViewById<View>(R.id.signInImage).performClick()
        assertEquals("今日已签到", day.text(R.id.bottomText))
        TestSupport.waitUntil { CheckInRecord.isTodaySignIn(null, CheckClass.DAY) }
        assertEquals(listOf("1", "1"), listOf(day.text(R.id.signInNumber), day.text(R.id.continuitySignInNumber)))
        // A second click on the same day is refused. Idling the main looper lets the posted toast
        // be recorded before it is read.
        day.findViewById<View>(R.id.signInImage).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已经签过到了", ShadowToast.getTextOfLatestToast())

        // A freshly opened check-in screen must read the already-checked-in state from storage,
        // not from the first screen instance.
        val again = opened(overview, R.id.toSignInActivity, SignInActivity::class.java).get()
        assertEquals(listOf("今日已签到", "1", "1"), listOf(again.text(R.id.bottomText), again.text(R.id.signInNumber), again.text(R.id.continuitySignInNumber)))
        // The motion and diet entries open the same activity class, told apart only by the intent
        // they send. Each click waits until a record of that kind exists for today.
        listOf(R.id.toMotionSignInActivity to CheckClass.MOTION, R.id.toDietSignInActivity to CheckClass.FOOD).forEach { (id, kind) ->
            opened(overview, id, SignInActivity::class.java).get().findViewById<View>(R.id.signInImage).performClick()
            TestSupport.waitUntil { CheckInRecord.isTodaySignIn(null, kind) }
        }
        // Restarting and resuming the existing overview, rather than building a new one, checks
        // that the texts are refreshed on return.
        overviewController.pause().stop().restart().start().resume() // back on the overview
        assertEquals(listOf("已经连续签到1天", "已经连续打卡1天", "已经连续打卡1天"),
            listOf(R.id.signInText, R.id.motionSignInText, R.id.dietSignInText).map { overview.text(it) })
        controller.pause().stop().restart().start().resume()
        // Three kinds are checked in today, out of three, which gives "3/3".
        assertEquals("3/3", home.text(R.id.checkInNumber))
    }
}
