/*
 * Tests the entries of AboutUsActivity, built afresh before each test with the database kept open.
 * open() clicks an entry, drains the main looper and returns the intent the activity started. The
 * tests check the target class of each entry, the scheme and new-task flag of the QQ group intent,
 * and the back button. They also check the titles and loaded page of UserAgreementActivity when it
 * is opened from two different entries.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutUsActivityTest {
    private lateinit var about: AboutUsActivity

    @Before
    fun openAboutUs() {
        TestSupport.keepDatabaseOpen()
        about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
    }

    private fun open(id: Int): Intent {
        about.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(about).nextStartedActivity
    }

    /** Y4: each entry of 关于我们 opens its screen; the QQ group link goes to QQ's own scheme. */
    @Test
    fun entriesOpenTheirScreens() {
        assertEquals(BusinessCooperationActivity::class.java.name, open(R.id.businessCooperation).component!!.className)
        assertEquals(UserFeedbackActivity::class.java.name, open(R.id.feedback).component!!.className)
        val group = open(R.id.toQQGroup)
        assertEquals("mqqopensdkapi", group.data!!.scheme)
        // The new-task flag bit must be set in the QQ group intent.
        assertTrue(group.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The cancel view sits inside the titleView layout, so it is looked up through that view.
        about.findViewById<View>(R.id.titleView).findViewById<View>(R.id.cancel).performClick()
        assertTrue(about.isFinishing)
    }

    /** Y5: 用户协议 and 名词解释 open the agreement page under their titles; the term page shows the bundled page. */
    @Test
    fun agreementAndTermPages() {
        // Each started intent is used to build UserAgreementActivity, so the intent alone decides
        // which title and page appear.
        val pages = listOf(R.id.userAgreement, R.id.wordHint).map { entry ->
            Robolectric.buildActivity(UserAgreementActivity::class.java, open(entry)).setup().get()
        }
        assertEquals(listOf("用户协议", "名词解释"),
            pages.map { it.findViewById<View>(R.id.titleView).findViewById<TextView>(R.id.title).text.toString() })
        val term = shadowOf(pages[1].findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("file:///android_asset/xml/身体活动水平.htm", term)
        // Removing the scheme prefix turns the URL into an asset path. Opening it throws if the
        // asset is missing, and read() returns -1 only for an empty file, so the check proves the
        // bundled page exists and has content.
        assertTrue(about.assets.open(term.removePrefix("file:///android_asset/")).use { it.read() } >= 0)
    }
}
