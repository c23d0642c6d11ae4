@file:JvmName("FoodIngredientsTagKt")

package com.lanvilio.app.data.dataClass

internal const val tableName = "food_ingredients_tag"

// One placeholder per column; the companion object field is not counted.
internal val insertSql: String = "insert into $tableName values ( ${
    MutableList<String>(
        FoodIngredientsTag::class.java.declaredFields.size - 1
    ) { "?" }.joinToString(", ")
});"

/**
 * The final placeholder is the where clause, bound after the nine column values.
 */
internal const val updateSql = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, food_id = ?, food_tag = ? where client_id = ?;"

internal const val isExistSql1 = "select * from $tableName where client_id = ?;"

internal const val isExistSql2 = "select * from $tableName where food_id = ? and food_tag = ?;"

internal const val getAllInstanceFromNoSyncSql = "select * from $tableName where data_state != '\u5df2\u540c\u6b65';"

/**
 * Offset 0 and count 1 return only the highest client_id; an empty table returns no row.
 */
internal const val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"
