/*
 * Converts epoch milliseconds to several date string layouts and parses strings back into Date.
 * The day-boundary helpers work by formatting to yyyy-MM-dd and parsing again. Each formatter is a
 * getter that builds a new SimpleDateFormat on every access, so no instance is shared between
 * calls. All formatters use the English locale and the default time zone.
 */
package com.lanvilio.app.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private val simpleSimpleDateFormat get() = SimpleDateFormat("MM/dd", Locale.ENGLISH)
private val simpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
private val healthTrendsActivityDateFormat get() = SimpleDateFormat("MM/dd\nyyyy", Locale.ENGLISH)
private val dateFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

fun Long.toSimpleSimpleDateString(): String {
    val date = simpleSimpleDateFormat.format(Date(this))
    // Strips leading zeros from month and day separately. For example, "03/07" becomes "3/7".
    return date.split("/").joinToString("/") { it.trimStart('0') }
}

fun Long.toSimpleDateString(): String {
    return simpleDateFormat.format(Date(this))
}

fun Long.toHealthTrendsActivityString(): String {
    return healthTrendsActivityDateFormat.format(Date(this))
}

fun Long.toDateString(): String {
    return dateFormat.format(Date(this))
}

fun String.toDate(): Date {
    // An empty string gives Date(0). Otherwise the length picks the layout: 19 means the full
    // timestamp, 10 means date only, and any other length throws.
    return if (this == "") {
        Date(0)
    } else if (this.length == 19) {
        return dateFormat.parse(this) ?: throw Exception("日期格式错误" + this + ", 需要此格式: yyyy-MM-dd HH:mm:ss")
    } else if (this.length == 10) {
        return simpleDateFormat.parse(this) ?: throw Exception("日期格式错误" + this + ", 需要此格式: yyyy-MM-dd")
    } else {
        throw Exception("日期格式错误" + this)
    }
}

fun getDateString() = dateFormat.format(Date(System.currentTimeMillis()))

fun getSimpleDateString() = simpleDateFormat.format(Date(System.currentTimeMillis()))

fun Date.toCalendar(): Calendar {
    return Calendar.getInstance().also { it.time = this }
}

fun Date.getEndOfDay(): Date {
    // Adds one calendar day, then drops the time of day, giving midnight at the start of the next day.
    return this.toCalendar().apply { add(Calendar.DATE, 1) }.time.time.toSimpleDateString().toDate()
}

@JvmName("getStartOfDayOf")
fun getStartOfDay(date: Date) = date.getStartOfDay()

fun Date.getStartOfDay(): Date {
    // Going through yyyy-MM-dd drops the time of day, giving local midnight of the same date.
    return this.time.toSimpleDateString().toDate()
}
