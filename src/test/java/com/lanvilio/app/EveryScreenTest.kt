/*
 * Smoke test that opens every activity declared in the manifest under Robolectric, then inflates
 * every layout that is not an activity layout. Each failure is collected as a line, so one run
 * reports them all. Before that, it starts the test server, signs in, stores the user's sex, birth
 * date, activity level, height and weight, and creates a collection holding one exercise. Screens
 * listed in starts are launched through their own start functions from a host activity, and the
 * Intent they queue is replayed; every other screen gets a plain Intent. One assertEquals against
 * the empty string then fails with the whole list.
 */
package com.lanvilio.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.lanvilio.app.activity.homeFragmentToActivity.signIn.SignInActivity
import com.lanvilio.app.activity.myFragmentToActivity.AboutUsActivity
import com.lanvilio.app.activity.myFragmentToActivity.UserAgreementActivity
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.activity.recordFragmentToActivity.AddMotionActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.dataClass.motionAction.MotionAction
import com.lanvilio.app.data.dataClass.motionAction.MotionActionCollection
import com.lanvilio.app.data.enumClass.CheckClass
import com.lanvilio.app.data.enumClass.SexState
import com.lanvilio.app.data.support.PkActivity
import com.lanvilio.app.foodUnitActivity.CreateUserFoodUnitActivity
import com.lanvilio.app.foodUnitActivity.FoodUnitShowActivity
import com.lanvilio.app.fragments.motionFragmentPart.AddMotionCollectionActivity
import com.lanvilio.app.fragments.motionFragmentPart.MotionCollectionShowActivity
import com.lanvilio.app.fragments.motionFragmentPart.MotionShowActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar
import java.util.Date

/** Issue 4: each activity of the manifest opens once, and each dialog, row and view layout inflates once. */
@RunWith(RobolectricTestRunner::class)
class EveryScreenTest {
    @Test
    fun everyScreenAndLayoutInflates() {
        val server = TestSupport.startServer()
        val user = TestSupport.signIn(server)
        user.copy(user_sex = SexState.MAN, user_date_of_birth = Date(631152000000), user_activity_level = 1.5).update()
        UserHistoryBodyData.createDefaultInstance(user).copy(user_height = 175.0, user_weight = 70.0).insert()
        // A built activity used as the context for start functions, the crop file's cache
        // directory and layout inflation.
        val host = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        // The !! stops the test at once if the food data has no id 1.
        val food = FoodIngredientsData.getInstanceFromId(null, 1)!!
        val action = MotionAction.getAllInstance().first()
        // Inserted, then read back with getAllInstance().first(), so the collection used is the
        // stored one, not this object.
        MotionActionCollection(-1, user.user_id, Date(), Date(), false, "合集", "", "").insert()
        val collection = MotionActionCollection.getAllInstance().first().also { it.addMotionAction(action) }
        // The screens that are opened with state: through their own start functions, as the app opens them.
        val starts: Map<String, () -> Unit> = mapOf(
            "SignInActivity" to { SignInActivity.startActivity(host, CheckClass.DAY) },
            "UserAgreementActivity" to { UserAgreementActivity.startActivity(host, "用户协议") },
            "AddFoodActivity" to { AddFoodActivity.startActivity(host, "添加早餐") },
            "AddMotionActivity" to { AddMotionActivity.startActivity(host, Calendar.getInstance()) },
            "DataDetailsActivity" to { DataDetailsActivity.startActivity(host, CookbookData.getInstanceFromId(null, 1)!!) },
            "PkActivity" to { PkActivity.startActivity(host, food) },
            "CreateUserFoodUnitActivity" to { CreateUserFoodUnitActivity.startActivity(host, food) },
            "FoodUnitShowActivity" to { FoodUnitShowActivity.startActivity(host, food) },
            "AddMotionCollectionActivity" to { AddMotionCollectionActivity.startActivity(host, "合集") },
            "MotionCollectionShowActivity" to { MotionCollectionShowActivity.startActivity(host, collection) },
            "MotionShowActivity" to { MotionShowActivity.startActivity(host, action) },
            "ImageCropActivity" to {
                // No Intent is queued here, so the loop falls back to Intent(host, type). The keys
                // match the ones ImageCropActivity's onCreate reads.
                BaseActivity.setData("ImageCropActivity_bitmap", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
                BaseActivity.setData("ImageCropActivity_file", File(host.cacheDir, "crop.png"))
            },
        )
        val failures = mutableListOf<String>()
        val context = RuntimeEnvironment.getApplication()
        // Every activity of the merged manifest; Class.forName below needs each one to exist as a
        // class.
        val activities = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities!!
        for (info in activities) {
            val type = Class.forName(info.name).asSubclass(Activity::class.java)
            try {
                // Runs the start function only when one is registered; the returned lambda is then
                // used just as a flag.
                val start = starts[type.simpleName]?.also { it() }
                // Pops the Intent that the start function queued on host; when it queued none, a
                // plain Intent is used.
                val intent = (if (start != null) shadowOf(host).nextStartedActivity else null) ?: Intent(host, type)
                val screen = Robolectric.buildActivity(type, intent).setup().get()
                // Runs posted main-thread work, so errors in it are caught by this try.
                shadowOf(Looper.getMainLooper()).idle()
                // A screen that finishes itself during setup is not counted as lacking content.
                if (!screen.isFinishing && screen.findViewById<ViewGroup>(android.R.id.content).childCount == 0) failures += "${type.simpleName}: no content view"
            } catch (e: Throwable) {
                // Throwable also catches errors such as failed casts; the first app frame of the
                // stack shows where the failure happened.
                failures += "${type.simpleName}: $e @ ${e.stackTrace.firstOrNull { it.className.startsWith("com.lanvilio") }}"
            }
            // Empties host's queue of started activities, so the next start function's Intent is
            // the only one there.
            while (shadowOf(host).nextStartedActivity != null) Unit
        }
        // Dialog, row, view and pager layouts (activity layouts were inflated above), in the app's own theme.
        val inflater = LayoutInflater.from(host)
        // The path is relative to the working directory, and list()!! throws when the folder is
        // not there; activity_ layouts are skipped because they were inflated with their screens.
        for (file in File("src/main/res/layout").list()!!.sorted().filter { !it.startsWith("activity_") }) {
            val name = file.removeSuffix(".xml")
            try {
                // The layout id is looked up by reflection on R.layout from the file name;
                // attaching to a FrameLayout gives the root layout params.
                inflater.inflate(R.layout::class.java.getField(name).getInt(null), FrameLayout(host), true)
            } catch (e: Throwable) {
                failures += "layout $name: $e"
            }
        }
        // Stops the server before the assertion, so it is stopped even when failures were
        // collected.
        server.stop()
        // Comparing with "" puts every collected failure into the assertion message.
        assertEquals("", failures.joinToString("\n"))
    }
}
