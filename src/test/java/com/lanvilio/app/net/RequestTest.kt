/*
 * Tests Request against a stub server or a raw local socket. It checks that a large body survives
 * the framing and that a malformed length frame fails with a message. It also checks that with no
 * network a toast appears and no callback runs, and that a reply with state 800 wipes local data
 * and sends the user back to login. The shared callback stores the Respond or the Exception and
 * notes whether it ran on the main thread; each test polls until the result is set.
 */
package com.lanvilio.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.enumClass.SexState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.random.Random

/** Request's framing, its error paths and S5 (a reply with state 800). */
@RunWith(RobolectricTestRunner::class)
class RequestTest {
    /**
     * Set by whichever callback method runs, so a test can poll it until it is no longer null.
     */
    private var result: Any? = null
    private var onMain = false

    private val callback = object : Request.Callback() {
        override fun response(respond: Respond) { onMain = Looper.myLooper() == Looper.getMainLooper(); result = respond }
        override fun failure(exception: Exception) { onMain = Looper.myLooper() == Looper.getMainLooper(); result = exception }
    }

    /** Notes the thread that finishes it. */
    class Probe : BaseActivity() {
        /**
         * Stays null until finish() is called.
         */
        var finishedOnMain: Boolean? = null
        override fun finish() { finishedOnMain = Looper.myLooper() == Looper.getMainLooper(); super.finish() }
    }

    @Before
    fun keepDatabaseOpen() { TestSupport.keepDatabaseOpen() }

    @Test
    fun largeBodyComesBackWholeOnTheMainThread() {
        val server = TestSupport.startServer()
        // 20000 random bytes make a body large enough to exercise Request's framing.
        val bytes = Random.nextBytes(20000)
        Request("echo", byteArray = bytes).execute(callback)
        TestSupport.waitUntil { result != null }
        assertTrue(onMain)
        assertEquals(200, (result as Respond).stateCode)
        assertArrayEquals(bytes, (result as Respond).byteArray)
        server.stop()
    }

    @Test
    fun negativeLengthFrameFailsOnTheMainThread() {
        val socket = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread {
            socket.accept().use {
                // Reads one frame, an int length followed by that many bytes, then replies with
                // the length -1.
                DataInputStream(it.getInputStream()).apply { readFully(ByteArray(readInt())) }
                DataOutputStream(it.getOutputStream()).writeInt(-1)
            }
        }
        // The host and port properties are pointed at this socket before the request is made.
        System.setProperty("lanvilio.server.host", "127.0.0.1")
        System.setProperty("lanvilio.server.port", socket.localPort.toString())
        Request("ping").execute(callback)
        TestSupport.waitUntil { result != null }
        assertTrue(onMain)
        // The -1 length reaches failure() with this message rather than causing an attempt to read
        // a negative-size body.
        assertEquals("数据长度错误!", (result as Exception).message)
        socket.close()
    }

    @Test
    fun noNetworkToastsAndSendsNothing() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(null)
        Request("ping").execute(callback)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("网络连接失败!", ShadowToast.getTextOfLatestToast())
        // Waits and idles again, so a callback arriving late would still set result before the
        // check.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(result)
    }

    /** S5: with an expired login the main screen's sync gets state 800: on the main thread, local data is wiped, the activities finish and the login screen opens. */
    @Test
    fun expiredLoginWipesDataAndOpensLogin() {
        val server = TestSupport.startServer()
        val user = TestSupport.signIn(server)
        // A login code of expired makes the stub server answer the main screen's sync with state
        // 800; setting the sex and inserting body data lets MainActivity open normally.
        user.copy(user_sex = SexState.MAN, user_login_code = "expired").update()
        UserHistoryBodyData.createDefaultInstance(user).copy(user_height = 170.0, user_weight = 60.0).insert()
        RuntimeEnvironment.getApplication().getSharedPreferences("用户是否同意隐私协议", Context.MODE_PRIVATE)
            .edit().putBoolean("同意", true).commit()
        // Built before MainActivity, so its finish shows that every open activity is finished, not
        // just the one that synced.
        val probe = Robolectric.buildActivity(Probe::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.waitUntil { main.isFinishing }
        assertEquals(true, probe.finishedOnMain)
        assertEquals("登录过期!", ShadowToast.getTextOfLatestToast())
        assertNull(UserBasisData.getInstance())
        assertTrue(UserHistoryBodyData.getAllInstance().isEmpty())
        assertEquals(PhoneNumberLoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        server.stop()
    }
}
