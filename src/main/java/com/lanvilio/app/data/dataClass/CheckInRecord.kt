/*
 * Keeps daily check-ins, one kind per CheckClass, in a local SQLite table and answers questions
 * about them. initTable must run before any query. Every reader goes through getAllInstance(db),
 * which loads all rows and returns an empty list when UserBasisData.getInstance() returns null, so
 * every count is then zero. addTodayLocalSignInData writes at most one row per class per day and
 * stamps create_date with getStartOfDay of the current time. The day checks compare create_date
 * against that same value exactly, and signIn only hands the work to RequestsUtil.
 */
package com.lanvilio.app.data.dataClass

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.data.enumClass.CheckClass
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.net.RequestsUtil
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getBoolean
import com.lanvilio.app.util.getCheckClass
import com.lanvilio.app.util.getDataState
import com.lanvilio.app.util.getDate
import com.lanvilio.app.util.getStartOfDay
import java.util.Date

// 签到记录
data class CheckInRecord(

    var server_id: Long, // 服务器上该行的id
    var client_id: Int, // 客户端上该行的id
    var creator_user_id: Int, // 创建该行的用户
    var create_date: Date, // 该行创建的日期
    var change_date: Date, // 该行更改的日期
    var data_state: DataState, // 数据的状态
    var is_delete: Boolean,

    var checkClass: CheckClass, // 签到类型,
) {

    companion object {

        /**
         * 初始化表
         */
        fun initTable(db: SQLiteDatabase? = null) {
            // The column order here fixes the positional indexes 0 to 7 that getInstance reads and
            // the eight placeholders in addTodayLocalSignInData, so adding or moving a column
            // means changing both. server_id autoincrements when null is bound.
            val sql = "create table if not exists CheckInRecord -- 签到记录\n" +
                    "    (\n" +
                    "        server_id       integer primary key autoincrement,-- 同步字段\n" +
                    "        client_id       int,                          -- 服务器上该行的id,\n" +
                    "        creator_user_id int,                          -- 客户端上该行的id\n" +
                    "        create_date     datetime,                     -- 创建该行的用户的用户\n" +
                    "        change_date     datetime,                     -- 该行创建的日期 3\n" +
                    "        data_state      varchar(32),                  -- 该行更改的日期 4\n" +
                    "        is_delete       boolean,                      -- 数据的状态 5\n" +
                    "    \n" +
                    "        -- 签到类型\n" +
                    "        checkClass      varchar(32)\n" +
                    "    );"
            (db ?: sqlController).execSQL(sql)
        }

        /**
         * Advances the cursor by one row and maps it by column index. It returns null once no row
         * is left, which is the stop signal for the loop in getAllInstance(cursor).
         */
        private fun getInstance(cursor: Cursor): CheckInRecord? {
            return when {
                cursor.moveToNext() -> {
                    CheckInRecord(
                        server_id = cursor.getLong(0),
                        client_id = cursor.getInt(1),
                        creator_user_id = cursor.getInt(2),
                        create_date = cursor.getDate(3),
                        change_date = cursor.getDate(4),
                        data_state = cursor.getDataState(5),
                        is_delete = cursor.getBoolean(6),
                        checkClass = cursor.getCheckClass(7),
                    )
                }
                else -> null
            }
        }

        /**
         * Drains the cursor from its current position, so an empty result gives an empty list.
         */
        private fun getAllInstance(cursor: Cursor): MutableList<CheckInRecord> {
            val list = mutableListOf<CheckInRecord>()
            var record = CheckInRecord.getInstance(cursor)
            while (record != null) {
                list.add(record)
                record = CheckInRecord.getInstance(cursor)
            }
            return list
        }

        private const val getAllInstanceSql = "select * from CheckInRecord;"

        /**
         * 获取所有的数据
         */
        fun getAllInstance(db: SQLiteDatabase? = null): List<CheckInRecord> {
            // The user check passes no db, so it uses UserBasisData's own default. With no user
            // the query is skipped, and every caller sees no records.
            return if (UserBasisData.getInstance() == null) {
                listOf()
            } else {
                (db ?: sqlController).rawQuery(getAllInstanceSql, null).use {
                    CheckInRecord.getAllInstance(it)
                }
            }
        }


        /**
         * 今天是否已经签到
         */
        fun isTodaySignIn(db: SQLiteDatabase?, checkClass: CheckClass) : Boolean {
            val allInstance = CheckInRecord.getAllInstance(db)
            val todayStart = getStartOfDay(Date())
            for (element in allInstance) {
                // This is exact millisecond equality. Only rows whose create_date equals the
                // current start-of-day value match, which is the value addTodayLocalSignInData
                // stores; a row stamped with any other time of today is not matched.
                if (element.create_date.time == todayStart.time
                    && element.checkClass == checkClass
                ) {
                    return true
                }
            }
            return false
        }

        /**
         * 获取今天签到的次数
         */
        fun getTodaySignInNumber(db: SQLiteDatabase? = null): Int {
            val allInstance = CheckInRecord.getAllInstance(db)
            val todayStart = getStartOfDay(Date())
            var count = 0
            for (element in allInstance) {
                // Counts today's rows across every CheckClass, so two classes checked in today
                // give 2.
                if (element.create_date.time == todayStart.time) {
                    count++
                }
            }
            return count
        }


        /**
         * 获取签到的次数
         */
        fun getSignInNumber(db: SQLiteDatabase?, checkClass: CheckClass): Int {
            val allInstance = CheckInRecord.getAllInstance(db)
            var count = 0
            for (element in allInstance) {
                // Counts rows from all days, not only today.
                if (element.checkClass == checkClass) {
                    count++
                }
            }
            return count
        }

        /**
         * 连续签到
         */
        fun continuitySignInNumber(db: SQLiteDatabase?, checkClass: CheckClass): Int {
            val allInstance = CheckInRecord.getAllInstance(db)
            if (allInstance.isEmpty()) {
                return 0
            }
            var todayStart = getStartOfDay(Date()).time
            var count = 0
            // 每一轮查找当前日期的数据，没有即返回
            while (true) {
                // Walks back one day per round while a matching row exists, stepping back a fixed
                // 86,400,000 ms each time. Example: rows for today and yesterday but not the day
                // before give 2. If today has no row, the result is 0 even when yesterday has one.
                if (allInstance.none { it.create_date.time == todayStart && it.checkClass == checkClass }) return count
                count++
                todayStart -= 24 * 3600 * 1000
            }
        }

        /**
         * 添加今天的本地签到数据
         */
        fun addTodayLocalSignInData(db: SQLiteDatabase?, checkClass: CheckClass) {
            // Returns early, so a second call on the same day adds no second row for that class.
            // Otherwise the row gets a null server_id, so the table assigns one, -1 for both ids,
            // and data_state ALREADY_SYNC.
            if (isTodaySignIn(db, checkClass)) return
            // insert into CheckInRecord values (?,...) 的SQL语句
            val sql = "insert into CheckInRecord values (?, ?, ?, ?, ?, ?, ?, ?);"
            // 需要添加的数据信息
            val args = listOf(
                null, // server_id
                -1, // client_id
                -1, // creator_user_id
                getStartOfDay(Date()), // create_date
                Date(), // change_date
                DataState.ALREADY_SYNC, // data_state
                false, // is_delete
                checkClass // checkClass
            )
            // 执行sql语句
            (db ?: sqlController).executeSQL(sql, args)
        }

        /**
         * 签到
         */
        fun signIn(db: SQLiteDatabase?, checkClass: CheckClass, signedIn: () -> Unit = {}) {
            // Nothing is sent when no user basis data is stored. signedIn runs once the server has
            // accepted the check-in and it is stored here.
            UserBasisData.getInstance(db)?.let { RequestsUtil.signIn(it, checkClass, signedIn) }
        }
    }
}
