package com.lanvilio.app.data.dataClass

internal const val tableName = "health_trends"

/**
 * declaredFields also includes the companion object's static field, so one is subtracted to leave
 * one placeholder per property.
 */
internal val insertSql = "insert into $tableName values ( ${List(HealthTrends::class.java.declaredFields.size - 1) {
    "?"
}.joinToString(separator = ", ")});"

internal const val updateSql = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, project_name = ?, project_unit = ?, represent_date = ?, current_value = ?, aims_value = ? where project_name = ? and project_unit = ? and represent_date = ?;"

internal const val isExistSql = "select * from $tableName where project_name = ? and project_unit = ? and represent_date = ?;"

internal const val getAllInstanceSql = "select * from $tableName;"

internal const val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"
