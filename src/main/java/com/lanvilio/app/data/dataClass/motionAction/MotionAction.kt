/*
 * Stores motion actions in the MotionAction table and turns its rows back into objects. initTable
 * creates the table and, when it has no rows, fills it by running the statements in a bundled
 * asset script. insert gives the object a new ServerId and writes all twenty fields as one row.
 * The read paths turn cursor rows into objects by column position, so the constructor arguments,
 * the insert values and the table's column order must stay in step. Every method uses either the
 * database it is given or the shared sqlController.
 */
package com.lanvilio.app.data.dataClass.motionAction

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.base.ApplicationController
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getBoolean
import com.lanvilio.app.util.getDate
import java.util.Date

/**
 * Each property maps to the table column of the same name, in the same order, and the companion
 * object reads them back by that position.
 */
data class MotionAction(
    var serverId: Int,                                  // 唯一标记
    var userId: Int,                                    // 该运动的所有者, 默认为0, 表示不属于人
    var collectionId: Int,                              // 该运动所属的合集的ServerId, 默认为0, 表示不属于任何合集
    var createDate: Date,                               // 创建时间
    var changeDate: Date,                               // 最后一次的修改时间
    var isDelete: Boolean,                              // 是否删除

    var actionName: String,                             // 运动名
    var showImage: String,                              // 运动对应的缩略图的文件名
    var showVideo: String,                              // 运动对应的视频的文件名
    var guide: String,                                  // 动作指导
    var note: String,                                   // 注意事项
    var aims: String,                                   // 运动目标, 存在多项时用空格分隔
    var exercisePart: String,                           // 锻炼部位, 存在多项时用空格分隔
    var exerciseMuscleGroup: String,                    // 锻炼肌群, 存在多项时用空格分隔

    var actionType: String,                             // 一组锻炼的锻炼类型, 必为 时间, 次数 之一
    var typeTime: Int,                                  // 锻炼类型为时间时的锻炼秒数
    var typeNumber: Int,                                // 锻炼类型为次数时1组的次数
    var endRest: Int,                                   // 一组锻炼结束后休息的秒数
    var instrument: String,                             // 该锻炼需要的器械, 没有器械时留空
    var instrumentQuality: Double                       // 器械的质量,  没有器械时为0
){
    fun insert() {
        // ServerId is one more than the largest stored ServerId of any user: ids 3 and 7 give 8,
        // and an empty table gives 1.
        this.serverId = sqlController.rawQuery("select ServerId from MotionAction order by ServerId desc limit 0, 1;", null).use { if (it.moveToNext()) it.getInt(0) else 0 } + 1
        // The statement names no columns, so the twenty values must follow the table's column
        // order exactly. Adding a field means changing the placeholder count, this list, the table
        // definition and the indexes read in getInstance together.
        sqlController.executeSQL(
            "insert into MotionAction values " +
                    "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
            listOf(
                serverId, userId, collectionId,
                this.createDate, this.changeDate, this.isDelete,
                this.actionName, this.showImage, this.showVideo,               // 3
                this.guide, this.note, this.aims,                       // 3
                this.exercisePart, this.exerciseMuscleGroup, this.actionType,  // 3
                this.typeTime, this.typeNumber, this.endRest,                  // 3
                this.instrument, this.instrumentQuality                        // 2
            )
        )
    }
    /**
     * Reading helpers and table setup that work on a Cursor or SQLiteDatabase rather than on one
     * instance.
     */
    companion object {
        /**
         * Collects every row from the cursor's current position to its end. An empty cursor gives
         * an empty list.
         */
        private fun getInstanceList(cursor: Cursor) : List<MotionAction>{
            val list = mutableListOf<MotionAction>()
            // Each getInstance call moves the cursor forward one row, so the loop ends on the
            // first call that finds no more rows.
            while (true){
                val instance = getInstance(cursor)
                if (instance == null)
                    return list
                list.add(instance)
            }
        }
        /**
         * Moves to the next row and builds an object from it, or returns null when no row is left.
         * This null is how getInstanceList knows to stop.
         */
        private fun getInstance(cursor: Cursor) : MotionAction?{
            return if (cursor.moveToNext()){
                // Indexes 0 to 19 rely on select * returning columns in the order set by the
                // create table statement.
                MotionAction(
                    cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                    cursor.getDate(3), cursor.getDate(4), cursor.getBoolean(5),
                    cursor.getString(6), cursor.getString(7), cursor.getString(8),
                    cursor.getString(9), cursor.getString(10), cursor.getString(11),
                    cursor.getString(12), cursor.getString(13), cursor.getString(14),
                    cursor.getInt(15), cursor.getInt(16), cursor.getInt(17),
                    cursor.getString(18), cursor.getDouble(19)
                )
            }else
                null
        }
        /**
         * Reads every row, including rows whose IsDelete is true. A passed database takes the
         * place of sqlController.
         */
        fun getAllInstance(database: SQLiteDatabase?=null): List<MotionAction>{
            // With no UserBasisData instance the result is an empty list, and the table is not
            // queried.
            if (UserBasisData.getInstance() == null)
                return listOf()
            // use closes the cursor after the list is built, even if building it throws.
            return (database?:sqlController).rawQuery("select * from MotionAction;", null).use {
                getInstanceList(it)
            }
        }
        /**
         * Safe to call more than once: the table is created only if it is missing, and the seed
         * script runs only while the table has no rows.
         */
        fun initTable(database: SQLiteDatabase?=null){
            val _database = database?:sqlController

            // 创建表
            _database.execSQL("create table if not exists MotionAction\n" +
                    "    (\n" +
                    "    ServerId            integer primary key autoincrement, -- 唯一标记\n" +
                    "    UserId              int,                               -- 该运动的所有者, 默认为0, 表示不属于人\n" +
                    "    CollectionId        int,                               -- 该运动所属的合集的ServerId, 默认为0, 表示不属于任何合集\n" +
                    "    CreateDate          datetime,                          -- 创建时间\n" +
                    "    ChangeDate          datetime,                          -- 最后一次的修改时间\n" +
                    "    IsDelete            boolean,                           -- 是否删除\n" +
                    "    \n" +
                    "    ActionName          varchar(32),                       -- 运动名\n" +
                    "    ShowImage           varchar(32),                       -- 运动对应的缩略图的文件名\n" +
                    "    ShowVideo           varchar(32),                       -- 运动对应的视频的文件名\n" +
                    "    Guide               text,                              -- 动作指导\n" +
                    "    Note                text,                              -- 注意事项\n" +
                    "    Aims                varchar(32),                       -- 运动目标, 存在多项时用空格分隔\n" +
                    "    ExercisePart        varchar(128),                      -- 锻炼部位, 存在多项时用空格分隔\n" +
                    "    ExerciseMuscleGroup varchar(128),                      -- 锻炼肌群, 存在多项时用空格分隔\n" +
                    "    \n" +
                    "    ActionType          varchar(32),                       -- 一组锻炼的锻炼类型, 必为 时间, 次数 之一\n" +
                    "    TypeTime            int,                               -- 锻炼类型为时间时的锻炼秒数\n" +
                    "    TypeNumber          int,                               -- 锻炼类型为次数时1组的次数\n" +
                    "    EndRest             int,                               -- 一组锻炼结束后休息的秒数\n" +
                    "    Instrument          varchar(32),                       -- 该锻炼需要的器械, 没有器械时留空\n" +
                    "    InstrumentQuality   double                             -- 器械的质量,  没有器械时为0\n" +
                    "    \n" +
                    "    );")

            // Every row is loaded here only to check whether the table is empty.
            val list = mutableListOf<MotionAction>()
            _database.rawQuery("select * from MotionAction;", null).use {
                list.addAll(getInstanceList(it))
            }

            // 如果是空表,则立刻通过基础数据录入
            if (list.isEmpty()) {
                // Reads the whole seed script into memory as UTF-8 text.
                val dataString = String(
                    ApplicationController.context.assets.open("motionAction/MotionAction.sql").readBytes()
                    , Charsets.UTF_8)
                // All seed statements run in one transaction, so a failure partway leaves the
                // table empty and lets the next call seed again.
                _database.beginTransaction()
                try {
                    // Splitting on semicolons and dropping blank pieces turns "A; B;\n" into "A"
                    // and "B". The trailing whitespace after the last semicolon is dropped, and
                    // the semicolon is added back to each statement before it runs.
                    dataString.split(";").map { it.trim() }.filter{it != ""}.apply {
                        for (i in this)
                            _database.execSQL("$i;")
                    }
                    // Only reached if every statement ran without throwing, so the commit depends
                    // on this line coming after the loop.
                    _database.setTransactionSuccessful()
                } finally {
                    // Ends the transaction, which commits if setTransactionSuccessful was called
                    // and rolls back otherwise.
                    _database.endTransaction()
                }
            }
        }
    }
}
