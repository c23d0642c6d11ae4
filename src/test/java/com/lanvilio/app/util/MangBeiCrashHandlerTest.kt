/*
 * Lets a thread die of an uncaught exception while signed in to a local server, then checks the
 * resulting log file, the process kill and the feedback upload.
 */
package com.lanvilio.app.util

import android.os.Process
import com.lanvilio.app.TestSupport
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MangBeiCrashHandlerTest {
    /** S6: an uncaught exception is written to error/log.txt and, signed in, sent as feedback; then the process ends. */
    @Test
    fun uncaughtExceptionIsLoggedAndSentAsFeedback() {
        val server = TestSupport.startServer()
        val user = TestSupport.signIn(server)
        // The uncaught-exception handler runs on the dying thread, so once join returns the log
        // file is already written.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val log = File(RuntimeEnvironment.getApplication().getExternalFilesDir("error"), "log.txt").readText()
        assertTrue(log.startsWith("java.lang.IllegalStateException: boom"))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        TestSupport.waitUntil { server.feedbackOf(user.user_id).isNotEmpty() }
        // single also fails if the crash was reported more than once.
        assertTrue(server.feedbackOf(user.user_id).single() == log)
        server.stop()
    }
}
