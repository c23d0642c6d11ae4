/*
 * Stores and reads one height-and-weight record per day in a SQLite table, mapping each row to
 * UserHistoryBodyData by column position. Writes go through insert, which numbers the record and
 * then either adds a row or rewrites the row already stored for that day through update. Reads
 * return either raw rows or, through getAllInstance, a day-by-day series in which days without a
 * row repeat the nearest earlier record. Each query runs on the database that is passed in, or on
 * the shared sqlController when none is given, and its cursor is closed by use.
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
import kotlin.math.pow

private const val tableName = "user_history_body_data"

// One placeholder per declared field, the companion field excluded
private val insertSql = buildString {
    // The ten placeholders built below must line up with the ten values from allFieldList, in the
    // same order as the table's columns.
    append("insert into ").append(tableName).append(" values ( ")
    append(
        List(UserHistoryBodyData::class.java.declaredFields.size - 1){
            "?"
        }.joinToString(", ")
    )
    append(");")
}
private const val isExistSql1 = "select * from $tableName where client_id = ?;"
private const val isExistSql2 = "select * from $tableName where represent_date = ?;"
/**
 * Ten values fill the set clause and an eleventh fills the where clause, so update appends
 * represent_date after allFieldList.
 */
private const val updateSql =
    "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, represent_date = ?, user_height = ?, user_weight = ? where represent_date = ?;"
private const val getAllInstanceSql = "select * from $tableName;"
private const val getLatestInstanceSql = "select * from $tableName order by represent_date desc limit 0, 1;"
private const val getMaxClientIdSql =
    "select client_id from $tableName order by client_id desc limit 0, 1;"
/**
 * Rows whose data_state equals this fixed literal are left out.
 */
private const val getAllInstanceFromNoSyncSql =
    "select * from $tableName where data_state != '\u5df2\u540c\u6b65';"

/**
 * 用户历史身体数据代表用户在某个日期的身高和体重。
 *
 * @property represent_date 此字段确保每个身高体重历史每天只有一条数据。
 */
