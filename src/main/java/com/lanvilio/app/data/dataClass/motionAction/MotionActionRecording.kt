/*
 * Saves motion records to the SQLite table MotionActionRecording, reads them back as objects, and
 * ranks the motions or motion collections they point to by how often they were recorded. Queries
 * use sqlController unless a database is passed in, and reading returns nothing when
 * UserBasisData.getInstance() is null. Cursor columns are read by position, so the column order in
 * initTable must match the constructor order. The ranking and filtering helpers join records to
 * MotionAction and MotionActionCollection lists by serverId.
 */
package com.lanvilio.app.data.dataClass.motionAction

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getBoolean
import com.lanvilio.app.util.getDate
import java.util.Date

/**
 * 一次运动记录
 */
data class MotionActionRecording(
    var serverId: Int, // 唯一标记
    var userId: Int, // 该运动记录的所有者
    var createDate: Date, // 运动的时间
    var isDelete: Boolean, // 是否删除

    var motionType: String, // "运动" or "运动合集"
    var motionId: Int // 运动或运动合集的id
) {
    fun save() {
        // The new id is the largest stored serverId plus one: stored ids 3 and 7 give 8, and an
        // empty table gives 1. With no current user, the read comes back empty, so the id is also
        // 1.
        serverId = (getAllInstance().map { it.serverId }.maxOrNull() ?: 0) + 1
        executeSQL(sqlController, "insert into MotionActionRecording values (?, ?, ?, ?, ?, ?);", listOf(
            serverId, userId, createDate, isDelete, motionType, motionId
        ))
    }

    companion object {
        fun initTable(db: SQLiteDatabase? = null){
            (db ?: sqlController).execSQL(
                """create table if not exists MotionActionRecording -- 一份运动记录
                    |    (
                    |        ServerId   integer primary key autoincrement, -- 唯一标记
                    |        UserId     int,                           -- 该运动记录的所有者
                    |        CreateDate datetime,                      -- 运动的时间
                    |        IsDelete   boolean,                       -- 是否删除
                    |    
                    |        MotionType varchar(32),                   -- 运动类型, 必为 运动, 运动合集 之一
                    |        MotionId   int                            -- 运动或运动合集的id
                    |    );""".trimMargin()
            )
        }
        private fun getInstance(cursor: Cursor): MotionActionRecording? {
            // Each call moves the cursor forward one row and returns null once rows run out; that
            // null ends the loop in the list overload below.
            return if (cursor.moveToNext()) MotionActionRecording(
                cursor.getInt(0),
                cursor.getInt(1),
                cursor.getDate(2),
                cursor.getBoolean(3),

                cursor.getString(4),
                cursor.getInt(5)
            ) else null
        }

        private fun getAllInstance(cursor: Cursor): List<MotionActionRecording> {
            val result = ArrayList<MotionActionRecording>()
            var item = getInstance(cursor)
            while (item != null) {
                result.add(item)
                item = getInstance(cursor)
            }
            return result
        }

        fun getAllInstance(db: SQLiteDatabase? = null): List<MotionActionRecording> {
            // With no current user, this returns an empty list without querying.
            if (UserBasisData.getInstance() == null) return emptyList()
            (db ?: sqlController).rawQuery("select * from MotionActionRecording;", null).use {
                return getAllInstance(it)
            }
        }

        fun getFrequencySort(): List<Any>{
            val frequencySort = LinkedHashMap<Pair<String, Int>, Int>()
            val tempMotionActionList = MotionAction.getAllInstance()
            val tempMotionActionCollectionList = MotionActionCollection.getAllInstance()
            val recordInstance = getAllInstance()
            for(item in recordInstance) {
                val key = Pair(
                    item.motionType,
                    item.motionId
                )
                // Counts records per (motionType, motionId) pair, so repeated recordings of the
                // same motion add up.
                frequencySort[key] = (frequencySort[key] ?: 0) + 1
            }

            val result = ArrayList<Any>()
            // Highest count comes first, and because the sort is stable, ties keep first-recorded
            // order from the LinkedHashMap. For example, records A, B, A give A (2) and then B
            // (1).
            for (item in frequencySort.toList().sortedByDescending{ (_, value) -> value}){
                var tempResult: Any? = null
                // Records with any other motionType, or whose id matches no loaded object, are
                // dropped from the result.
                when(item.first.first) {
                    "运动" -> tempResult = tempMotionActionList.find { it.serverId == item.first.second }
                    "运动合集" -> tempResult = tempMotionActionCollectionList.find { it.serverId == item.first.second }
                }
                tempResult?.let { result.add(it) }
            }

            return result
        }

        val head3: List<Any> get() {
            val result = getFrequencySort()
            // Gives at most the first three ranked entries, as a subList view of the ranking.
            if(result.count() >= 3) return result.subList(0, 3)
            return result
        }

        fun getAllMotionAction(): List<MotionAction>{
            val result = ArrayList<MotionAction?>()
            val motionInstances = HashMap<Int, MotionAction>()
            for(item in MotionAction.getAllInstance()) motionInstances[item.serverId] = item

            for(item in getAllInstance()){
                // Keeps only "运动" records whose id exists, once per record and in record order, so
                // a motion recorded twice appears twice.
                if(item.motionType == "运动" && motionInstances.containsKey(item.motionId))
                    result.add(motionInstances[item.motionId])
            }

            return result.filterNotNull()
        }
    }
}
