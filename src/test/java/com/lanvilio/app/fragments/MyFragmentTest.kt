/*
 * A single test walks the 我的 tab of MainActivity from logged out to signed in. While logged out,
 * the name reads "登录" and every personal entry leads to PhoneNumberLoginActivity, while settings
 * and about open directly. The test then signs in with a given phone number and writes a 7×5
 * avatar into ImageData.userAvatarFile. A lifecycle round trip then makes the same fragment view
 * show the user, and the entries open their own screens. opens clicks a view and returns the next
 * started activity's class name, or null when nothing was started.
 */
package com.lanvilio.app.fragments

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.activity.myFragmentToActivity.AboutUsActivity
import com.lanvilio.app.activity.myFragmentToActivity.AimsActivity
import com.lanvilio.app.activity.myFragmentToActivity.BodyDataActivity
import com.lanvilio.app.activity.myFragmentToActivity.SetUpActivity
import com.lanvilio.app.activity.myFragmentToActivity.UserHomepageActivity
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.data.dataClass.ImageData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Y1: the 我的 tab before and after signing in. */
@RunWith(RobolectricTestRunner::class)
class MyFragmentTest {
    @Test
    fun showsTheUserAndAsksForLoginFirst() {
        val app = RuntimeEnvironment.getApplication()
        // The privacy agreement is recorded as accepted before MainActivity is built.
        app.getSharedPreferences("用户是否同意隐私协议", Context.MODE_PRIVATE).edit().putBoolean("同意", true).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<View>(R.id.navMy).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // This view is held across the later lifecycle round trip, and the signed-in checks read
        // from the same view.
        val my = main.supportFragmentManager.fragments.first { it is MyFragment }.requireView()
        fun opens(id: Int): String? {
            my.findViewById<View>(id).performClick()
            // Safe calls turn a click that starts nothing into null, which a later check expects.
            return shadowOf(main).nextStartedActivity?.component?.className
        }

        assertEquals("登录", my.findViewById<TextView>(R.id.userNameView).text.toString())
        for (id in listOf(R.id.userNameView, R.id.userHomepage, R.id.myCollection, R.id.browsingHistory, R.id.bodyData, R.id.aims))
            assertEquals(PhoneNumberLoginActivity::class.java.name, opens(id))
        assertEquals(SetUpActivity::class.java.name, opens(R.id.setUp))
        assertEquals(AboutUsActivity::class.java.name, opens(R.id.aboutUs))

        val server = TestSupport.startServer()
        val user = TestSupport.signIn(server, "13800000133")
        // 7 wide and 5 high; only the width is checked later, to tell this bitmap apart.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).let { b -> ImageData.userAvatarFile.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The round trip lets the tab pick up the sign-in and the new avatar.
        controller.pause().stop().start().resume()
        // Drops any intents started during sign-in or the refresh, so opens sees only its own.
        shadowOf(main).clearNextStartedActivities()

        assertEquals(user.user_name, my.findViewById<TextView>(R.id.userNameView).text.toString())
        assertEquals(7, (my.findViewById<ImageView>(R.id.userAvatarImage).drawable as BitmapDrawable).bitmap.width)
        // Once signed in, tapping the name starts nothing.
        assertEquals(null, opens(R.id.userNameView))
        // Both the collection and the browsing-history entries lead to AddFoodActivity.
        val entries = mapOf(R.id.userHomepage to UserHomepageActivity::class.java, R.id.myCollection to AddFoodActivity::class.java,
            R.id.browsingHistory to AddFoodActivity::class.java, R.id.bodyData to BodyDataActivity::class.java, R.id.aims to AimsActivity::class.java)
        entries.forEach { (id, screen: Class<out Activity>) -> assertEquals(screen.name, opens(id)) }
        server.stop()
    }
}
