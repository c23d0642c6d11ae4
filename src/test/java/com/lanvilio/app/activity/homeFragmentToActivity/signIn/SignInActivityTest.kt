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
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getStartOfDay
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
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SignInActivityTest {
    private val server = TestSupport.startServer()

    @Before
    fun freshData() {
        TestSupport.keepDatabaseOpen()
        AllUserData.clearAllData()
    }

    @After
    fun stop() = server.stop()

    /** H12: from the home card to the overview and the day's check-in; checked in once, counted, "already" the second time. */
    @Test
    fun checksInOnceADayAndCounts() {
        TestSupport.signIn(server)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = controller.get()
        fun <T : android.app.Activity> opened(from: android.app.Activity, id: Int, type: Class<T>): T {
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
            from.findViewById<View>(id).performClick()
            return Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()
        }
        fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
        val overview = opened(home, R.id.toSignInActivity, SignInShowActivity::class.java)
        assertEquals("已经连续签到0天", overview.text(R.id.signInText))
        val day = opened(overview, R.id.toSignInActivity, SignInActivity::class.java)
        assertEquals(listOf("今日未签到", "0", "一共签到"), listOf(day.text(R.id.bottomText), day.text(R.id.signInNumber), day.text(R.id.rightText)))
        day.findViewById<View>(R.id.signInImage).performClick()
        assertEquals("今日已签到", day.text(R.id.bottomText))
        TestSupport.waitUntil { CheckInRecord.isTodaySignIn(null, CheckClass.DAY) }
        day.findViewById<View>(R.id.signInImage).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已经签过到了", ShadowToast.getTextOfLatestToast())

        val again = opened(overview, R.id.toSignInActivity, SignInActivity::class.java)
        assertEquals(listOf("今日已签到", "1", "1"), listOf(again.text(R.id.bottomText), again.text(R.id.signInNumber), again.text(R.id.continuitySignInNumber)))
        controller.pause().stop().restart().start().resume()
        assertEquals("1/3", home.text(R.id.checkInNumber))
    }

    /** Counters: streaks run back from today without a gap, per kind; all counts are 0 when logged out. */
    @Test
    fun streaksAndCountsPerKind() {
        val today = Date().getStartOfDay().time
        fun checkedIn(daysAgo: Int, kind: CheckClass) = sqlController.executeSQL(
            "insert into CheckInRecord values (null, ?, ?, ?, ?, ?, ?, ?);",
            listOf(-1, -1, Date(today - daysAgo * 86400000L), Date(), DataState.ALREADY_SYNC, false, kind)
        )
        listOf(0, 1, 2, 4).forEach { checkedIn(it, CheckClass.DAY) }
        checkedIn(1, CheckClass.MOTION)
        checkedIn(0, CheckClass.FOOD)
        assertEquals(0, CheckInRecord.getSignInNumber(null, CheckClass.DAY))

        TestSupport.signIn(server)
        assertEquals(listOf(3, 0, 1), CheckClass.values().map { CheckInRecord.continuitySignInNumber(null, it) })
        assertEquals(4, CheckInRecord.getSignInNumber(null, CheckClass.DAY))
        assertEquals(2, CheckInRecord.getTodaySignInNumber())
    }
}
