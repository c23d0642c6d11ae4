/*
 * Walks from the record tab's main screen to AddMotionActivity and on to
 * CreateMotionProjectActivity. Each screen is built from the intent its predecessor started,
 * because Robolectric launches nothing itself. Helpers and the server come from
 * RecordFragmentTest's companion. Bad names and energies are refused by toast with nothing saved.
 * A valid project is stored with the current user as creator and is synced when the main screen
 * resumes. It is then listed only on AddMotionActivity's second page. Recording it through the
 * wheel dialog shows the record refers to it by server_id and that the main screen lists it.
 */
package com.lanvilio.app.activity.recordFragmentToActivity

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.data.dataClass.MotionProject
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserMotionRecord
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.back
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.idle
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.openRecordTab
import com.lanvilio.app.fragments.RecordFragmentTest.Companion.server
import com.lanvilio.app.view.MultipleWheelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** R4: a custom exercise project, its checks, and the 常见 / 我的 pages that list it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateMotionProjectActivityTest {
    @Test
    fun checksThenSavesAProjectListedUnderMineOnly() {
        val controller = openRecordTab()
        val main = controller.get()
        main.findViewById<View>(R.id.addMotion).performClick()
        // Robolectric starts nothing itself, so the screen is built from the intent the tap
        // queued.
        val addMotion = Robolectric.buildActivity(AddMotionActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        addMotion.findViewById<View>(R.id.titleView).findViewById<View>(R.id.right_view).performClick()
        val create = Robolectric.buildActivity(CreateMotionProjectActivity::class.java, shadowOf(addMotion).nextStartedActivity).setup().get()
        val save = create.findViewById<View>(R.id.titleView).findViewById<View>(R.id.right_view)
        // Sets both fields, taps save, drains the looper and returns the latest toast. After a
        // successful save that may be an older toast, so the result at the valid save is ignored.
        fun saveWith(name: String, energy: String): String? {
            create.findViewById<EditText>(R.id.projectNameText).setText(name)
            create.findViewById<EditText>(R.id.caloriesBurnedText).setText(energy)
            save.performClick()
            idle()
            return ShadowToast.getTextOfLatestToast()
        }
        // Checks run name first, then missing energy, then non-numeric energy; " " counts as no
        // name, so the name is trimmed before checking.
        assertEquals("请输入运动名", saveWith(" ", "7.8"))
        assertEquals("请输入运动消耗的能量", saveWith("拳击", ""))
        assertEquals("消耗的能量请输入数字", saveWith("拳击", "很多"))
        assertFalse(create.isFinishing)
        // Three refusals left nothing stored under the name.
        assertTrue(MotionProject.getInstanceFromName(null, "拳击") == null)
        saveWith("拳击", "7.8")
        assertTrue(create.isFinishing)
        val boxing = MotionProject.getInstanceFromName(null, "拳击")!!
        // "7.8" is stored as the number 7.8; putting both values in lists checks creator and
        // energy in one assertion.
        assertEquals(listOf(UserBasisData.getInstance()!!.user_id, 7.8), listOf(boxing.creator_user_id, boxing.motion_energy_kcal))

        back(controller) // the main screen's resume syncs the new project
        // Polled, because the sync runs against the server after the resume and finishes later.
        TestSupport.waitUntil { MotionProject.getInstanceFromName(null, "拳击")!!.data_state == DataState.ALREADY_SYNC }
        main.findViewById<View>(R.id.addMotion).performClick()
        val again = Robolectric.buildActivity(AddMotionActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        // Page index 1 is the 我的 tab. FragmentStateAdapter tags its pages "f" plus the item id,
        // hence the f0 and f1 lookups.
        again.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.view.performClick()
        idle()
        fun page(tag: String) = TestSupport.rowTexts(
            again.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<RecyclerView>(R.id.listView), R.id.motionName)
        assertEquals(listOf("拳击"), page("f1"))
        // The 常见 page lists exactly the projects with creator 0, in getAllInstance order, so the
        // new project is not among them.
        assertEquals(MotionProject.getAllInstance().filter { it.creator_user_id == 0 }.map { it.motion_name }, page("f0"))

        // a record of it keeps the synced project's server_id, by which the exercise list finds it again
        val mine = again.supportFragmentManager.findFragmentByTag("f1")!!.requireView().findViewById<RecyclerView>(R.id.listView)
        // Tapping the only row opens the MultipleWheelView dialog, and ok records it with the
        // wheels' starting values.
        mine.getChildAt(0).findViewById<View>(R.id.item).performClick()
        idle()
        (again.supportFragmentManager.findFragmentByTag("MultipleWheelView") as MultipleWheelView).requireView()
            .findViewById<View>(R.id.ok).performClick()
        // The single record of the day stores the project's server_id, not a local row id.
        assertEquals(MotionProject.getInstanceFromName(null, "拳击")!!.server_id.toInt(), UserMotionRecord.fromCalenderGetAllInstance(null).single().motion_project_id)
        back(controller)
        // Back on the main screen, the exercise list shows only the new project, found through
        // that id.
        assertEquals(listOf("拳击"), TestSupport.rowTexts(
            main.findViewById<View>(R.id.addMotionView).findViewById(R.id.listView), R.id.motionText))
        server.stop()
    }
}
