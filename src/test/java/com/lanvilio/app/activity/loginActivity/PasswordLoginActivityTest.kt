/*
 * Tests password login. login() types a phone and password, presses the submit view, drains the
 * main looper and returns the activity. The happy path builds the server-side state with the app's
 * own calls: a captcha sign-in, an upload of a body record, and a password set through
 * RequestsUtil.setPassword with a SetPasswordActivity as owner. It then wipes local data and logs
 * in by password, expecting the body record to be pulled back as synced. The second test covers
 * the local format checks and a phone the server does not know.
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
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.net.RequestsUtil
import com.lanvilio.app.util.createPasswordMd5
import com.lanvilio.app.view.test.LoadPopupWindow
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
class PasswordLoginActivityTest {
    @get:Rule
    val frame = TestSupport.LoginFrame()
    private val server = frame.server

    private fun login(phone: String, password: String): PasswordLoginActivity {
        val activity = Robolectric.buildActivity(PasswordLoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.phoneNumberVIew).setText(phone)
        activity.findViewById<EditText>(R.id.password).setText(password)
        // On this screen the view with id userNameView is pressed to submit the login.
        activity.findViewById<View>(R.id.userNameView).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Sets a password in the app and uploads a body record, signs out, then logs in by password: the record comes back synced. */
    @Test
    fun passwordLoginPullsDataAndOpensMain() {
        val user = TestSupport.signIn(server, "13800000021")
        // The inserted record starts out unsynced. After the upload, the wait ends only once no
        // unsynced body rows remain, which guarantees the server holds the record before local
        // data is wiped.
        UserHistoryBodyData.createDefaultInstance(user).apply { user_height = 170.0; user_weight = 60.0 }.insert()
        RequestsUtil.setDataOnAllData(user)
        TestSupport.waitUntil { UserHistoryBodyData.getAllInstanceFromNoSync().isEmpty() }
        // The same ClickGetCaptchaTime object is passed to both the captcha request and
        // setPassword.
        val time = TimerCaptcha.ClickGetCaptchaTime()
        val owner = Robolectric.buildActivity(SetPasswordActivity::class.java).setup().get()
        RequestsUtil.getCaptchaFromSetPassword(user, time)
        TestSupport.waitUntil { server.lastCaptcha("13800000021", "account") != null }
        RequestsUtil.setPassword(owner, user, "13800000021", server.lastCaptcha("13800000021", "account")!!,
            createPasswordMd5("secret1"), time, LoadPopupWindow(owner))
        // The owner activity finishing is the signal that the server accepted the new password.
        TestSupport.waitUntil { owner.isFinishing }
        AllUserData.clearAllData()
        // With no local user left, the values checked after login can only have come from the
        // server.
        assertNull(UserBasisData.getInstance())

        login("13800000021", "secret1")
        // The pull happens asynchronously, so the test polls until the current body record shows
        // the uploaded 60 kg.
        TestSupport.waitUntil { UserHistoryBodyData.getCurrentInstance()?.user_weight == 60.0 }
        // single() also fails if the pull created a second copy of the record.
        assertEquals(DataState.ALREADY_SYNC, UserHistoryBodyData.getAllInstance().single().data_state)
        assertEquals(createPasswordMd5("secret1"), UserBasisData.getInstance()!!.user_password_md5)
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun checksAndServerRefusals() {
        // login() has already drained the looper, so the toast can be read directly: a 10-digit
        // phone, then a 5-character password.
        assertEquals("手机号格式错误", login("1380000002", "secret1").let { ShadowToast.getTextOfLatestToast() })
        assertEquals("密码最少为6位", login("13800000022", "12345").let { ShadowToast.getTextOfLatestToast() })
        // Both formats are valid, but this phone was never registered, so the server refuses and
        // no user is stored.
        login("13800000022", "secret1")
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "该手机号未注册!" }
        assertNull(UserBasisData.getInstance())
    }
}