data class UserHistoryBodyData(
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    var represent_date: Date,
    var user_height: Double,
    var user_weight: Double
) : ToJson {
    companion object {
        /**
         * Moves the cursor forward by one row and reads its columns by index, so the order must
         * match the table's columns because the queries use select *. It returns null once the
         * rows run out.
         */
        private fun getInstance(cursor: Cursor): UserHistoryBodyData? {
            return if (cursor.moveToNext())
                UserHistoryBodyData(
                    cursor.getLong(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getDate(3),
                    cursor.getDate(4),
                    cursor.getDataState(5),
                    cursor.getBoolean(6),
                    cursor.getDate(7),
                    cursor.getDouble(8),
                    cursor.getDouble(9)
                )
            else null
        }

        fun isExist(
            database: SQLiteDatabase? = null,
            represent_date: Date
        ): Boolean {
            // The date is cut to the start of its day so that it matches the normalised value
            // written by allFieldList. The result is true as soon as one row exists.
            return (database ?: sqlController).executeQuery(
                isExistSql2,
                listOf(represent_date.getStartOfDay())
            ).use {
                it.moveToNext()
            }
        }

        /**
         * Calls getInstance over and over until it returns null, so the list holds every remaining
         * row in cursor order.
         */
        private fun getAllInstance(cursor: Cursor): List<UserHistoryBodyData> {
            return buildList {
                while (true) {
                    val instance = getInstance(cursor)
                    if (instance != null) add(instance)
                    else break
                }
            }
        }

        // Falls back to the closest earlier day that has a record
        private fun getInstance(
            dateMap: Map<Long, UserHistoryBodyData>,
            dateTime: Long
        ): UserHistoryBodyData {
            return dateMap[dateTime] ?: getInstance(dateMap, dateTime - 24 * 60 * 60 * 1000)
        }

        fun getAllInstance(database: SQLiteDatabase? = null): List<UserHistoryBodyData> {
            return getAllInstance(database, null)
        }

        /**
         * 该方法有两个作用：
         *
         * 1. 查询用户历史数据。
         * 2. 补充用户历史数据，即从第一条数据的日期起到结束日期每一天都有一条数据。
         */
        fun getAllInstance(
            database: SQLiteDatabase? = null,
            _endTime: Long? = null
        ): List<UserHistoryBodyData> {
            // Rows are sorted by represent_date so that the first and last entries give the start
            // and default end of the series.
            val historyBodyDataAll = mutableListOf<UserHistoryBodyData>()
            (database ?: sqlController).executeQuery(
                getAllInstanceSql
            ).use { cursor ->
                historyBodyDataAll.addAll(
                    getAllInstance(cursor).sortedWith { o1, o2 ->
                        compareValues(
                            o1.represent_date,
                            o2.represent_date
                        )
                    }
                )
            }

            // An empty table returns at once, because first() below would throw on an empty list.
            if (historyBodyDataAll.isEmpty()) {
                return emptyList()
            }

            if (historyBodyDataAll.size > 1)
                historyBodyDataAll.sortBy { historyBodyData -> historyBodyData.represent_date }

            var dateTime = historyBodyDataAll
                .first()
                .represent_date
                .time

            // If _endTime comes before the first record, the loop never runs and an empty list is
            // returned.
            val endTime = _endTime ?: historyBodyDataAll.last().represent_date.time

            val historyBodyDataList = mutableListOf<UserHistoryBodyData>()
            // Example: rows on day 1 (170 cm, 60 kg) and day 3 (171 cm, 61 kg), with the end on
            // day 4. The result is day 1, then day 2 as a copy of day 1, then day 3, then day 4 as
            // a copy of day 3. Copies keep the ids and state of the row they come from and change
            // only represent_date.
            while (dateTime <= endTime) {
                val historyBodyDataAllMap = historyBodyDataAll
                    .map {
                        it.represent_date.time to it
                    }
                    .toMap()
                historyBodyDataList.add(
                    getInstance(
                        historyBodyDataAllMap,
                        dateTime
                    ).copy(
                        represent_date = Date(dateTime)
                    )
                )
                // Steps forward one day in milliseconds. The lookup can walk back safely because
                // dateTime starts at the time of a stored record.
                dateTime += 24 * 60 * 60 * 1000
            }

            return historyBodyDataList
        }

        fun getAllInstanceFromNoSync(database: SQLiteDatabase? = null):
                List<UserHistoryBodyData> {
            // The rows are returned in cursor order, without sorting or filling in gaps.
            return (database ?: sqlController).executeQuery(
                getAllInstanceFromNoSyncSql
            ).use {
                getAllInstance(it)
            }
        }

        /**
         * The new record is for the start of today, with zero height and weight. Its client_id is
         * replaced when insert runs.
         */
        fun createDefaultInstance(userBasisData: UserBasisData): UserHistoryBodyData =
            UserHistoryBodyData(
                -1,
                -1,
                userBasisData.user_id,
                Date(),
                Date(),
                DataState.CREATE_NO_SYNC,
                false,
                Date().getStartOfDay(),
                0.0,
                0.0
            )

        private fun getInstance(
            database: SQLiteDatabase? = null,
            represent_date: Date
        ): UserHistoryBodyData? {
            return (database ?: sqlController).executeQuery(
                isExistSql2, listOf(represent_date.getStartOfDay())
            ).use {
                getInstance(it)
            }
        }

        /**
         * Fills the series up to the start of today and picks the entry for today. The result is
         * null when there are no rows, or when the earliest row is later than today.
         */
        fun getCurrentInstance(database: SQLiteDatabase? = null): UserHistoryBodyData? {
            var currentInstance: UserHistoryBodyData? = null
            val currentDateTime = Date().getStartOfDay().time
            val instanceList = getAllInstance(database, Date().getStartOfDay().time)
            for (instance in instanceList) {
                if (instance.represent_date.time == currentDateTime) {
                    currentInstance = instance
                    break
                }
            }
            return currentInstance
        }

        /**
         * Returns the highest stored client_id, or 0 when the table is empty.
         */
        fun getMaxClientId(database: SQLiteDatabase? = null): Int {
            return (database ?: sqlController).rawQuery(
                getMaxClientIdSql,
                null
            ).use {
                if (it.moveToNext()) it.getInt(0) else 0
            }
        }
    }

    /**
     * represent_date is cut to the start of the day here, which keeps each stored date at one
     * value per day.
     */
    private fun allFieldList(): List<Any> =
        listOf(
            server_id,
            client_id,
            creator_user_id,
            create_date,
            change_date,
            data_state,
            is_delete,
            represent_date.getStartOfDay(),
            user_height,
            user_weight
        )

    /**
     * client_id becomes the stored maximum plus one. For example, a maximum of 7 gives 8, and an
     * empty table gives 1. In the branch where a row for that day already exists, the stored row
     * is copied with only the new height and weight, so its own client_id and data_state are
     * written back instead of the values set here.
     */
    fun insert(database: SQLiteDatabase? = null) {
        client_id = getMaxClientId(database) + 1
        data_state = DataState.CHANGE_NO_SYNC
        if (!isExist(database, represent_date.getStartOfDay())) {
            (database ?: sqlController).executeSQL(
                insertSql, allFieldList()
            )
        } else {
            getInstance(database, represent_date.getStartOfDay())!!.copy(
                user_height = user_height,
                user_weight = user_weight
            )
                .update(database)
        }
    }

    fun update(database: SQLiteDatabase? = null) {
        (database ?: sqlController).executeSQL(
            updateSql,
            allFieldList() + listOf(represent_date)
        )
    }

    /**
     * Height is in centimetres and is turned into metres before squaring. For example, 70 kg at
     * 175 cm gives 70 / 1.75² ≈ 22.86. A zero height, as in createDefaultInstance, gives NaN or
     * infinity rather than an exception.
     */
    val BMI: Double get() {
        return user_weight / (user_height / 100).pow(2)
    }

    /**
     * Looks up the record by client_id rather than by date, unlike the companion's isExist.
     */
    fun isExist(database: SQLiteDatabase? = null): Boolean {
        return (database
            ?: sqlController).executeQuery(
            isExistSql1,
            listOf(client_id)
        ).use {
            it.moveToNext()
        }
    }
}
