/*
 * Common contract letting every enum here expose its display label.
 */
package com.lanvilio.app.data.enumClass

interface DataClassEnumValue {
    val hintName: String
}
