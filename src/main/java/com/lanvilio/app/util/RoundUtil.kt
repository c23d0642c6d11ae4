/*
 * Formats numbers rounded to a given number of decimals, without trailing zeros.
 */
package com.lanvilio.app.util

import kotlin.math.pow
import kotlin.math.roundToInt

fun Double.roundToString(digit: Int = 0): String {
    val pow = 10.0.pow(digit)
    // For 3.14159 with digit 2: 314.159 rounds to 314, giving 3.14 and "3.14". For 2.0 with digit
    // 0: "2.0" becomes "2." and then "2".
    return ((this * pow).roundToInt() / pow).toString().trimEnd('0').trimEnd('.')
}
fun Float.roundToString(digit: Int = 0) = toDouble().roundToString(digit)
fun String.round(digit: Int = 0) = toDouble().roundToString(digit)
/**
 * JvmName is needed because these functions would otherwise clash on the JVM with the matching
 * extension functions.
 */
@JvmName("roundToStringOf")
fun roundToString(number: Double, digit: Int = 0) = number.roundToString(digit)
@JvmName("roundToStringOf")
fun roundToString(number: Float, digit: Int = 0) = number.roundToString(digit)
@JvmName("roundOf")
fun round(string: String, digit: Int = 0) = string.round(digit)
