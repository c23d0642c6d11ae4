/*
 * Gives implementers a default toJson that serializes the object itself with the shared gson
 * value.
 */
package com.lanvilio.app.util

/**
 * 转化为Json字符串
 */
interface ToJson {
    fun toJson():String {
        return gson.toJson(this)
    }
}
