package com.lanvilio.app

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.base.ActivityCollector
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.fragments.motionFragmentPart.MotionTagView
import com.lanvilio.app.view.WheelView
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer

/** Shared by the tests: the server stand-in, waiting for the app's background work, and signing in as a user does. */
object TestSupport {
    /** Starts the server stand-in on a free port of 127.0.0.1 and points the app's server setting at it. */
    fun startServer(): BackendServer = BackendServer().start().also {
        System.setProperty("lanvilio.server.host", "127.0.0.1")
        System.setProperty("lanvilio.server.port", it.port.toString())
    }

    /**
     * Robolectric ends each test with Application.onTerminate, which closes the app's one connection (sqlController):
     * a class with several database tests calls this in @Before so that the connection outlives each test.
     */
    fun keepDatabaseOpen() = sqlController.acquireReference()

    /** Runs the main looper until [done] holds: the app's requests answer from a background thread. */
    fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Lays [list] out tall enough to bind every row; returns the text of view [id] in each row that has one. */
    fun rowTexts(list: RecyclerView, id: Int): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    /** The login tests' frame: the server stand-in, the database kept open, and after each test the server stopped and the user signed out. */
    class LoginFrame : ExternalResource() {
        val server = startServer()
        override fun before() { keepDatabaseOpen() }
        override fun after() {
            server.stop()
            signOut()
        }
    }

    /** Signs out as SetUpActivity does (local data wiped, the app's list of open activities emptied): @After of tests that sign in. */
    fun signOut() {
        AllUserData.clearAllData()
        runCatching { ActivityCollector.finishAllToLogin() }
    }

    /** Turns a picker's [wheel] to [value]: moves it there, then drags it as a finger would until [value] is in the middle. */
    fun turnWheel(wheel: WheelView, value: String) {
        val target = wheel.getStringDataList().indexOf(value)
        wheel.scrollListToPos(target)
        shadowOf(Looper.getMainLooper()).idle()
        repeat(200) {
            if (wheel.selectItemValue == value) return
            val step = if (target > wheel.getStringDataList().indexOf(wheel.selectItemValue)) 40 else -40
            wheel.findViewById<RecyclerView>(R.id.listView).scrollBy(step, 0)
            shadowOf(Looper.getMainLooper()).idle()
        }
        check(wheel.selectItemValue == value) { "the wheel stops at ${wheel.selectItemValue}, not at $value" }
    }

    /** Taps the exercise tag named [name] among the tag views under [root]. */
    fun tapTag(root: View, name: String) {
        fun walk(v: View): List<MotionTagView> =
            if (v is MotionTagView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
        walk(root).first { it.findViewById<TextView>(R.id.tagText).text == name }.findViewById<View>(R.id.tagView).performClick()
    }

    /** Signs in on the phone login screen with the captcha the stand-in "sent"; returns the stored user. */
    fun signIn(server: BackendServer, phone: String = "13800000001"): UserBasisData {
        val activity = Robolectric.buildActivity(PhoneNumberLoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.phoneNumberVIew).setText(phone)
        activity.findViewById<View>(R.id.getCaptchaView).performClick()
        waitUntil { server.lastCaptcha(phone) != null }
        activity.findViewById<EditText>(R.id.captcha).setText(server.lastCaptcha(phone))
        activity.findViewById<View>(R.id.userNameView).performClick()
        waitUntil { UserBasisData.getInstance()?.user_phone_number == phone }
        return UserBasisData.getInstance()!!
    }

    /** Restores [screen] as a new process would, without the companion value [handedOver] that its startActivity sets; true when the screen closes. */
    fun closesWhenRestoredWithout(screen: Class<out Activity>, handedOver: String): Boolean {
        screen.getDeclaredField(handedOver).apply { isAccessible = true }.set(null, null)
        val restored = Robolectric.buildActivity(screen).create(Bundle())
        return restored.get().isFinishing.also { restored.destroy() }
    }
}
