/*
 * Exercises the motion tab of MainActivity against a stub backend and a catalogue of ten
 * exercises. @Before starts the server, signs in only when no UserBasisData is stored, and records
 * the privacy agreement as accepted. It then opens the tab and drains every activity started so
 * far, so each test's nextStartedActivity sees only what that test triggers. Cards are read by
 * laying out the RecyclerView on a very tall surface, and tags are toggled through
 * TestSupport.tapTag. The pause/stop/restart/start/resume chain on the controller stands for
 * returning to the tab from another screen.
 */
package com.lanvilio.app.fragments

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.motionAction.MotionAction
import com.lanvilio.app.data.dataClass.motionAction.MotionActionCollection
import com.lanvilio.app.fragments.motionFragmentPart.AddMotionCollectionActivity
import com.lanvilio.app.fragments.motionFragmentPart.ExerciseRecordActivity
import com.lanvilio.app.fragments.motionFragmentPart.MotionShowActivity
import com.lanvilio.app.fragments.motionFragmentPart.ShowMotionCardView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer
import java.util.Date

/** The motion tab (M1, M2, M7): catalogue and tag filter, the header's recent practice and new collection, the record screen. */
@RunWith(RobolectricTestRunner::class)
class MotionFragmentTest {
    private lateinit var server: BackendServer
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so it always returns the activity of the current controller.
     */
    private val main get() = controller.get()

    @Before
    fun openMotionTab() {
        server = TestSupport.startServer()
        TestSupport.keepDatabaseOpen()
        // Signing in is skipped when a user is already stored.
        if (UserBasisData.getInstance() == null) TestSupport.signIn(server)
        RuntimeEnvironment.getApplication().getSharedPreferences("用户是否同意隐私协议", Context.MODE_PRIVATE)
            .edit().putBoolean("同意", true).commit()
        // setup runs MainActivity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.findViewById<View>(R.id.navMotion).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity removes one recorded intent per call and returns null when none
        // remain, so this loop empties the queue.
        while (shadowOf(main).nextStartedActivity != null) continue
    }

    @After
    fun stop() = server.stop()

    /** The catalogue's cards (all laid out on a tall list). */
    private fun cards(): List<ShowMotionCardView> {
        val list = main.supportFragmentManager.fragments.first { it is MotionFragment }.requireView().findViewById<RecyclerView>(R.id.listView)
        // An exact 1080 × 40000 size lets the RecyclerView lay out every row, not just a
        // screenful; otherwise names would miss cards further down.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 40000)
        // mapNotNull drops the head and tail rows, which have no card.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<ShowMotionCardView>(R.id.item) }
    }

    private fun names() = cards().map { it.findViewById<TextView>(R.id.motionName).text.toString() }.sorted()
    /**
     * first throws when no card has that name, failing the test at the tap.
     */
    private fun card(name: String) = cards().first { it.findViewById<TextView>(R.id.motionName).text == name }

    private fun tapTag(name: String) = TestSupport.tapTag(main.findViewById(R.id.selectMotionTagView), name)

    @Test
    fun catalogueShowsEachExerciseOnceAndFiltersByOneTagPerGroup() {
        // An exercise saved into a collection is a copy in the same table; the catalogue still lists it once.
        MotionActionCollection(-1, 1, Date(), Date(), false, "腹肌", "", "").apply { insert() }
            .addMotionAction(MotionAction.getAllInstance().first { it.actionName == "卷腹" })
        // The round trip makes the tab reload. The list must still hold 10 names, not 11 with the
        // copied exercise.
        controller.pause().stop().restart().start().resume()
        assertEquals(10, names().size)

        tapTag("腹部")
        // 腹部 alone selects three exercises.
        assertEquals(listOf("卷腹", "平板支撑", "登山跑").sorted(), names())
        tapTag("胸部") // the same group: replaces 腹部
        assertEquals(listOf("俯卧撑"), names())
        tapTag("减脂") // another group: either tag matches
        assertEquals(listOf("俯卧撑", "开合跳", "卷腹", "登山跑").sorted(), names())
        // Tapping a selected tag again deselects it.
        tapTag("减脂")
        tapTag("胸部") // nothing selected: the whole catalogue
        assertEquals(10, names().size)

        tapTag("腿部")
        // The filtered list is kept to compare with after returning from the exercise.
        val legs = names()
        card("深蹲").performClick()
        controller.pause().stop().restart().start().resume() // back from the exercise, the tags start over
        assertEquals(10, names().size)
        tapTag("腿部")
        // Choosing the same tag again gives the same exercises as before.
        assertEquals(legs, names())
    }

