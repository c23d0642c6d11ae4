/*
 * Sets up the app at process start: stores the application context globally, prepares the SQLite
 * database and its tables, and installs the global crash handler. The database controller is
 * closed in onTerminate.
 */
package com.lanvilio.app.base

import android.app.Application
import android.content.Context
import com.lanvilio.app.data.dataClass.CheckInRecord
import com.lanvilio.app.data.dataClass.motionAction.MotionAction
import com.lanvilio.app.data.dataClass.motionAction.MotionActionCollection
import com.lanvilio.app.data.dataClass.motionAction.MotionActionRecording
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.util.MangBeiCrashHandler
import java.io.File
import java.io.IOException

class ApplicationController : Application() {
    companion object {
        //全局Context
        lateinit var context: Context

        const val isDebug = true

        //初始化数据库
        @Throws(IOException::class)
        fun initDataBase() {
            // Only initializes the four tables; unlike the private instance version, it does not
            // copy the bundled database file.
            CheckInRecord.initTable()
            MotionAction.initTable()
            MotionActionCollection.initTable()
            MotionActionRecording.initTable()
        }
    }

    //重写Application的OnCreate
    override fun onCreate() {
        super.onCreate()
        //Context是全局变量，所以要在初始化最先赋值
        ApplicationController.context = applicationContext
        //数据库初始化
        initDataBase()
        //QQ授权
        initQQInfo()
        //捕获全局异常
        MangBeiCrashHandler.instance.init()
    }

    //QQ授权
    private fun initQQInfo() {
    }

    //全局OnTerminate
    override fun onTerminate() {
        super.onTerminate()
        // Releases the shared database connection when the application terminates.
        sqlController.close()
    }

    //初始化数据库
    private fun initDataBase() {
        // On first launch the database file is missing, so the bundled asset copy is written there
        // before any table is initialized; later launches keep the existing file.
        val dbPath = this.filesDir.path + "database.sqlite"
        if (!(File(dbPath).exists())) {
            /** 获取 app/src/main/assets 目录 */
            File(dbPath).writeBytes(assets.open("database.sqlite").readBytes())
        }
        CheckInRecord.initTable()
        MotionAction.initTable()
        MotionActionCollection.initTable()
        MotionActionRecording.initTable()
    }
}
