/*
 * One shared Gson with a timestamp date format handles every conversion here.
 */
package com.lanvilio.app.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

val gson: Gson = GsonBuilder()
    .setDateFormat("yyyy-MM-dd HH:mm:ss").create()
    ?: throw Exception("gson初始化错误")

/**
 * json字符串转数据类
 */
inline fun <reified T : ToJson> String.toDataClazz(): T {
    return gson.fromJson(this, T::class.java)
}

/**
 * 将列表、集合序列化为json
 */
fun <E> Iterable<E>.toJson(): String {
    // toList lets any Iterable, including a Set, serialize as a JSON array.
    return gson.toJson(this.toList())
}

/**
 * json字符串转数据类列表
 */
inline fun <reified E> String.toDataClazzList(): List<E> {
    // The reified E gives the anonymous TypeToken the full List<E> type, so Gson builds elements
    // of E.
    val type = object : TypeToken<List<E>>(){}.type
    return gson.fromJson(this, type)
}
