/*
 * Walks AccountSettingsActivity through three login states in one test against one server: a phone
 * sign-in, a QQ login, and logged out, with all user data cleared between them. labels() reads the
 * password-setting label and the QQ label. openPasswordSetting() clicks the entry and returns the
 * class name of the activity it started. For a signed-in user the entry also leaves a "title"
 * value in BaseActivity, which the test reads and removes with getDataAndDelete.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.view.View
import android.widget.TextView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.activity.loginActivity.SetPasswordActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.UserBasisData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountSettingsActivityTest {
    private fun screen() = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()
    private fun AccountSettingsActivity.labels() =
        listOf(R.id.passwordSettingTextView, R.id.qqViewText).map { findViewById<TextView>(it).text.toString() }
    private fun AccountSettingsActivity.openPasswordSetting(): String {
        findViewById<View>(R.id.passwordSettingView).performClick()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className
    }

    /** A phone user sets a password; a QQ user without a phone binds one; logged out, the entry asks for login. */
    @Test
    fun labelsFollowHowTheUserLoggedIn() {
        val server = TestSupport.startServer()
        TestSupport.signIn(server, "13800000071")
        // Clears the MainActivity intent queued by the sign-in, so openPasswordSetting reads the
        // intent from its own click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        screen().run {
            assertEquals(listOf("密码设定", "未绑定"), labels())
            assertEquals(SetPasswordActivity::class.java.name, openPasswordSetting())
            // getDataAndDelete also removes the value, so the QQ phase cannot pass on a leftover
            // title.
            assertEquals("密码设定", BaseActivity.getDataAndDelete("title"))
        }
        AllUserData.clearAllData()

        Robolectric.buildActivity(PhoneNumberLoginActivity::class.java).setup().get().findViewById<View>(R.id.qqLoginView).performClick()
        TestSupport.waitUntil { UserBasisData.getInstance() != null }
        // Clears whatever the QQ login started for the same reason.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        screen().run {
            assertEquals(listOf("绑定手机号", "已绑定"), labels())
            openPasswordSetting()
            assertEquals("绑定手机号", BaseActivity.getDataAndDelete("title"))
        }
        AllUserData.clearAllData()

        // With no user at all, the entry sends the user to the phone login screen instead.
        assertEquals(PhoneNumberLoginActivity::class.java.name, screen().openPasswordSetting())
        server.stop()
    }
}
