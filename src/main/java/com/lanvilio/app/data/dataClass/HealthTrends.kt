/*
 * Stores daily health measurements, each keyed by project name, unit and day, in one SQLite table,
 * and reads them back as HealthTrends values. Writes go through insert, which turns into an update
 * when that key already has a row, so each project, unit and day has at most one row.
 * represent_date is cut to the start of its day whenever it is bound to SQL, so any time on the
 * same day hits the same row. instanceComplete turns a sparse, sorted list into one entry per day,
 * filling each gap with the latest earlier value.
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
import java.util.Date

private const val tableName = "health_trends"

/**
 * Binds values by position with no column list. The "?" count must equal the twelve values from
 * allFieldList, in table column order.
 */
private val insertSql = "insert into $tableName values ( ${List(HealthTrends::class.java.declaredFields.size - 1) {
    "?"
}.joinToString(separator = ", ")});"

/**
 * The first twelve parameters are allFieldList; the last three are the old key that picks the row
 * to overwrite.
 */
private const val updateSql = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, project_name = ?, project_unit = ?, represent_date = ?, current_value = ?, aims_value = ? where project_name = ? and project_unit = ? and represent_date = ?;"

private const val isExistSql = "select * from $tableName where project_name = ? and project_unit = ? and represent_date = ?;"

private const val getAllInstanceSql = "select * from $tableName;"

private const val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"

