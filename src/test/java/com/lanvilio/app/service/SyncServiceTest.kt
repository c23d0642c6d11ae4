package com.lanvilio.app.service

import com.lanvilio.app.TestSupport
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.net.Request
import com.lanvilio.app.net.Respond
import com.lanvilio.app.util.createImageMd5
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import kotlin.random.Random

/** SyncService's run counting and the image half of S4. */
@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
    @Before
    fun keepDatabaseOpen() { TestSupport.keepDatabaseOpen() }

    @After
    fun signOut() = TestSupport.signOut()

    private fun pending() = SyncService::class.java.getDeclaredField("syncEventIndex").apply { isAccessible = true }.getInt(SyncService)

    /** Requests made while a run is pending are counted and served by one more run, after which the count is back at 0. */
    @Test
    fun requestsDuringARunStartOneMoreRun() {
        val server = TestSupport.startServer()
        TestSupport.signIn(server)
        ShadowLog.clear()
        // the first run waits for the database while this thread holds a transaction
        sqlController.beginTransaction()
        repeat(3) { SyncService.startSync() }
        assertEquals(3, pending())
        sqlController.endTransaction()
        TestSupport.waitUntil { pending() == 0 }
        Thread.sleep(300)
        assertEquals(0, pending())
        assertEquals(2, ShadowLog.getLogsForTag("debug").count { it.msg == "sync(syncEventIndex: Int)" })
        server.stop()
    }

    /** S4's images: a local image the server lacks is found by checkServerImage and uploaded by setOtherImage. */
    @Test
    fun missingImagesAreUploaded() {
        val server = TestSupport.startServer()
        val user = TestSupport.signIn(server, "13800000002")
        val bytes = Random.nextBytes(3000)
        val md5 = createImageMd5(bytes)
        ImageData.setUserImageFile(bytes, md5)
        ImageData.syncAllImage()
        var stored: Respond? = null
        TestSupport.waitUntil {
            var reply: Respond? = null
            Request("getOtherImage", 0, user.user_id, user.user_login_code, mapOf("imageMd5" to md5)).execute(object : Request.Callback() {
                override fun response(respond: Respond) { reply = respond }
                override fun failure(exception: Exception) = throw exception
            })
            TestSupport.waitUntil { reply != null }
            stored = reply!!.takeIf { it.stateCode == 200 }
            stored != null
        }
        assertArrayEquals(bytes, stored!!.byteArray)
        server.stop()
    }

    /** A run that ends while startSync is counting a request waits for it, so the request is neither lost nor run twice. */
    @Test
    fun aRunEndingDuringStartSyncWaitsForIt() {
        val server = TestSupport.startServer()
        TestSupport.signIn(server)
        synchronized(SyncService) {
            SyncService.startSync()
            Thread.sleep(1500)
            assertEquals(1, pending())
        }
        TestSupport.waitUntil { pending() == 0 }
        server.stop()
    }
}
