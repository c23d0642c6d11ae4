/*
 * Stores and reads a user's exercise records in the SQLite table user_motion_record, one row per
 * record keyed by client_id. Writes bind allFieldList's ten values by position, and reads take
 * columns 0 to 9 in that same order, so the table's column order, this list and the constructor
 * must stay aligned. insert acts as an upsert: it updates when the client_id already exists, and
 * otherwise assigns a new id and inserts. Each query and update falls back to the shared
 * sqlController when no database is passed. represent_date is cut to the start of the day both
 * when written and when queried by calendar day, so these values compare equal.
 */
package com.lanvilio.app.data.dataClass

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.util.ToJson
import com.lanvilio.app.util.executeQuery
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getBoolean
import com.lanvilio.app.util.getDataState
import com.lanvilio.app.util.getDate
import com.lanvilio.app.util.getStartOfDay
import java.util.Calendar
import java.util.Date

private const val tableName = "user_motion_record"
/**
 * Has no column list, so values go into the table's columns by position; the ten constructor
 * properties plus the companion's static field give 11 declared fields, which yields ten "?"
 * marks.
 */
private val insertSql = buildString {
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

private const val fromCalenderGetAllInstanceSql = "select * from $tableName where represent_date = ?;"
private const val isExistSql = "select * from $tableName where client_id = ?;"

/**
 * Sets every column, including client_id to its current value, and the final "?" is the key, so it
 * takes eleven bound values.
 */
private const val updateSql = "update $tableName set " +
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
 * Matches every row whose stored data_state text differs from this literal.
 */
private const val getAllInstanceFromNoSyncSql = "select * from $tableName where data_state" +
        " != '已同步';"

/**
 * Descending order with "limit 0, 1" returns only the highest client_id.
 */
private const val getMaxClientIdSql = "select client_id from user_motion_record order by client_id desc limit 0, 1;"

//endregion

/**
 * @title: 用户运动记录
 */
data class UserMotionRecord(
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    // 运动的代表日期
    var represent_date: Date,
    // 执行的运动项id
    var motion_project_id: Int,
    // 执行的时间(分钟)
    var motion_execute_time: Int
): ToJson {
    //region 内部工具
    private fun allFieldList(): List<Any> = listOf(
        server_id,
        client_id,
        creator_user_id,
        create_date,
        change_date,
        data_state,
        is_delete,
        represent_date.getStartOfDay(),
        motion_project_id,
        motion_execute_time,
    )
    //endregion

    //region 操作
    fun insert(
        database: SQLiteDatabase? = null
    ) {
        // Existence is checked before a new id is assigned, so a record still holding client_id -1
        // is first looked up under -1.
        if(isExist(database)){
            update(database)
        }else{
            // -1 is the placeholder that createDefaultInstance sets; for example, if the highest
            // id is 7 the record gets 8, and an empty table gives 0 + 1 = 1.
            if(client_id == -1)
                client_id = getMaxClientId(database) + 1
            executeSQL(
                sqlDatabase = (database?:sqlController),
                sqlString = insertSql,
                fieldValuesList = allFieldList()
            )
        }
    }
    /**
     * Finds the row by the in-memory client_id, so changing client_id before calling this targets
     * a different row or none.
     */
    fun update(
        database: SQLiteDatabase? = null
    ) {
        executeSQL(
            sqlDatabase = (database?:sqlController),
            sqlString = updateSql,
            fieldValuesList = allFieldList().plus(client_id)
        )
    }
    /**
     * True when at least one row has this client_id; use closes the cursor afterwards.
     */
    fun isExist(
        database: SQLiteDatabase? = null
    ):Boolean = executeQuery(
        sqlDatabase = (database?:sqlController),
        sqlString = isExistSql,
        fieldValuesList = listOf(client_id)
    ).use {  it.moveToNext() }

    /**
     * Physically removes the row; it does not set is_delete.
     */
    fun delete(
        database: SQLiteDatabase? = null
    ) = executeSQL(
        sqlDatabase = (database?:sqlController),
        sqlString = "delete from $tableName where client_id = ?;",
        fieldValuesList = listOf(client_id)
    )
    //endregion

    //region 计算
    fun energyCount(
        database: SQLiteDatabase? = null,
        userHistoryBodyData: UserHistoryBodyData
    ):Double{
        // The project must exist, because the !! below throws when this lookup returns null.
        val motionProject = MotionProject.fromIdGetInstance(
            db = database,
            id = motion_project_id
        )
        // kcal = weight × minutes × project's kcal figure ÷ 60; for example, 60 × 30 × 8 ÷ 60 =
        // 240.
        return userHistoryBodyData.user_weight *
                motion_execute_time *
                motionProject?.motion_energy_kcal!! / 60
    }
    //endregion

    companion object {
        //region 内部工具
        private fun getInstance(cursor: Cursor): UserMotionRecord?
        {
            // Each call advances the cursor one row and returns null once rows run out, so
            // repeated calls walk the result set.
            return if (cursor.moveToNext()) UserMotionRecord(
                cursor.getLong(0),
                cursor.getInt(1),
                cursor.getInt(2),
                cursor.getDate(3),
                cursor.getDate(4),
                cursor.getDataState(5),
                cursor.getBoolean(6),
                cursor.getDate(7),
                cursor.getInt(8),
                cursor.getInt(9)
            ) else null
        }

        private fun getAllInstance(cursor: Cursor): MutableList<UserMotionRecord>
        {
            val list = mutableListOf<UserMotionRecord>()
            // Loops until getInstance returns null, so an empty cursor yields an empty list.
            while (true){
                val item = getInstance(cursor)?:break
                list.add(item)
            }
            return list
        }
        //endregion

        //region 解析
        fun getAllInstanceFromNoSync(
            database: SQLiteDatabase? = null
        ): List<UserMotionRecord> = (database?: sqlController).rawQuery(
            /* sql = */ getAllInstanceFromNoSyncSql,
            /* selectionArgs = */ null
        ).use { getAllInstance(it) }
        //endregion

        //region 创建
        fun createDefaultInstance(
            userBasisData: UserBasisData,
            represent_date: Date,
            motion_project_id: Int,
            motion_execute_time: Int
        ): UserMotionRecord = UserMotionRecord(
            server_id = -1,
            client_id = -1,
            creator_user_id = userBasisData.user_id,
            create_date = Date(),
            change_date = Date(),
            data_state = DataState.CREATE_NO_SYNC,
            is_delete = false,
            represent_date = represent_date.getStartOfDay(),
            motion_project_id = motion_project_id,
            motion_execute_time = motion_execute_time
        )
        //endregion

        //region 从日历中解析
        fun fromCalenderGetAllInstance(
            database: SQLiteDatabase? = null,
            calendar: Calendar = Calendar.getInstance()
        ): List<UserMotionRecord> = executeQuery(
            sqlDatabase = (database?:sqlController),
            sqlString = fromCalenderGetAllInstanceSql,
            fieldValuesList = listOf(calendar.time.getStartOfDay())
        ).use { getAllInstance(it) }
        //endregion

        fun getMaxClientId(
            database: SQLiteDatabase? = null
        ): Int = (database?: sqlController).rawQuery(
            /* sql = */ getMaxClientIdSql,
            /* selectionArgs = */ null
        ).use { if (it.moveToNext()) it.getInt(0) else 0 }
    }
}
