/*
 * Robolectric tests of the health-trends screen, its record dialog, the add-project screen, the
 * gap filling in `HealthTrends.instanceComplete` and the drawing of `LineChartView`. Native
 * graphics mode is used so that drawing into bitmaps produces real pixels that can be read back.
 * Before each test the user signs in with a target weight of 60. Two body records (66 kg two days
 * ago, 65 kg today) are inserted, along with 腰围 entries on the same days (80 and 78, target 70).
 * All dates are the start of today shifted by whole `DAY` offsets, so comparisons are exact to the
 * millisecond.
 */
package com.lanvilio.app.activity.homeFragmentToActivity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.myFragmentToActivity.UserAgreementActivity
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.HealthTrends
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.util.getStartOfDay
import com.lanvilio.app.view.WheelView
import com.lanvilio.app.view.test.DeletePopupWindow
import com.lanvilio.app.view.test.lineCharView.LineChartView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date

/**
 * One day in milliseconds: 24 × 60 × 60 × 1000.
 */
private const val DAY = 86400000L

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HealthTrendsActivityTest {
    /**
     * Each test instance gets its own server, which is stopped in `stop`.
     */
    private val server = TestSupport.startServer()
    private lateinit var user: UserBasisData
    /**
     * Start of today; every record date and expected date below is this value plus a whole number
     * of days.
     */
    private val today = Date().getStartOfDay()

    /** Signed in, with a body record two days ago and today and a 腰围 project (target 70) measured on the same days. */
    @Before
    fun signedInWithRecords() {
        TestSupport.keepDatabaseOpen()
        AllUserData.clearAllData()
        // The target weight is saved with `update()` and later shown as "60kg" on the weight
        // chart.
        user = TestSupport.signIn(server).apply { user_end_weight = 60.0; update() }
        // Each triple is (days before today, weight in kg, waist in cm).
        for ((days, weight, waist) in listOf(Triple(2, 66.0, 80.0), Triple(0, 65.0, 78.0))) {
            UserHistoryBodyData.createDefaultInstance(user).apply {
                represent_date = Date(today.time - days * DAY); user_height = 170.0; user_weight = weight
            }.insert()
            // Arguments are user, project name, unit, date, current value and target (70).
            HealthTrends.createDefaultInstance(user, "腰围", "cm", Date(today.time - days * DAY), waist, 70.0).insert()
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    @After
    fun stop() = server.stop()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** H9: weight and BMI charts, one chart per project; the BMI hint explains the term; a long press deletes a project. */
    @Test
    fun showsChartsAndDeletesAProjectOnLongPress() {
        val trends = Robolectric.buildActivity(HealthTrendsActivity::class.java).setup().get()
        val charts = trends.findViewById<ViewGroup>(R.id.lineChartViewGroupList)
        // Child 0 is the weight chart, child 1 the BMI chart, which carries the hint icon, and
        // child 2 the 腰围 project.
        assertEquals(4, charts.childCount)
        assertEquals("体重/kg", charts.getChildAt(0).text(R.id.projectInfo))
        assertEquals("60kg", charts.getChildAt(0).text(R.id.projectAims))
        assertEquals("腰围/cm", charts.getChildAt(2).text(R.id.projectInfo))
        // The target 70.0 is shown without decimals, followed by the unit.
        assertEquals("70cm", charts.getChildAt(2).text(R.id.projectAims))
        val hint = charts.getChildAt(1).findViewById<View>(R.id.hintImageView)
        assertEquals(View.VISIBLE, hint.visibility)
        hint.performClick()
        assertEquals(UserAgreementActivity::class.java.name, shadowOf(trends).nextStartedActivity.component!!.className)

        val now = SystemClock.uptimeMillis()
        // A down event with no matching up, at a point inside the 腰围 chart.
        charts.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the press is held on the main thread's clock
        // The long press opened the delete popup, whose confirm view is clicked next.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow is DeletePopupWindow)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.onClickView).performClick()
        // Deleting removes the chart (4 children down to 3) and every 腰围 entry; with no other
        // project, no `HealthTrends` rows remain.
        assertEquals(3, charts.childCount)
        assertEquals(emptyList<HealthTrends>(), HealthTrends.getAllInstance())
    }

    /** H10: the record dialog stores today's weight, or a value of a chosen project. */
    @Test
    fun recordsWeightOrAProjectValue() {
        val trends = Robolectric.buildActivity(HealthTrendsActivity::class.java).setup().get()
        // Opens the record dialog and chooses a project on wheel 1, which lists 体重 and then the
        // projects. Scrolling far past either end leaves the first or last item selected, so 0
        // picks 体重 and 1 picks 腰围. It then types the value and confirms.
        fun record(project: Int, value: String) {
            trends.findViewById<View>(R.id.right_view).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = trends.supportFragmentManager.findFragmentByTag("HealthTrendsRecordFragment") as DialogFragment
            val wheel = dialog.requireView().findViewById<WheelView>(R.id.wheelView_1)
            assertEquals(listOf("体重", "腰围"), wheel.getStringDataList())
            // a swipe to the wheel's start or end
            wheel.findViewById<RecyclerView>(R.id.listView).scrollBy(if (project == 0) -10000 else 10000, 0)
            assertEquals(wheel.getStringDataList()[project], wheel.selectItemValue)
            dialog.requireView().findViewById<EditText>(R.id.valueInputView).setText(value)
            dialog.requireView().findViewById<View>(R.id.ok).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        record(0, "63")
        // A weight value updates today's body record.
        assertEquals(63.0, UserHistoryBodyData.getCurrentInstance()!!.user_weight, 0.0)
        record(1, "79")
        val waist = HealthTrends.getAllInstance().last()
        // The new 腰围 entry is dated today and keeps the project's target of 70.
        assertEquals(listOf(today, 79.0, 70.0), listOf(waist.represent_date, waist.current_value, waist.aims_value))
        // Setup already had two 腰围 entries, one of them today; the count staying at 2 means
        // today's entry was replaced by 79 rather than added.
        assertEquals(2, HealthTrends.getAllInstance().size)
    }

    /** H11: a new project needs a name, a unit and a numeric current value; the target may stay blank. */
    @Test
    fun createsAProjectAfterItsChecks() {
        val add = Robolectric.buildActivity(AddHealthTrendsActivity::class.java).setup().get()
        // Collects the EditTexts tagged "项目输入框" in depth-first view order; the destructuring takes
        // them as name, unit, current value and target, so it depends on that layout order and
        // needs at least four.
        fun inputs(v: View): List<EditText> =
            if (v is ViewGroup) (0 until v.childCount).flatMap { inputs(v.getChildAt(it)) }
            else listOfNotNull(v as? EditText).filter { it.tag == "项目输入框" }
        val (name, unit, current, aims) = inputs(add.window.decorView)
        fun save(): String { add.findViewById<View>(R.id.right_view).performClick(); shadowOf(Looper.getMainLooper()).idle(); return ShadowToast.getTextOfLatestToast() }
        // Checks run in order: name, then unit, then a numeric current value.
        assertEquals("请输入项目名称", save())
        name.setText("体脂率")
        assertEquals("请输入项目单位", save())
        unit.setText("%")
        current.setText("二十")
        assertEquals("当前值必须为数字", save())
        // The refused saves stored nothing; the only rows are the two 腰围 entries from setup.
        assertEquals(2, HealthTrends.getAllInstance().size)
        current.setText("20")
        aims.setText("")
        assertEquals("创建成功", save())
        assertTrue(add.isFinishing)
        val created = HealthTrends.getAllInstance().single { it.project_name == "体脂率" }
        // A blank target is stored as `Double.MAX_VALUE`.
        assertEquals(listOf("%", 20.0, Double.MAX_VALUE), listOf(created.project_unit, created.current_value, created.aims_value))
    }

    /** Gap filling: one entry a day from the first record to today, each day taking the last earlier value. */
    @Test
    fun projectValuesFillEveryDayUpToToday() {
        fun at(days: Int, value: Double) = HealthTrends.createDefaultInstance(user, "腰围", "cm", Date(today.time - days * DAY), value, 70.0)
        // The input is unsorted (days 1, 4, 3 before today). The output runs from day 4 to today,
        // one entry a day: day 4 = 81, day 3 = 79, day 2 carries 79, day 1 = 77, and today carries
        // 77.
        val filled = HealthTrends.instanceComplete(mutableListOf(at(1, 77.0), at(4, 81.0), at(3, 79.0)))
        assertEquals((4 downTo 0).map { today.time - it * DAY }, filled.map { it.represent_date.time })
        assertEquals(listOf(81.0, 79.0, 79.0, 77.0, 77.0), filled.map { it.current_value })
        // An empty list gives an empty result.
        assertEquals(emptyList<HealthTrends>(), HealthTrends.instanceComplete(mutableListOf()))
    }

    /** Chart points: a seventh of the width apart, highest at 30 % and lowest at 70 % of the height; the latest seven shown. */
    @Test
    fun chartPlacesPointsAndShowsTheLatestSeven() {
        val chart = LineChartView(RuntimeEnvironment.getApplication())
        // Ten values, 60 to 78 in steps of 2, with a target of 70.
        chart.setData((0..9).map { (60 + it * 2).toFloat() to "d$it" }, 70f, false)
        chart.layout(0, 0, 700, 400)
        chart.draw(Canvas(Bitmap.createBitmap(700, 400, Bitmap.Config.ARGB_8888)))
        val points = chart.bufferBitmap!!
        // The buffer is 100 px per point (700 / 7 visible points), so 10 points give 1000 px.
        assertEquals(1000, points.width)
        val green = Color.parseColor("#00B176")
        // The lowest value (60, point 0) is drawn at the middle of its slot, x = 50, and at 70 %
        // of the 400 px height, y = 280.
        assertEquals(green, points.getPixel(50, 280))
        // The highest value (78, point 9) is at x = 950 and at 30 % of the height, y = 120.
        assertEquals(green, points.getPixel(950, 120))
        // Nothing is drawn where point 0 would be if it were the highest value.
        assertEquals(0, points.getPixel(50, 120))
        // The source window starts at 1000 − 700 = 300, so the last seven points are shown.
        assertEquals(300f, chart.srcRectF.left)
    }

    /** A chart given fewer points later (the home screen's weight chart after a new record) shows them from its start. */
    @Test
    fun chartGivenNewDataShowsItFromItsStart() {
        val chart = LineChartView(RuntimeEnvironment.getApplication())
        chart.layout(0, 0, 700, 400)
        val screen = Bitmap.createBitmap(700, 400, Bitmap.Config.ARGB_8888)
        chart.setData((0..9).map { (60 + it * 2).toFloat() to "d$it" }, 70f, false)
        chart.draw(Canvas(screen))
        // Three points, the lowest first; a fresh draw must reset the window that the ten-point
        // data had scrolled to 300.
        chart.setData(listOf(60f to "a", 65f to "b", 70f to "c"), 70f, false)
        screen.eraseColor(0)
        chart.draw(Canvas(screen))
        // Point 0 (60, the lowest) appears at screen x = 50 and y = 280, so the window starts at 0
        // again.
        assertEquals(Color.parseColor("#00B176"), screen.getPixel(50, 280))
    }

    /** H10: the date wheel's first and last days are saved as 15 days back and 14 ahead, in their own year around New Year. */
    @Test
    fun recordsOnTheWheelsFirstAndLastDay() {
        val trends = Robolectric.buildActivity(HealthTrendsActivity::class.java).setup().get()
        // Wheel 1 is not moved, so each value is saved as a weight record; wheel 2 is scrolled to
        // its first day and then to its last.
        for (swipe in listOf(-10000, 10000)) {
            trends.findViewById<View>(R.id.right_view).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = (trends.supportFragmentManager.findFragmentByTag("HealthTrendsRecordFragment") as DialogFragment).requireView()
            dialog.findViewById<WheelView>(R.id.wheelView_2).findViewById<RecyclerView>(R.id.listView).scrollBy(swipe, 0)
            dialog.findViewById<EditText>(R.id.valueInputView).setText("64")
            dialog.findViewById<View>(R.id.ok).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Setup's records are at −2 and 0; the two new ones land at −15 and +14 days.
        assertEquals(listOf(-15, -2, 0, 14).map { today.time + it * DAY },
            UserHistoryBodyData.getAllInstanceFromNoSync().map { it.represent_date.time }.sorted())
    }
}
