/*
 * Opens one app-wide SQLite file in the app's files directory at version 1, with no schema
 * creation or upgrade steps; sqlController is opened when this file's top-level values first
 * initialise.
 */
@file:JvmName("DataBaseCollectorKt")

package com.lanvilio.app.data

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanvilio.app.base.ApplicationController

internal class DataBaseCollector: SQLiteOpenHelper(ApplicationController.context, dataBasePath, null, 1) {
    override fun onCreate(db: SQLiteDatabase) { }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { }
}

internal val dataBasePath = ApplicationController.context.filesDir.path + "database.sqlite"

val sqlController: SQLiteDatabase = DataBaseCollector().readableDatabase
