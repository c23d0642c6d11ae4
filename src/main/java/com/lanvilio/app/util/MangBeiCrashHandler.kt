/*
 * Records uncaught exceptions before the process dies. Call init once to register the shared
 * instance as the default handler.
 */
package com.lanvilio.app.util

import android.os.Process
import com.lanvilio.app.base.ApplicationController
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.net.RequestsUtil
import java.io.File

class MangBeiCrashHandler : Thread.UncaughtExceptionHandler{
    companion object{
        var instance : MangBeiCrashHandler = MangBeiCrashHandler()
    }

    public fun init(){
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    /**
     * Runs in this order: write the stack trace to error/log.txt in external files, replacing any
     * earlier log; send it as feedback if user data exists; print it; kill the process.
     */
    override fun uncaughtException(thread: Thread?, throwable: Throwable) {
        val logString = throwable.stackTraceToString()
        File(ApplicationController.context.getExternalFilesDir("error"),"log.txt").writeText(logString)
        UserBasisData.getInstance()?.also {
            RequestsUtil.feedback(it,logString)
        }
        Thread.sleep(1)

        throwable.printStackTrace()
        Process.killProcess(Process.myPid())
    }
}
