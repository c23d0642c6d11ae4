/*
 * Tests the password-reset screen under Robolectric, with the LoginFrame rule supplying the test
 * server. screen() builds the activity and types a phone and a new password. ok() types a captcha,
 * presses confirm, drains the main looper and returns the latest toast. One test runs a full reset
 * with a captcha issued by the server. The other walks the local format checks and then the
 * server's refusal of an unregistered phone.
 */
package com.lanvilio.app.activity.loginActivity

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.util.createPasswordMd5
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ForgetPasswordActivityTest {
    @get:Rule
    val frame = TestSupport.LoginFrame()
    private val server = frame.server

    private fun screen(phone: String, password: String) = Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get().apply {
        findViewById<EditText>(R.id.phoneNumberVIew).setText(phone)
        findViewById<EditText>(R.id.password).setText(password)
    }

    private fun ForgetPasswordActivity.ok(captcha: String): String {
        findViewById<EditText>(R.id.captcha).setText(captcha)
        findViewById<View>(R.id.ok).performClick()
        // Draining the main looper makes any toast posted by the click handler visible before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun resetByCaptchaLogsInAndOpensMain() {
        TestSupport.signIn(server, "13800000031")
        // Signing in registers the phone on the server. Clearing local data afterwards means the
        // reset has to rebuild the user from the server's reply.
        AllUserData.clearAllData()
        val activity = screen("13800000031", "newpass1")
        activity.findViewById<View>(R.id.getCaptchaView).performClick()
        // The captcha request runs in the background, so the test polls the server for a captcha
        // of kind "reset" sent to this phone.
        TestSupport.waitUntil { server.lastCaptcha("13800000031", "reset") != null }
        activity.ok(server.lastCaptcha("13800000031", "reset")!!)
        TestSupport.waitUntil { UserBasisData.getInstance() != null }
        // The stored hash must match createPasswordMd5 of the new password, which shows the reset
        // replaced the old one.
        assertEquals(createPasswordMd5("newpass1"), UserBasisData.getInstance()!!.user_password_md5)
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun checksThenUnknownPhoneGets404Toast() {
        // Each case breaks exactly one rule: a 10-digit phone, a 3-character password, then a
        // 3-digit captcha. Each toast names the check that fired.
        assertEquals("手机号格式错误", screen("1380000003", "newpass1").ok("1234"))
        assertEquals("密码最少为6位", screen("13800000032", "new").ok("1234"))
        assertEquals("验证码格式错误", screen("13800000032", "newpass1").ok("123"))
        // Every format is valid here, but this phone was never registered, so the refusal comes
        // from the server and no user gets stored.
        screen("13800000032", "newpass1").ok("1234")
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "该手机号未注册!" }
        assertNull(UserBasisData.getInstance())
    }
}
