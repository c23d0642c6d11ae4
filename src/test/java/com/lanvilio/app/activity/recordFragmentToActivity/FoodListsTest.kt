/*
 * Exercises AddFoodActivity in the modes reached from the 我的 tab: my foods with its collection,
 * dish and upload sub-tabs, and browsing history. It also covers a food category list sorted
 * through SortView. Helpers read the list's food names and hint text, and sign in against a server
 * that is stopped right away. They also seed a dish, an upload and a collection, and open a screen
 * the way a tap on MainActivity's 我的 tab would. A last helper long-presses a row to reach its
 * DeletePopupWindow. Each test ends by signing out, so the next starts with no user.
 */
package com.lanvilio.app.activity.recordFragmentToActivity

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserFoodCollect
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.enumClass.FoodBasisUnitState
import com.lanvilio.app.view.SortTextView
import com.lanvilio.app.view.SortView
import com.lanvilio.app.view.test.DeletePopupWindow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** F9 my foods, F10 browsing history, F11 sorting a list by one nutrient: AddFoodActivity's modes. */
@RunWith(RobolectricTestRunner::class)
class FoodListsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun keepDatabaseOpen() { TestSupport.keepDatabaseOpen() }

    @After
    fun signOut() = TestSupport.signOut()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A GONE list reads as no rows, which is how an empty tab shows its hint instead of stale
     * rows.
     */
    private fun names(activity: BaseActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.listView)
        return if (list.visibility == View.GONE) emptyList() else TestSupport.rowTexts(list, R.id.foodName)
    }

    private fun hint(activity: BaseActivity) = activity.findViewById<MaterialTextView>(R.id.hint).text.toString()

    /**
     * The server is needed only for sign-in, so it is stopped before returning; the user is then
     * used locally.
     */
    private fun signIn(): UserBasisData {
        val server = TestSupport.startServer()
        return TestSupport.signIn(server).also { server.stop() }
    }

    /** Signs in and gives the user a dish, an uploaded food and a collected food (馒头). */
    private fun signedInWithOwnFoods() {
        val user = signIn()
        // copy() keeps the default record and only changes the name.
        CookbookData.createDefaultInstance(user).copy(cookbook_name = "我的沙拉").insert()
        FoodIngredientsData.createDefaultInstance(user, "我的米糕", "主食", FoodBasisUnitState.G, "", "").insert()
        // Collects food id 2 for this user.
        UserFoodCollect.collect(user, FoodIngredientsData.getInstanceFromId(null, 2)!!)
    }

    /** The 我的 tab's entry [id], opened as the user taps it. */
    private fun openFromMyTab(id: Int): BaseActivity {
        // Stored before MainActivity is built, so it starts with consent already recorded.
        app.getSharedPreferences("用户是否同意隐私协议", Context.MODE_PRIVATE).edit().putBoolean("同意", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navMy).performClick()
        idle()
        // Pops queued start intents until none are left, so the pop at the end of this method is
        // the intent started by tapping [id].
        while (shadowOf(main).nextStartedActivity != null) { } // S3's body-data screen, not this test's
        main.findViewById<View>(id).performClick()
        return Robolectric.buildActivity(AddFoodActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** Holds a finger on the row named [name] until the delete pop-up shows, then taps it. */
    private fun longPressDelete(activity: BaseActivity, name: String) {
        val list = activity.findViewById<RecyclerView>(R.id.listView)
        // getChildAt indexes the laid-out rows, so the named row must be on screen; a missing name
        // gives index -1 and no row.
        val row = list.getChildAt(TestSupport.rowTexts(list, R.id.foodName).indexOf(name)).findViewById<View>(R.id.item)
        val now = SystemClock.uptimeMillis()
        // Only ACTION_DOWN is sent, with no release, so the view's pending long-press callback is
        // what fires.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // Advancing the looper clock 500 ms runs the posted long-press check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(shadowOf(app).latestPopupWindow.let { it is DeletePopupWindow && it.isShowing })
        // Tapping the pop-up's onClickView performs the delete, and idle lets the list refresh.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.onClickView).performClick()
        idle()
    }

    /** F9: collections, own dishes and own uploads; a long press deletes an own item. */
    @Test
    fun myFoodsListsCollectionsDishesAndUploadsAndLongPressDeletesOwnItems() {
        signedInWithOwnFoods()
        val myFoods = openFromMyTab(R.id.myCollection)
        assertEquals(listOf("馒头"), names(myFoods))
        myFoods.findViewById<View>(R.id.myDishes).performClick()
        assertEquals(listOf("我的沙拉"), names(myFoods))
        longPressDelete(myFoods, "我的沙拉")
        assertEquals(emptyList<String>(), names(myFoods))
        assertEquals("暂无添加的菜肴", hint(myFoods))
        // A soft delete: the dish row stays with is_delete true and state CREATE_NO_SYNC, so the
        // next sync can send the delete.
        CookbookData.getMyCookbookData().single().let { assertEquals(true to DataState.CREATE_NO_SYNC, it.is_delete to it.data_state) }

        myFoods.findViewById<View>(R.id.myUpload).performClick()
        assertEquals(listOf("我的米糕"), names(myFoods))
        longPressDelete(myFoods, "我的米糕")
        assertEquals("暂无上传的食材", hint(myFoods))
        // An upload is also kept and only flagged deleted.
        assertEquals(true, FoodIngredientsData.getMyFoodData().single().is_delete)
    }

    /** A search on 我的食物 keeps the user's own and collected foods only; a long press on a collection deletes nothing. */
    @Test
    fun myFoodsSearchKeepsOwnAndCollectedFoodsAndCollectionsHaveNoDelete() {
        signedInWithOwnFoods()
        val myFoods = openFromMyTab(R.id.myCollection)
        // setQuery(…, true) submits each query. "头" matches the collected 馒头, and "沙拉" matches the
        // own dish. "番茄" finds nothing, so foods outside the user's own and collected ones are
        // left out.
        val found = listOf("头", "番茄", "沙拉").map { myFoods.findViewById<SearchView>(R.id.searchView).setQuery(it, true); names(myFoods) }
        assertEquals(listOf(listOf("馒头"), emptyList(), listOf("我的沙拉")), found)

        // Back to collections, whose first row is the collected food.
        myFoods.findViewById<View>(R.id.myCollection).performClick()
        val row = myFoods.findViewById<RecyclerView>(R.id.listView).getChildAt(0).findViewById<View>(R.id.item)
        val now = SystemClock.uptimeMillis()
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // Held 800 ms, longer than the 500 ms that showed the pop-up above, so no pop-up means
        // collections give none, not a short wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertFalse(shadowOf(app).latestPopupWindow is DeletePopupWindow)
    }

    /** F10: the foods the user opened, newest last; 清空 empties the list. */
    @Test
    fun browsingHistoryListsViewedFoodsAndClearsThem() {
        signIn()
        // A bare BaseActivity serves only as the context to start from. No DataDetailsActivity is
        // built here, so the history rows come from the two startActivity calls, in call order.
        val search = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        DataDetailsActivity.startActivity(search, FoodIngredientsData.getInstanceFromId(null, 1)!!)
        DataDetailsActivity.startActivity(search, CookbookData.getInstanceFromId(null, 1)!!)
        val history = openFromMyTab(R.id.browsingHistory)
        assertEquals(listOf("米饭", "番茄炒蛋"), names(history))
        // The title bar's right view is the 清空 action.
        history.findViewById<View>(R.id.right_view).performClick()
        assertEquals(emptyList<String>(), names(history))
        assertEquals("没有历史记录!", hint(history))
    }

    /**
     * Clicks the SortTextView named [nutrient]; repeated clicks on one view cycle its sort state.
     */
    private fun sortBy(activity: BaseActivity, nutrient: String) {
        val sortView = activity.findViewById<SortView>(R.id.sortView)
        // Returns the view and all its descendants depth-first, so SortTextViews nested at any
        // depth are found.
        fun all(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.children?.flatMap { all(it) }?.toList() ?: emptyList())
        all(sortView).filterIsInstance<SortTextView>().first { it.getName() == nutrient }.performClick()
    }

    private fun category(): BaseActivity {
        // Stored before the activity is built, so it opens as the 肉蛋 category without an intent
        // extra.
        BaseActivity.setData("AddFoodActivity_title", "肉蛋")
        return Robolectric.buildActivity(AddFoodActivity::class.java).setup().get()
    }

    /** F11: one nutrient sorts the list ascending, then descending, then back to the list's own order. */
    @Test
    fun sortsByOneNutrientAscendingDescendingAndOff() {
        val meat = category()
        val unsorted = names(meat)
        // Maps each 肉蛋 food name to its protein, so the expected order can be computed from the
        // same rows the list shows.
        val protein = FoodIngredientsData.searchFoodAndClazz(null, "%", "肉蛋").associate { it.food_name to it.protein_g }
        // The sort bar stays hidden until unfold is tapped.
        meat.findViewById<View>(R.id.unfold).performClick()
        assertEquals(View.VISIBLE, meat.findViewById<View>(R.id.sortView).visibility)
        sortBy(meat, "蛋白质")
        // sortedBy is stable, so foods with equal protein must keep their list order on screen
        // too.
        assertEquals(unsorted.sortedBy { protein[it] }, names(meat))
        sortBy(meat, "蛋白质")
        assertEquals(unsorted.sortedByDescending { protein[it] }, names(meat))
        sortBy(meat, "蛋白质")
        // The third tap switches sorting off and brings back the order the list had at first.
        assertEquals(unsorted, names(meat))
    }

    /** Choosing another nutrient sorts by it alone; the former one starts again from unsorted. */
    @Test
    fun anotherNutrientReplacesTheFormerSort() {
        val meat = category()
        val unsorted = names(meat)
        val foods = FoodIngredientsData.searchFoodAndClazz(null, "%", "肉蛋").associateBy { it.food_name }
        meat.findViewById<View>(R.id.unfold).performClick()
        sortBy(meat, "蛋白质")
        sortBy(meat, "脂肪")
        // After switching, the list sorts ascending by fat alone, ignoring protein.
        assertEquals(unsorted.sortedBy { foods[it]!!.fat_g }, names(meat))
        sortBy(meat, "蛋白质")
        // Protein starts again at ascending rather than going on to descending, so its earlier
        // state was reset when fat was chosen.
        assertEquals(unsorted.sortedBy { foods[it]!!.protein_g }, names(meat))
    }
}