data class HealthTrends (
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    var project_name: String,
    val project_unit: String,
    var represent_date: Date,
    var current_value: Double,
    var aims_value: Double
) : ToJson {
    /**
     * Gives the bind order used by insert and update. It matches the column order that
     * getInstance(cursor) reads back.
     */
    private fun allFieldList() = listOf(
        server_id, client_id, creator_user_id, create_date, change_date,
        data_state, is_delete, project_name, project_unit, represent_date.getStartOfDay(),
        current_value, aims_value
    )

    fun insert(database: SQLiteDatabase? = null) {
        // The id is the current maximum plus one, so an empty table gives 1. This only sticks on
        // the plain-insert branch.
        client_id = getMaxClientId(database) + 1
        data_state = DataState.CHANGE_NO_SYNC
        if (isExist(database)) {
            // The existing row cannot be missing here, since isExist just ran the same query. The
            // copy keeps that row's ids, dates and state and replaces only the values, then
            // overwrites it by key.
            getInstance(
                database,
                represent_date.getStartOfDay(),
                project_name,
                project_unit
            )!!.let {
                it.copy(
                    project_name = project_name,
                    project_unit = project_unit,
                    current_value = current_value,
                    aims_value = aims_value
                ).update(database)
            }
        } else {
            executeSQL(database ?: sqlController, insertSql, allFieldList())
        }
    }

    fun update(database: SQLiteDatabase? = null) {
        executeSQL(
            database ?: sqlController,
            updateSql,
            allFieldList() + listOf(
                project_name,
                project_unit,
                represent_date.getStartOfDay()
            )
        )
    }

    /**
     * True when the key query returns at least one row.
     */
    private fun isExist(database: SQLiteDatabase? = null) = executeQuery(
        database ?: sqlController,
        isExistSql,
        listOf(
            project_name,
            project_unit,
            represent_date.getStartOfDay()
        )
    ).use {
        it.moveToNext()
    }

    companion object {
        /**
         * Advances the cursor by one row and maps columns 0 to 11 by position. It returns null
         * once the rows run out.
         */
        private fun getInstance(cursor: Cursor) : HealthTrends? {
            return if (cursor.moveToNext()) {
                HealthTrends(
                    server_id = cursor.getLong(0),
                    client_id = cursor.getInt(1),
                    creator_user_id = cursor.getInt(2),
                    create_date = cursor.getDate(3),
                    change_date = cursor.getDate(4),
                    data_state = cursor.getDataState(5),
                    is_delete = cursor.getBoolean(6),
                    project_name = cursor.getString(7),
                    project_unit = cursor.getString(8),
                    represent_date = cursor.getDate(9),
                    current_value = cursor.getDouble(10),
                    aims_value = cursor.getDouble(11)
                )
            } else {
                null
            }
        }

        private fun getAllInstance(cursor: Cursor) : List<HealthTrends> {
            val result = mutableListOf<HealthTrends>()
            // The loop stops at the first null, that is, after the last row.
            while (true) {
                getInstance(cursor)?.let {
                    result.add(it)
                } ?: break
            }
            return result
        }

        private fun getInstance(database: SQLiteDatabase? = null, date: Date, project_name: String, project_unit: String) = executeQuery(
            database ?: sqlController,
            isExistSql,
            listOf(
                project_name,
                project_unit,
                date.getStartOfDay()
            )
        ).use {
            getInstance(it)
        }

        // Falls back day by day (86400000 ms) to the closest earlier entry
        fun getInstance(map: Map<Long, HealthTrends>, time: Long) : HealthTrends {
            return map[time] ?: getInstance(map, time - 86400000)
        }

        fun instanceComplete(list: MutableList<HealthTrends>) : List<HealthTrends> {
            if (list.isEmpty()) {
                return emptyList()
            }
            // Sorts the caller's list in place, so the caller sees the new order.
            list.apply {
                if (size > 1) {
                    sortBy {
                        it.represent_date
                    }
                }
            }
            val startDate = list.first().represent_date.time
            // The range always reaches at least the start of today, so the last value is carried
            // forward to today.
            val endDate = list.last().represent_date.time.coerceAtLeast(Date().getStartOfDay().time)
            var aimDate = startDate
            val result = mutableListOf<HealthTrends>()
            while (aimDate <= endDate) {
                // Looks up each day by exact millisecond key, so it only matches entries that fall
                // on the same day grid as the first one. For example, entries on day 1 and day 3
                // with today being day 4 give day1, day1, day3 and day3, each restamped with its
                // own day.
                result.add(getInstance(list.associateBy { it.represent_date.time }, aimDate).copy(represent_date = Date(aimDate)))
                aimDate += 86400000
            }
            return result
        }

        fun getAllInstance(database: SQLiteDatabase? = null) : MutableList<HealthTrends> {
            val result = mutableListOf<HealthTrends>()
            executeQuery(database ?: sqlController,
                getAllInstanceSql
            ).use {
                result.addAll(getAllInstance(it).sortedWith{ a, b ->
                    a.represent_date.compareTo(b.represent_date)
                })
            }
            return result
        }

        /**
         * Both ids start as -1; insert later replaces client_id. If aims_value is left out, it is
         * copied from an existing row of the same project, which must exist.
         */
        fun createDefaultInstance(userBasisData: UserBasisData, project_name: String, project_unit: String, represent_date: Date, current_value: Double, aims_value: Double? = null) : HealthTrends {
            return HealthTrends(
                -1, -1, userBasisData.user_id, Date(), Date(), DataState.CREATE_NO_SYNC,
                false, project_name, project_unit, represent_date, current_value, aims_value ?: getAimsValue(project_name, project_unit)
            )
        }

        /**
         * Deletes every day of the project, not just one entry.
         */
        fun deleteInstance(database: SQLiteDatabase? = null, project_name: String, project_unit: String) {
            executeSQL(
                database ?: sqlController,
                "delete from $tableName where project_name = ? and project_unit = ?;",
                listOf(project_name, project_unit)
            )
        }

        /**
         * Always queries sqlController and takes the first matching row, in no set order.
         */
        private fun getAimsValue(project_name: String, project_unit: String) = executeQuery(
            sqlController,
            "select aims_value from $tableName where project_name = ? and project_unit = ? limit 0, 1;",
            listOf(project_name, project_unit)
        ).use {
            if (it.moveToNext()) {
                it.getDouble(0)
            } else {
                // Reached when the project has no rows at all, so createDefaultInstance cannot
                // take a default aim.
                throw Exception("不存在的项目: project_name=${project_name}, project_unit=${project_unit}")
            }
        }

        fun getMaxClientId(database: SQLiteDatabase? = null): Int {
            return (database ?: sqlController).rawQuery("select client_id from $tableName order by client_id desc limit 0, 1;", null).use {
                if (it.moveToNext()) {
                    it.getInt(0)
                } else {
                    0
                }
            }
        }
    }
}
