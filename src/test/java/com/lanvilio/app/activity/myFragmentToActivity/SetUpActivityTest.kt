/*
 * Drives SetUpActivity under Robolectric in two tests. The first signs in against TestSupport's
 * server and stores a body-data row and avatar bytes. It then taps signOut and checks three
 * things: the user and avatar are gone, cookbook 1 and MotionAction rows remain, and the login
 * screen is started. The second works on a screen whose sign-out row is hidden. It checks the
 * account, clear-cache and rate-the-app entries by reading the intents they start and the toast
 * they show.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.content.Intent
import android.os.Looper
import android.view.View
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.sqlController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetUpActivityTest {
    @Before
    fun keep() = TestSupport.keepDatabaseOpen()

    /**
     * Each call builds a new activity and takes it through Robolectric's setup(), which runs
     * create, start, resume and makes it visible.
     */
    private fun screen() = Robolectric.buildActivity(SetUpActivity::class.java).setup().get()
    /**
     * nextStartedActivity pops the oldest queued start intent, so each call uses up one intent. It
     * returns null when none is left, and the `component!!` uses below then fail.
     */
    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun signOutWipesLocalDataAndOpensLogin() {
        val server = TestSupport.startServer()
        val user = TestSupport.signIn(server, "13800000081")
        UserHistoryBodyData.createDefaultInstance(user).apply { user_height = 170.0; user_weight = 60.0 }.insert()
        ImageData.userAvatarFile.writeBytes(byteArrayOf(1, 2, 3))
        // Empties the queue so that started() after the tap returns the intent fired by sign-out,
        // not one queued earlier in the test.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()

        screen().findViewById<View>(R.id.signOut).performClick()
        assertNull(UserBasisData.getInstance())
        assertTrue(UserHistoryBodyData.getAllInstance().isEmpty())
        assertFalse(ImageData.userAvatarFile.exists())
        // Shipped rows survive sign-out: cookbook id 1 keeps its name and MotionAction still has
        // rows, so only the user's own data is removed.
        assertEquals("番茄炒蛋", CookbookData.getInstanceFromId(null, 1)!!.cookbook_name)
        sqlController.rawQuery("select count(*) from MotionAction;", null).use { it.moveToNext(); assertTrue(it.getInt(0) > 0) }
        assertEquals(PhoneNumberLoginActivity::class.java.name, started().component!!.className)
        server.stop()
    }

    @Test
    fun loggedOutEntries() {
        val activity = screen()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.signOutShow).visibility)
        activity.findViewById<View>(R.id.accountSetUp).performClick()
        assertEquals(PhoneNumberLoginActivity::class.java.name, started().component!!.className)
        // The file sits in a subfolder of cacheDir, so the check at the end proves the folder
        // itself was removed, not only its file.
        val cached = java.io.File(activity.cacheDir, "part/old.tmp").apply { parentFile!!.mkdirs(); writeText("x") }
        activity.findViewById<View>(R.id.clearCache).performClick()
        // Runs any work the click posted to the main thread, so the toast and the deletion are
        // done before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("清除缓存成功!", ShadowToast.getTextOfLatestToast())
        assertFalse(cached.parentFile!!.exists())
        activity.findViewById<View>(R.id.toScore).performClick()
        // run{} checks the action and returns dataString from the same popped intent, so one
        // started activity is checked for both.
        assertEquals("market://details?id=com.lanvilio.app", started().run { assertEquals(Intent.ACTION_VIEW, action); dataString })
    }
}
