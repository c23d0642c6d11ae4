@file:JvmName("DataBaseCollectorKt")

package com.lanvilio.app.data

import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.base.ApplicationController

internal val dataBasePath = ApplicationController.context.filesDir.path + "database.sqlite"

/**
 * Opened once, on first access to this file's properties; all callers share this connection.
 */
val sqlController: SQLiteDatabase = DataBaseCollector().readableDatabase
