/*
 * Builds SQL text from the declared fields of a reified class.
 */
package com.lanvilio.app.util

import com.lanvilio.app.data.dataClass.UserMotionRecord

inline fun <reified T> getInsertSql(tableName: String) = buildString {
    append("insert into ${tableName} values ( ")
    // Gives one placeholder per declared field minus one. Five fields give "( ?, ?, ?, ? );".
    append(List(T::class.java.declaredFields.size -1){"?"}.joinToString(", "))
    append(");")
}

inline fun <reified T> getUpdateSql() = buildString{
    append("update \$tableName set ")
    val fields = T::class.java.declaredFields
    // Every field except Companion gets "name = ?". The client_id value is bound last.
    append(fields.filter { it.name != "Companion" }.joinToString { "${it.name} = ?" })
    append(" where client_id = ?;")
}

fun main() {
    println(getUpdateSql<UserMotionRecord>())
}