    @Test
    fun recentPracticeRanksByHowOftenAnExerciseWasOpened() {
        card("卷腹").performClick()
        card("深蹲").performClick()
        // 深蹲 is opened twice and 卷腹 once, which fixes the ranking checked below.
        card("深蹲").performClick()
        // Only the first started intent is checked; each card click opens MotionShowActivity.
        assertEquals(MotionShowActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Returning to the tab rebuilds the header's recent practice.
        controller.pause().stop().restart().start().resume()

        fun recent(id: Int) = main.findViewById<View>(id)
        // The empty hint is hidden once any exercise has been opened.
        assertEquals(View.GONE, main.findViewById<View>(R.id.hint_1).visibility)
        assertEquals("深蹲", recent(R.id.recentPractice_1).findViewById<TextView>(R.id.motionName).text)
        assertEquals("卷腹", recent(R.id.recentPractice_2).findViewById<TextView>(R.id.motionName).text)
        // Only two distinct exercises were opened, so the third slot is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, recent(R.id.recentPractice_3).visibility)
    }

    @Test
    fun newCollectionAsksForANameOfAtMost16Characters() {
        main.findViewById<View>(R.id.operationCollection).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("MotionActionCollectionDialog")!!.requireView()
        // An empty name is refused with a toast, and no activity is started.
        dialog.findViewById<View>(R.id.ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("合集名称不可为空!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        // Eighteen characters are typed; the field keeps only the first sixteen.
        dialog.findViewById<EditText>(R.id.editTextView).setText("一二三四五六七八九十一二三四五六七八")
        assertEquals("一二三四五六七八九十一二三四五六", dialog.findViewById<EditText>(R.id.editTextView).text.toString())
        // The counter shows the current length against the 16-character limit.
        assertEquals("16/16", dialog.findViewById<TextView>(R.id.editTextViewHint).text)
        dialog.findViewById<View>(R.id.ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A valid name starts AddMotionCollectionActivity and dismisses the dialog.
        assertEquals(AddMotionCollectionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(main.supportFragmentManager.findFragmentByTag("MotionActionCollectionDialog"))
    }

    @Test
    fun exerciseRecordIconOpensTheRecordScreen() {
        main.findViewById<View>(R.id.exerciseRecord).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ExerciseRecordActivity::class.java.name, intent.component!!.className)
        // The check here is that the record screen can be built from this intent without throwing.
        Robolectric.buildActivity(ExerciseRecordActivity::class.java, intent).setup()
    }

    /** M1: a view created again (detach and attach, as the back stack does) gets the catalogue, with one head and one tail row. */
    @Test
    fun catalogueComesBackWhenTheViewIsCreatedAgain() {
        val fragments = main.supportFragmentManager
        val motion = fragments.fragments.first { it is MotionFragment }
        // Detaching destroys the fragment's view and attaching creates a new one; commitNow runs
        // each transaction at once.
        fragments.beginTransaction().detach(motion).commitNow()
        fragments.beginTransaction().attach(motion).commitNow()
        assertEquals(10, names().size)
        // 1 head row + 10 exercises + 1 tail row = 12.
        assertEquals(1 + 10 + 1, motion.requireView().findViewById<RecyclerView>(R.id.listView).adapter!!.itemCount)
    }
}
