/*
 * Drives MainActivity from a fresh install while logged out. It covers the splash hand-off,
 * bottom-bar tab switching, the privacy dialog's read, agree and cancel paths, the once-only login
 * prompt, and recreation. Agreement lives in a SharedPreferences flag that agreePrivacy sets;
 * tests that leave it unset see the dialog. idle advances the main looper by one second so that
 * delayed work runs. shownTabs names the visible fragments in the home container.
 */
package com.lanvilio.app.activity

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.activity.myFragmentToActivity.UserAgreementActivity
import com.lanvilio.app.fragments.HomeFragment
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
import java.util.concurrent.TimeUnit

/** The start (issue 2) and S1–S3 while logged out. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun keepDatabaseOpen() { TestSupport.keepDatabaseOpen() }

    /**
     * idleFor, unlike idle, also runs messages delayed by up to one second.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)

    /**
     * Every tab sits in the R.id.home_fragment container; filtering by isVisible keeps only the
     * shown ones.
     */
    private fun shownTabs(main: MainActivity) =
        main.supportFragmentManager.fragments.filter { it.id == R.id.home_fragment && it.isVisible }.map { it.javaClass.simpleName }

    private fun agreePrivacy() =
        app.getSharedPreferences("用户是否同意隐私协议", Context.MODE_PRIVATE).edit().putBoolean("同意", true).commit()

    /** Issue 2: the launcher's activity opens the main screen with the home tab shown. */
    @Test
    fun splashOpensMainWithHomeTabShown() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()
        var next: android.content.Intent? = null
        // Polls up to 100 times, 20 ms apart and idling the looper each time, until the splash has
        // started an activity.
        for (i in 0 until 100) { Thread.sleep(20); idle(); next = shadowOf(splash).nextStartedActivity; if (next != null) break }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        idle()
        assertTrue(splash.isFinishing)
        // After handing over, the splash has finished and hidden its splash view.
        assertEquals(View.GONE, splash.findViewById<View>(R.id.splashScreen_).visibility)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(listOf("HomeFragment"), shownTabs(main))
    }

    /** S1: the bottom bar shows one tab at a time and colours its item; a tap on home while it is shown, from launch on, scrolls it to the top. */
    @Test
    fun bottomBarSwitchesTabsAndHomeTapScrollsToTop() {
        agreePrivacy()
        // Both flags are set before the screen is built: agreement and MainActivity's isInit.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("isInit", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // right after launch, before any other tab was tapped
        val list = main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView().findViewById<RecyclerView>(R.id.listView)
        // Scrolls 400 px down, so the home tap below has an offset to reset.
        list.scrollBy(0, 400)
        idle()
        assertTrue(list.computeVerticalScrollOffset() > 0)
        main.findViewById<View>(R.id.navHome).performClick()
        idle()
        assertEquals(0, list.computeVerticalScrollOffset())
        val get = app.getColor(R.color.nva_text_get)
        // Visits every other tab, then home again; each time exactly one tab must be visible.
        for ((nav, tab) in listOf(R.id.navMotion to "MotionFragment", R.id.navRecord to "RecordFragment", R.id.navMy to "MyFragment", R.id.navHome to "HomeFragment")) {
            main.findViewById<View>(nav).performClick()
            idle()
            assertEquals(listOf(tab), shownTabs(main))
            val colours = listOf(R.id.navHomeText, R.id.navMotionText, R.id.navRecordText, R.id.navMyText).map { main.findViewById<TextView>(it).currentTextColor == get }
            // Expected colour pattern in home, motion, record, my order; for navRecord it is
            // [false, false, true, false].
            assertEquals(listOf(R.id.navHome, R.id.navMotion, R.id.navRecord, R.id.navMy).map { it == nav }, colours)
        }
    }

    /** S2: the first launch asks for the privacy agreement; read, agree without the tick, then tick and agree. */
    @Test
    fun privacyDialogReadTickAndAgree() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("PrivacyDialogFragment") as PrivacyDialogFragment
        val view = dialog.requireView()
        // Read opens the agreement page, which is then built from the queued Intent to check its
        // title.
        view.findViewById<View>(R.id.read).performClick()
        val read = shadowOf(main).nextStartedActivity
        assertEquals(UserAgreementActivity::class.java.name, read.component!!.className)
        val page = Robolectric.buildActivity(UserAgreementActivity::class.java, read).setup().get()
        assertEquals("用户协议", page.findViewById<TextView>(R.id.title).text.toString())
        // Agreeing before the tick only shows the toast and starts nothing.
        view.findViewById<View>(R.id.ok).performClick()
        idle()
        assertEquals("请先勾选同意服务协议和隐私政策", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        // The tap on linearLayout comes before the second, accepted agree.
        view.findViewById<View>(R.id.linearLayout).performClick()
        view.findViewById<View>(R.id.ok).performClick()
        idle()
        assertTrue(app.getSharedPreferences("用户是否同意隐私协议", Context.MODE_PRIVATE).getBoolean("同意", false))
        assertNull(main.supportFragmentManager.findFragmentByTag("PrivacyDialogFragment"))
        // Once the user has agreed and is logged out, the login screen follows.
        assertEquals(PhoneNumberLoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** S2: declining closes the app. */
    @Test
    fun privacyDialogCancelClosesTheApp() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("PrivacyDialogFragment") as PrivacyDialogFragment
        dialog.requireView().findViewById<View>(R.id.cancel).performClick()
        idle()
        // Cancel finishes the screen and leaves the agreement flag false.
        assertTrue(main.isFinishing)
        assertFalse(app.getSharedPreferences("用户是否同意隐私协议", Context.MODE_PRIVATE).getBoolean("同意", false))
    }

    /** S3: logged out, the login screen opens on the first launch after the agreement, and not on the next. */
    @Test
    fun loggedOutLoginScreenOpensOncePerInstall() {
        agreePrivacy()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first launch after agreeing starts the login screen; the second starts nothing and
        // shows no dialog.
        assertEquals(PhoneNumberLoginActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(second).nextStartedActivity)
        assertNull(second.supportFragmentManager.findFragmentByTag("PrivacyDialogFragment"))
    }

    /** Issue 25 (2, 27): recreated (the process restored) while the privacy dialog shows, or on another tab, the screen builds its dialog and tabs again: one of each. */
    @Test
    fun recreatedScreenBuildsItsDialogAndTabsOnce() {
        // Built without agreement, so the privacy dialog shows before the first recreate.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        controller.recreate()
        idle()
        // After recreation, exactly one privacy dialog exists.
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is PrivacyDialogFragment })
        agreePrivacy()
        controller.get().findViewById<View>(R.id.navMy).performClick()
        idle()
        controller.recreate()
        idle()
        // After recreation on the My tab, only the home tab is shown.
        assertEquals(listOf("HomeFragment"), shownTabs(controller.get()))
    }
}
