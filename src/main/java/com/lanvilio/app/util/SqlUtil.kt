/*
 * Wraps SQLiteDatabase writes and queries so mixed-type bind values are turned into strings,
 * logged through printlnDebug and then passed to execSQL or rawQuery. Cursor extensions read those
 * stored forms back into Date, Boolean and enum values. Writes and reads must agree on the same
 * forms: a Date as epoch milliseconds, an enum as its hintName and a Boolean as 1 or 0. Each plain
 * function marked with JvmName gives Java callers a static entry point that delegates to the
 * matching extension.
 */
package com.lanvilio.app.util

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.lanvilio.app.data.enumClass.CheckClass
import com.lanvilio.app.data.enumClass.DataClassEnumValue
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.enumClass.FoodBasisUnitState
import com.lanvilio.app.data.enumClass.FoodClazzState
import com.lanvilio.app.data.enumClass.MealState
import com.lanvilio.app.data.enumClass.SexState
import com.lanvilio.app.data.enumClass.WeightAimsState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Converts bind values to the strings SQLite receives (null stays null): a Date becomes its epoch
 * milliseconds, an enum its hintName, and a Boolean "1" or "0". The Cursor readers below read
 * these forms back.
 */
fun List<Any?>.argsMap(): Array<String?> {
    return this.map {
        when (it) {
            // A null element stays null in the array, so that slot is bound as SQL NULL rather
            // than as the text "null".
            null -> null
            is Date -> it.time.toString()
            is DataClassEnumValue -> it.hintName
            is Boolean -> {
                // For example, true is written as "1", and getBoolean below reads it back as true
                // because getInt returns 1, which is not zero.
                if (it) "1" else "0"
            }
            else -> it.toString()
        }
    }.toTypedArray()
}

fun SQLiteDatabase.executeSQL(sql: String, bindArgs: List<Any?>) {
    // argsMap runs twice, once for the log and once for the call, so both show the same converted
    // strings.
    printlnDebug("executeSQL:->", sql, bindArgs.argsMap().toList())
    execSQL(sql, bindArgs.argsMap())
}

fun SQLiteDatabase.executeSQL(sql: String) {
    printlnDebug("executeSQL:->", sql)
    execSQL(sql, null)
}

/**
 * Unlike executeSQL, query arguments are typed non-null, so a NULL cannot be bound here.
 */
fun SQLiteDatabase.executeQuery(sql: String, bindArgs: List<Any>): Cursor {
    printlnDebug("executeQuery:->", sql, bindArgs.argsMap().toList())
    return rawQuery(sql, bindArgs.argsMap())
}

fun SQLiteDatabase.executeQuery(sql: String): Cursor {
    printlnDebug("executeQuery:->", sql)
    return rawQuery(sql, null)
}

/**
 * The JvmName keeps this plain overload from having the same JVM name and parameter types as the
 * extension above, which takes the database as its first parameter.
 */
@JvmName("executeSQLOn")
fun executeSQL(sqlDatabase: SQLiteDatabase, sqlString: String, fieldValuesList: List<Any?> = listOf()) =
    sqlDatabase.executeSQL(sqlString, fieldValuesList)

@JvmName("executeQueryOn")
fun executeQuery(sqlDatabase: SQLiteDatabase, sqlString: String, fieldValuesList: List<Any> = listOf()) =
    sqlDatabase.executeQuery(sqlString, fieldValuesList)

fun Cursor.getDate(columnIndex: Int): Date {
    getString(columnIndex).let {
        // A string that passes the isLong check is read as epoch milliseconds, which is how
        // argsMap writes a Date; for example, "0" becomes the epoch start.
        if (isLong(it)) {
            return Date(it.toLong())
        }
        // Any other text is parsed with the pattern yyyy/MM/dd. If parse returns null, the current
        // time is used, and text that does not match the pattern makes parse throw ParseException.
        return SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).parse(it) ?: Date()
    }
}

@JvmName("getDateOf")
fun getDate(cursor: Cursor, columnIndex: Int) = cursor.getDate(columnIndex)

fun Cursor.getWeightAimsState(columnIndex: Int): WeightAimsState {
    // Each enum reader hands the stored text to fromHintName, which reverses the hintName that
    // argsMap writes.
    return WeightAimsState.fromHintName(getString(columnIndex))
}

fun Cursor.getDataState(columnIndex: Int): DataState {
    return DataState.fromHintName(getString(columnIndex))
}

@JvmName("getDataStateOf")
fun getDataState(cursor: Cursor, columnIndex: Int) = cursor.getDataState(columnIndex)

fun Cursor.getSexState(columnIndex: Int): SexState {
    return SexState.fromHintName(getString(columnIndex))
}

@JvmName("getSexStateOf")
fun getSexState(cursor: Cursor, columnIndex: Int) = cursor.getSexState(columnIndex)

fun Cursor.getFoodClazzState(columnIndex: Int): FoodClazzState {
    return FoodClazzState.fromHintName(getString(columnIndex))
}

@JvmName("getFoodClazzStateOf")
fun getFoodClazzState(cursor: Cursor, columnIndex: Int) = cursor.getFoodClazzState(columnIndex)

fun Cursor.getMealState(columnIndex: Int): MealState {
    return MealState.fromHintName(getString(columnIndex))
}

fun Cursor.getFoodBasisUnitState(columnIndex: Int): FoodBasisUnitState {
    return FoodBasisUnitState.fromHintName(getString(columnIndex))
}

fun Cursor.getBoolean(columnIndex: Int): Boolean {
    // Any nonzero integer reads as true, so values other than 1 also count as true.
    return getInt(columnIndex) != 0
}

@JvmName("getBooleanOf")
fun getBoolean(cursor: Cursor, columnIndex: Int) = cursor.getBoolean(columnIndex)

fun Cursor.getCheckClass(columnIndex: Int): CheckClass {
    return CheckClass.fromHintName(getString(columnIndex))
}
