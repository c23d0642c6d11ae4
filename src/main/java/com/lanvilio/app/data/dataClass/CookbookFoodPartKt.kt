@file:JvmName("CookbookFoodPartKt")

package com.lanvilio.app.data.dataClass

private const val tableName: String = "cookbook_food_part"
/**
 * declaredFields also lists the static Companion field, so size minus one gives one placeholder
 * per property, eleven in all.
 */
internal val insertSql: String = "insert into $tableName values ( ${List(CookbookFoodPart::class.java.declaredFields.size-1){"?"}.joinToString(", ")});"
internal const val updateSql: String = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, cookbook_id = ?, food_id = ?, food_value = ?, food_unit = ? where client_id = ?;"
internal const val isExistSql: String = "select * from $tableName where client_id = ?;"
/**
 * Returns every row whose data_state is not the synced value, including rows with is_delete set.
 */
internal const val getAllInstanceFromNoSyncSql: String = "select * from $tableName where data_state != '已同步';"
internal const val fromCookbookIdGetInstanceSql: String = "select * from $tableName where cookbook_id=?;"
internal const val getMaxClientIdSql: String = "select client_id from $tableName order by client_id desc limit 0, 1;"
