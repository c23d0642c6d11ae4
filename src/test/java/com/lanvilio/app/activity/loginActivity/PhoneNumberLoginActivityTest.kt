/*
 * Tests the captcha login screen under Robolectric, with the LoginFrame rule supplying the server.
 * The tests cover captcha registration, QQ login, and the screen's checks in order: network, phone
 * format, captcha format, the interval between requests, and a wrong captcha before the right one.
 * They also drive TimerCaptcha directly to watch the button's countdown label, and call
 * RequestsUtil.loginFromQQ to check that a refusal closes the loading popup.
 */
package com.lanvilio.app.activity.loginActivity

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.data.dataClass.UserBasisData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.lanvilio.app.net.RequestsUtil
import com.lanvilio.app.view.test.LoadPopupWindow
import org.junit.Assert.assertFalse

@RunWith(RobolectricTestRunner::class)
class PhoneNumberLoginActivityTest {
    @get:Rule
    val frame = TestSupport.LoginFrame()
    private val server = frame.server

    @Test
    fun newPhoneRegistersByCaptchaAndOpensMain() {
        // The returned user carries the phone that was used, and the last activity started is
        // MainActivity.
        val user = TestSupport.signIn(server, "13800000011")
        assertEquals("13800000011", user.user_phone_number)
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun qqLoginSavesQQInfoAndOpensMain() {
        val activity = Robolectric.buildActivity(PhoneNumberLoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.qqLoginView).performClick()
        // QQ login finishes in the background. The test waits until the stored user has a
        // non-empty open_id, then compares it with the QQInfo record.
        TestSupport.waitUntil { UserBasisData.getInstance()?.open_id?.isNotEmpty() == true }
        val qqInfo = QQInfo.getQQInfo()
        assertTrue(qqInfo.isLogin)
        assertEquals(qqInfo.openid, UserBasisData.getInstance()!!.open_id)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** The screen's own checks, then the server's refusal of a wrong captcha; the right one then logs in. */
    @Test
    fun checksFormatsIntervalAndWrongCaptcha() {
        val activity = Robolectric.buildActivity(PhoneNumberLoginActivity::class.java).setup().get()
        val phone = activity.findViewById<EditText>(R.id.phoneNumberVIew)
        val captcha = activity.findViewById<EditText>(R.id.captcha)
        val getCaptcha = activity.findViewById<TextView>(R.id.getCaptchaView)
        val login = activity.findViewById<View>(R.id.userNameView)
        fun toastAfter(view: View): String { view.performClick(); shadowOf(Looper.getMainLooper()).idle(); return ShadowToast.getTextOfLatestToast() }

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network info is saved so it can be restored. Without restoring it, the later
        // captcha and login requests in this test would hit the network check again.
        val network = connectivity.activeNetworkInfo
        // With no active network, both buttons refuse with the network-error toast before any
        // format check.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("网络连接错误!", toastAfter(getCaptcha))
        assertEquals("网络连接错误!", toastAfter(login))
        shadowOf(connectivity).setActiveNetworkInfo(network)

        // A 10-digit phone fails the format check on both buttons.
        phone.setText("1380000001")
        assertEquals("手机号格式错误", toastAfter(getCaptcha))
        assertEquals("手机号格式错误", toastAfter(login))
        phone.setText("13800000012")
        // The phone is valid now, so the letter in the captcha is what triggers the captcha-format
        // toast.
        captcha.setText("12a4")
        assertEquals("验证码格式错误", toastAfter(login))

        getCaptcha.performClick()
        // The test waits both for the server to record the captcha and for the countdown label to
        // appear, so that the interval guard is active for the next click.
        TestSupport.waitUntil { server.lastCaptcha("13800000012") != null && getCaptcha.text.startsWith("重新获取") }
        assertEquals("每次获取验证码需间隔60s", toastAfter(getCaptcha))

        val code = server.lastCaptcha("13800000012")!!
        // Picks a code certain to differ from the real one: "1111" if the real code is "0000",
        // otherwise "0000".
        captcha.setText(if (code == "0000") "1111" else "0000")
        login.performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误!" }

        captcha.setText(code)
        login.performClick()
        TestSupport.waitUntil { UserBasisData.getInstance()?.user_phone_number == "13800000012" }
    }

    @Test
    fun countdownShowsSecondsLeftThenOffersANewCaptcha() {
        val activity = Robolectric.buildActivity(PhoneNumberLoginActivity::class.java).setup().get()
        val getCaptcha = activity.findViewById<TextView>(R.id.getCaptchaView)
        // Given a deadline 3.5 s ahead and false as the last argument, the label counts down
        // through at most "3s" and then returns to "获取验证码".
        TimerCaptcha(activity, TimerCaptcha.ClickGetCaptchaTime(System.currentTimeMillis() + 3500), false).execute()
        TestSupport.waitUntil { getCaptcha.text.matches(Regex("重新获取 [0-3]s")) }
        TestSupport.waitUntil { getCaptcha.text == "获取验证码" }

        val clicked = TimerCaptcha.ClickGetCaptchaTime()
        // With true, the task sets a new deadline on the object it was given. After it runs,
        // clicked.time lies 50 to 60 s ahead and the label reads "重新获取 5…".
        TimerCaptcha(activity, clicked, true).execute()
        TestSupport.waitUntil { getCaptcha.text.startsWith("重新获取 5") }
        assertTrue(clicked.time - System.currentTimeMillis() in 50_000..60_000)
    }

    /** A QQ login the server refuses closes the loading popup and shows the server's message. */
    @Test
    fun refusedQQLoginClosesThePopupWithTheServersMessage() {
        val activity = Robolectric.buildActivity(PhoneNumberLoginActivity::class.java).setup().get()
        val popup = LoadPopupWindow(activity).apply { showAsDropDown(activity.window.decorView) }
        // An empty openid makes the server refuse with "openid为空!". The popup is shown beforehand
        // so that its closing can be checked.
        RequestsUtil.loginFromQQ(activity, "", TimerCaptcha.ClickGetCaptchaTime(), popup)
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "openid为空!" }
        assertFalse(popup.isShowing)
    }
}
