/*
 * Tests SetPasswordActivity in the two modes picked by the "title" value stored through
 * BaseActivity.setData before launch: setting a password for a phone user, and binding a phone for
 * a QQ user. screen() stores the title, builds the activity and types a phone and password.
 * submit() requests a captcha of kind "account", waits for the server to record it, types it,
 * confirms, and waits for the activity to finish. The other tests cover refusals on the screen
 * itself and the popup closing when the server refuses a captcha.
 */
package com.lanvilio.app.activity.loginActivity

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.util.createPasswordMd5
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.lanvilio.app.net.RequestsUtil
import com.lanvilio.app.view.test.LoadPopupWindow
import org.junit.Assert.assertFalse

@RunWith(RobolectricTestRunner::class)
class SetPasswordActivityTest {
    @get:Rule
    val frame = TestSupport.LoginFrame()
    private val server = frame.server

    /** The screen as AccountSettingsActivity opens it, with its title; phone and password typed in. */
    private fun screen(title: String, phone: String, password: String): SetPasswordActivity {
        // The title has to be stored before the activity is built, so that it is already there
        // when setup runs.
        BaseActivity.setData("title", title)
        return Robolectric.buildActivity(SetPasswordActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.phoneNumberVIew).setText(phone)
            findViewById<EditText>(R.id.password).setText(password)
        }
    }

    private fun SetPasswordActivity.submit(phone: String) {
        findViewById<View>(R.id.getCaptchaView).performClick()
        TestSupport.waitUntil { server.lastCaptcha(phone, "account") != null }
        findViewById<EditText>(R.id.captcha).setText(server.lastCaptcha(phone, "account"))
        findViewById<View>(R.id.ok).performClick()
        // Finishing is the success signal. A refused submit would keep this wait polling.
        TestSupport.waitUntil { isFinishing }
    }

    @Test
    fun setsPasswordByCaptchaOnOwnPhone() {
        TestSupport.signIn(server, "13800000041")
        screen("密码设定", "13800000041", "secret1").submit("13800000041")
        assertEquals("设置成功!", ShadowToast.getTextOfLatestToast())
        assertEquals(createPasswordMd5("secret1"), UserBasisData.getInstance()!!.user_password_md5)
    }

    @Test
    fun qqUserBindsPhoneNumber() {
        // A QQ login produces a user with an open_id and no phone number, which puts the screen
        // into its binding mode.
        Robolectric.buildActivity(PhoneNumberLoginActivity::class.java).setup().get().findViewById<View>(R.id.qqLoginView).performClick()
        TestSupport.waitUntil { UserBasisData.getInstance() != null }
        screen("绑定手机号", "13800000042", "secret1").submit("13800000042")
        UserBasisData.getInstance()!!.run {
            assertEquals("13800000042", user_phone_number)
            // After binding, the user has the new phone and still keeps the open_id from the QQ
            // login.
            assertTrue(open_id.isNotEmpty())
        }
    }

    @Test
    fun setPasswordRefusesAnotherPhoneAndShortPassword() {
        TestSupport.signIn(server, "13800000043")
        // The signed-in phone ends in 43 but 44 is typed. The captcha request refuses it with
        // "手机号格式错误!", with the exclamation mark, which differs from the other screens' message.
        val activity = screen("密码设定", "13800000044", "secret1")
        activity.findViewById<View>(R.id.getCaptchaView).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("手机号格式错误!", ShadowToast.getTextOfLatestToast())
        // The phone now matches, and the captcha has a valid 4-digit form. That leaves the
        // 5-character password as the only broken rule.
        activity.findViewById<EditText>(R.id.phoneNumberVIew).setText("13800000043")
        activity.findViewById<EditText>(R.id.password).setText("12345")
        activity.findViewById<EditText>(R.id.captcha).setText("1234")
        activity.findViewById<View>(R.id.ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("密码最少为6位", ShadowToast.getTextOfLatestToast())
    }

    /** A captcha the server refuses closes the loading popup, so the screen can be used again. */
    @Test
    fun refusedCaptchaClosesThePopup() {
        val user = TestSupport.signIn(server, "13800000045")
        val activity = screen("密码设定", "13800000045", "secret1")
        val popup = LoadPopupWindow(activity).apply { showAsDropDown(activity.window.decorView) }
        // No captcha of kind "account" was requested in this test, so the server refuses "0000".
        RequestsUtil.setPassword(activity, user, "13800000045", "0000", createPasswordMd5("secret1"), TimerCaptcha.ClickGetCaptchaTime(), popup)
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误!" }
        assertFalse(popup.isShowing)
    }
}
