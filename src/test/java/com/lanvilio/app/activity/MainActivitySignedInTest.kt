/*
 * Runs the main screen with a user signed in through the test server. One test expects a user with
 * no recorded sex to be sent to BodyDataActivity. The other expects unsynced body data to be
 * uploaded on resume and still readable afterwards. @Before marks the privacy agreement as
 * accepted and keeps the database open across tests; @After signs out.
 */
package com.lanvilio.app.activity

import android.content.Context
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.myFragmentToActivity.BodyDataActivity
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** S3 and S4: the main screen with a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class MainActivitySignedInTest {
    @Before
    fun agreedAndDatabaseKept() {
        TestSupport.keepDatabaseOpen()
        // commit writes the flag at once, before any MainActivity is built in the test.
        RuntimeEnvironment.getApplication().getSharedPreferences("用户是否同意隐私协议", Context.MODE_PRIVATE)
            .edit().putBoolean("同意", true).commit()
    }

    @After
    fun signOut() = TestSupport.signOut()

    /** S3: a signed-in user whose sex is unknown is sent to the body-data screen. */
    @Test
    fun unknownSexOpensBodyDataScreen() {
        val server = TestSupport.startServer()
        // Each test signs in with a different phone number, so each gets its own user.
        TestSupport.signIn(server, "13800000003")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(BodyDataActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        server.stop()
    }

    /** S4: resuming the main screen uploads the unsynced rows, which come back synced. */
    @Test
    fun resumeUploadsUnsyncedRowsWhichComeBackSynced() {
        val server = TestSupport.startServer()
        val user = TestSupport.signIn(server, "13800000004")
        // The freshly inserted row is unsynced, which assertFalse checks before the main screen
        // starts.
        UserHistoryBodyData.createDefaultInstance(user).copy(user_height = 160.0, user_weight = 50.0).insert()
        assertFalse(AllUserData.getInstanceFromNoSync().isEmpty())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The upload answers on a background thread; waitUntil runs the main looper until no
        // unsynced rows remain, or until its default timeout.
        TestSupport.waitUntil { AllUserData.getInstanceFromNoSync().isEmpty() }
        assertEquals(50.0, UserHistoryBodyData.getCurrentInstance()!!.user_weight, 0.0)
        server.stop()
    }
}
