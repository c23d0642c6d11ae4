/*
 * Tests the exercise screens under Robolectric against a stub backend: an exercise's detail, the
 * see-more lists, a collection's detail with rename and delete, creating and editing a collection,
 * leaving it unsaved, and surviving process death and recreation. Each test starts its own server,
 * signs in if needed and builds a MainActivity as host. Because Robolectric does not launch
 * started activities, opened() takes the host's next intent, checks its target class and builds
 * that screen. Built-in exercises have collectionId 0, while the copies a collection holds carry
 * that collection's serverId. Helpers find rows by their text after forcing a full layout.
 */
package com.lanvilio.app.fragments.motionFragmentPart

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.motionAction.MotionAction
import com.lanvilio.app.data.dataClass.motionAction.MotionActionCollection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer
import java.util.Date

/** Exercise detail (M3), see more (M4), collection detail (M5), creating and editing a collection (M6). */
@RunWith(RobolectricTestRunner::class)
class MotionCollectionTest {
    /**
     * Recreated before each test and stopped after it.
     */
    private lateinit var server: BackendServer
    /**
     * Only starts the screens under test; its own views are used just for the motion tab in one
     * test.
     */
    private lateinit var host: MainActivity

    @Before
    fun signIn() {
        server = TestSupport.startServer()
        TestSupport.keepDatabaseOpen()
        // Signs in only when no user is stored, so a user left by an earlier test is reused.
        if (UserBasisData.getInstance() == null) TestSupport.signIn(server)
        host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private inline fun <reified T : Activity> opened(from: Activity): T {
        // Reads and removes the next intent the activity started, so each call sees a different
        // one.
        val intent = shadowOf(from).nextStartedActivity
        // Fails fast with the intent's target when the wrong screen was started.
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /**
     * Restricting to collectionId 0 picks the built-in exercise rather than a copy held by some
     * collection.
     */
    private fun motion(name: String) = MotionAction.getAllInstance().first { it.actionName == name && it.collectionId == 0 }
    /**
     * Returns null when no collection has that name, which the delete and discard checks rely on.
     */
    private fun collection(name: String) = MotionActionCollection.getAllInstance().firstOrNull { it.collectionName == name }
    /**
     * Id -1 is passed before insert(); the exercises are then added in the order given, which the
     * order checks depend on.
     */
    private fun saved(name: String, vararg exercises: String) =
        MotionActionCollection(-1, UserBasisData.getInstance()!!.user_id, Date(), Date(), false, name, "", "")
            .apply { insert(); exercises.forEach { addMotionAction(motion(it)) } }

    private fun sheet(activity: AppCompatActivity, tag: String): View {
        // Idles first, so the dialog fragment's pending transaction has committed before it is
        // looked up by tag.
        idle()
        return activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    /** The rows of a list, all laid out. */
    private fun rows(list: RecyclerView): List<View> {
        // A height of 40000 pixels makes the RecyclerView lay out every row, not just those a real
        // screen would show.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 40000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int = R.id.motionName) = findViewById<TextView>(id).text.toString()
    private fun row(list: RecyclerView, name: String, textId: Int = R.id.motionName) = rows(list).first { it.text(textId) == name }

    /**
     * Returns the badge number only while its view is visible, and an empty string when the
     * exercise is not picked.
     */
    private fun badge(card: View) =
        if (card.findViewById<View>(R.id.visibilityView).visibility == View.VISIBLE) card.findViewById<TextView>(R.id.textView).text.toString() else ""

    @Test
    fun detailShowsTheExerciseAndAddsItToAChosenCollection() {
        // The collection must exist before the add dialog opens, so the dialog can list it.
        saved("早练")
        MotionShowActivity.startActivity(host, motion("俯卧撑"))
        val show = opened<MotionShowActivity>(host)
        assertEquals("俯卧撑", show.findViewById<View>(R.id.titleView).findViewById<TextView>(R.id.title).text)
        assertEquals("12次", show.findViewById<TextView>(R.id.textView_4).text)
        assertEquals("无", show.findViewById<TextView>(R.id.textView_8).text)
        assertEquals("•胸大肌•肱三头肌•三角肌前束", show.findViewById<TextView>(R.id.textView_10).text)

        show.findViewById<View>(R.id.addMotionToCollection).performClick()
        val dialog = sheet(show, "AddMotionToCollectionDialog")
        // In this dialog a collection row's name is in R.id.textView, not in the default
        // motionName.
        row(dialog.findViewById(R.id.listView), "早练", R.id.textView).findViewById<View>(R.id.item).performClick()
        dialog.findViewById<View>(R.id.ok).performClick()
        idle()
        assertEquals("添加成功!", ShadowToast.getTextOfLatestToast())
        // The collection now holds one copy of the exercise, under the same name.
        assertEquals(listOf("俯卧撑"), collection("早练")!!.motionAction.map { it.actionName })
    }

    @Test
    fun seeMoreListsRecentlyViewedAndMyCollections() {
        saved("周末")
        MotionShowActivity.startActivity(host, motion("臀桥"))
        // Discards the detail screen's intent so that opened() finds the see-more screen; opening
        // the detail is what puts the exercise in the recently viewed list.
        shadowOf(host).nextStartedActivity
        SeeMoreActivity.startActivity(host)
        val more = opened<SeeMoreActivity>(host)
        idle()
        val viewed = more.supportFragmentManager.findFragmentByTag("f0")!!.requireView().findViewById<RecyclerView>(R.id.listView)
        assertTrue(rows(viewed).any { it.text() == "臀桥" })

        // Selecting the second tab creates its page, tagged f1, after the idle below.
        more.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        val mine = more.supportFragmentManager.findFragmentByTag("f1")!!.requireView().findViewById<RecyclerView>(R.id.listView)
        // Clicking the card's fr view opens the collection's detail screen.
        row(mine, "周末", R.id.motionActionCollectionName).findViewById<View>(R.id.fr).performClick()
        assertEquals(MotionCollectionShowActivity::class.java.name, shadowOf(more).nextStartedActivity.component!!.className)
    }

    @Test
    fun collectionDetailListsInOrderRenamesAndDeletes() {
        val mac = saved("午练", "深蹲", "臀桥")
        MotionCollectionShowActivity.startActivity(host, mac)
        val detail = opened<MotionCollectionShowActivity>(host)
        val list = rows(detail.findViewById(R.id.listView))
        // Rows follow the order the exercises were added to the collection.
        assertEquals(listOf("深蹲", "臀桥"), list.map { it.text() })
        // Each row's textView holds its position counting from 1, so the second row shows 2.
        assertEquals("2", list[1].text(R.id.textView))

        detail.findViewById<View>(R.id.right_view).performClick()
        sheet(detail, "ChangeNameDialogFragment").findViewById<View>(R.id.changeName).performClick()
        val rename = sheet(detail, "MotionActionCollectionDialog")
        val name = rename.findViewById<EditText>(R.id.editTextView)
        assertEquals("午练", name.text.toString())
        // An empty name is refused with a toast, and the dialog stays usable for the next attempt.
        name.setText("")
        rename.findViewById<View>(R.id.ok).performClick()
        idle()
        assertEquals("合集名称不可为空!", ShadowToast.getTextOfLatestToast())
        name.setText("午间练习")
        rename.findViewById<View>(R.id.ok).performClick()
        // An unchanged serverId shows that the same collection was renamed, not a new one made.
        assertEquals(mac.serverId, collection("午间练习")!!.serverId)
        // The title follows the new name without reopening the screen.
        assertEquals("午间练习", detail.findViewById<View>(R.id.titleView).findViewById<TextView>(R.id.title).text)

        detail.findViewById<View>(R.id.right_view).performClick()
        sheet(detail, "ChangeNameDialogFragment").findViewById<View>(R.id.delete).performClick()
        // Deleting closes the detail screen and removes both the collection and the exercise
        // copies it held.
        assertTrue(detail.isFinishing)
        assertNull(collection("午间练习"))
        assertTrue(MotionAction.getAllInstance().none { it.collectionId == mac.serverId })
    }

    @Test
    fun newCollectionOffersEachExerciseOnceAndKeepsThePickOrder() {
        saved("旧合集", "深蹲")
        host.findViewById<View>(R.id.navMotion).performClick() // 减脂 picked on the motion tab does not carry over
        idle()
        // Tapping this tag on the motion tab must not filter the list on the new-collection
        // screen, which is checked to show all 10 rows.
        TestSupport.tapTag(host.findViewById(R.id.selectMotionTagView), "减脂")
        AddMotionCollectionActivity.startActivity(host, "新合集")
        val add = opened<AddMotionCollectionActivity>(host)
        val list = add.findViewById<RecyclerView>(R.id.listView)
        // 10 equals the number of built-in exercises (see the end of the editing test), so the
        // copy held by 旧合集 is not offered again.
        assertEquals(10, rows(list).size)
        TestSupport.tapTag(add.window.decorView, "腿部")
        assertTrue(rows(list).none { it.text() == "卷腹" })
        // Tapping the same tag a second time clears the filter.
        TestSupport.tapTag(add.window.decorView, "腿部")
        assertEquals(10, rows(list).size)
        row(list, "深蹲").findViewById<View>(R.id.item).performClick()
        row(list, "卷腹").findViewById<View>(R.id.item).performClick()
        // The badges number the picks in click order, and that order is kept when saved.
        assertEquals("1", badge(row(list, "深蹲")))
        assertEquals("2", badge(row(list, "卷腹")))

        // The title bar's right view saves the collection and closes the screen.
        add.findViewById<View>(R.id.right_view).performClick()
        assertTrue(add.isFinishing)
        assertEquals(listOf("深蹲", "卷腹"), collection("新合集")!!.motionAction.map { it.actionName })
    }

    @Test
    fun editingACollectionKeepsExactlyTheNewPicks() {
        val mac = saved("腿日", "深蹲", "开合跳")
        AddMotionCollectionActivity.startActivity(host, "腿日")
        val edit = opened<AddMotionCollectionActivity>(host)
        // Opening with the name of an existing collection turns the screen into its editor.
        assertEquals("修改合集", edit.findViewById<View>(R.id.titleView).findViewById<TextView>(R.id.title).text)
        val list = edit.findViewById<RecyclerView>(R.id.listView)
        // The collection's current exercises are listed first, in their stored order.
        assertEquals(listOf("深蹲", "开合跳"), rows(list).take(2).map { it.text() })
        // Clicking an already picked exercise unpicks it; clicking an unpicked one appends it.
        row(list, "深蹲").findViewById<View>(R.id.item).performClick()
        row(list, "臀桥").findViewById<View>(R.id.item).performClick()
        // After 深蹲 is unpicked, the remaining pick is renumbered from 1.
        assertEquals("1", badge(row(list, "开合跳")))

        edit.findViewById<View>(R.id.right_view).performClick()
        // The saved copies are exactly the new picks, in pick order, with the unpicked one gone.
        assertEquals(listOf("开合跳", "臀桥"), MotionAction.getAllInstance().filter { it.collectionId == mac.serverId }.map { it.actionName })
        // Editing changes only the copies, never the 10 built-in exercises.
        assertEquals(10, MotionAction.getAllInstance().count { it.collectionId == 0 })
    }

    @Test
    fun leavingWithUnsavedPicksAsksWhetherToSave() {
        fun open(): AddMotionCollectionActivity {
            AddMotionCollectionActivity.startActivity(host, "草稿")
            return opened(host)
        }
        fun pick(a: AddMotionCollectionActivity, name: String) =
            row(a.findViewById(R.id.listView), name).findViewById<View>(R.id.item).performClick()

        val untouched = open()
        untouched.findViewById<View>(R.id.titleView).findViewById<View>(R.id.cancel).performClick()
        assertTrue(untouched.isFinishing)
        // Without picks, cancel closes at once and no save question appears.
        assertNull(untouched.supportFragmentManager.findFragmentByTag("AddMotionToCollectionInfoDialog"))

        val dropped = open()
        pick(dropped, "深蹲")
        dropped.findViewById<View>(R.id.titleView).findViewById<View>(R.id.cancel).performClick()
        // Choosing cancel in the question drops the picks and saves nothing.
        sheet(dropped, "AddMotionToCollectionInfoDialog").findViewById<View>(R.id.cancel).performClick()
        assertTrue(dropped.isFinishing)
        assertNull(collection("草稿"))

        val kept = open()
        pick(kept, "卷腹")
        // The back key raises the same question as the cancel button.
        kept.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Choosing ok in the question saves the picks before closing.
        sheet(kept, "AddMotionToCollectionInfoDialog").findViewById<View>(R.id.ok).performClick()
        assertTrue(kept.isFinishing)
        assertEquals(listOf("卷腹"), collection("草稿")!!.motionAction.map { it.actionName })
    }

    /** M3, M5, M6: restored in a new process (the value startActivity hands over is gone), each screen closes instead of crashing. */
    @Test
    fun screensRestoredAfterTheProcessDiedClose() {
        for ((screen, handedOver) in listOf(MotionShowActivity::class.java to "motionAction",
                MotionCollectionShowActivity::class.java to "mac", AddMotionCollectionActivity::class.java to "collectionName")) {
            // Each screen is paired with the extra its startActivity hands over; the helper
            // restores the screen without that extra and reports whether it closed.
            assertTrue(TestSupport.closesWhenRestoredWithout(screen, handedOver))
        }
    }

    /** M5, M4: recreated (the process restored) while the rename dialog shows, or with its pages shown, a screen builds its views again. */
    @Test
    fun recreatedDetailAndSeeMoreBuildTheirViewsAgain() {
        MotionCollectionShowActivity.startActivity(host, saved("夜练", "深蹲"))
        val detail = Robolectric.buildActivity(MotionCollectionShowActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        detail.get().findViewById<View>(R.id.right_view).performClick()
        sheet(detail.get(), "ChangeNameDialogFragment").findViewById<View>(R.id.changeName).performClick()
        // Idles with the rename dialog showing, so recreating happens while that dialog is up.
        sheet(detail.get(), "MotionActionCollectionDialog")
        detail.recreate()
        idle()
        // The recreated screen shows its list again, including the exercise.
        assertEquals(listOf("深蹲"), rows(detail.get().findViewById(R.id.listView)).map { it.text() })

        SeeMoreActivity.startActivity(host)
        val more = Robolectric.buildActivity(SeeMoreActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        idle()
        // Recreates after the pages have been shown once.
        more.recreate()
        idle()
        more.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        val mine = more.get().supportFragmentManager.findFragmentByTag("f1")!!.requireView().findViewById<RecyclerView>(R.id.listView)
        assertTrue(rows(mine).any { it.text(R.id.motionActionCollectionName) == "夜练" })
    }
}
