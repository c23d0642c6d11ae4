@file:JvmName("UserEatFoodRecordKt")

package com.lanvilio.app.data.dataClass

private const val tableName = "user_eat_food_record"
internal const val isExistSql = "select * from $tableName where client_id = ?;"
internal const val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"
/**
 * Relies on data_state being stored as its text label. This literal must match how the synced
 * state is written.
 */
internal const val getAllInstanceFromNoSyncSql = "select * from $tableName where data_state != \'已同步\';"
internal const val updateSql = "update $tableName set " +
        "server_id = ?, " +
        "client_id = ?, " +
        "creator_user_id = ?, " +
        "create_date = ?, " +
        "change_date = ?, " +
        "data_state = ?, " +
        "is_delete = ?, " +
        "represent_date = ?, " +
        "eat_clazz = ?, " +
        "eat_food_id = ?, " +
        "eat_value = ?, " +
        "eat_unit_name = ?, " +
        "eat_meal = ? where client_id = ?;"
internal val insertSql: String = run {
    val sql = StringBuilder()
    sql.append("insert into ")
    sql.append(tableName)
    sql.append(" values ( ")
    // declaredFields also holds the companion object's static field. So 14 fields minus one gives
    // 13 placeholders, one per value in allFieldList.
    sql.append(List(UserEatFoodRecord::class.java.declaredFields.size - 1) { "?" }.joinToString(", "))
    sql.append(");").toString()
}
internal const val fromUserMealGetAllInstanceSql = "select * from $tableName where represent_date = ? and eat_meal = ?;"
internal const val getAllInstanceFromDateSql = "select * from $tableName where represent_date = ?;"
