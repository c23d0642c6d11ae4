package com.lanvilio.app.data.dataClass

internal const val tableName = "user_motion_record"
internal val insertSql = buildString {
    append("insert into ")
    append(tableName)
    append(" values ( ")
    // 减去伴生对象的静态字段
    val fieldSize = UserMotionRecord::class.java.declaredFields.size - 1
    append(List(fieldSize){
        "?"
    }.joinToString(", "))
    append(");")
}
//region sql语句

internal const val fromCalenderGetAllInstanceSql = "select * from $tableName where represent_date = ?;"
internal const val isExistSql = "select * from $tableName where client_id = ?;"

internal const val updateSql = "update $tableName set " +
        "server_id = ?, " +
        "client_id = ?, " +
        "creator_user_id = ?, " +
        "create_date = ?, " +
        "change_date = ?, " +
        "data_state = ?, " +
        "is_delete = ?, " +
        "represent_date = ?, " +
        "motion_project_id = ?, " +
        "motion_execute_time = ? " +
        "where client_id = ?;"
/**
 * Matches on the stored text of data_state, so rows are found only if DataState is persisted as
 * that text.
 */
internal const val getAllInstanceFromNoSyncSql = "select * from $tableName where data_state" +
        " != '已同步';"

/**
 * Highest client_id first; an empty table returns no row.
 */
internal const val getMaxClientIdSql = "select client_id from user_motion_record order by client_id desc limit 0, 1;"

//endregion
