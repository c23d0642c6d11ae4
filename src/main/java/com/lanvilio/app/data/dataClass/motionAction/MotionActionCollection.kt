/*
 * Stores workout collections in a SQLite table and keeps a separate display order for them in
 * shared preferences. Rows are read through a cursor into objects that are built one per row.
 * getOrder and setOrder apply and save the order, and head3 combines loading with ordering. The
 * instance methods write changes straight to the database through executeSQL. The MotionAction
 * rows that belong to a collection are found by their CollectionId matching its serverId.
 */
package com.lanvilio.app.data.dataClass.motionAction

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.core.content.edit
import androidx.core.database.sqlite.transaction
import com.lanvilio.app.base.ApplicationController
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getBoolean
import com.lanvilio.app.util.getDate
import java.util.Date

data class MotionActionCollection( // 一份运动合集
    var serverId: Int, //唯一标记
    var userId: Int, // 该运动的所有者, 默认为0, 表示不属于人
    var createDate: Date, // 创建时间
    var changeDate: Date, // 最后一次的修改时间
    var isDelete: Boolean, // 是否删除

    var collectionName: String, //运动合集名
    var collectionSort: String, // 合集的排序, 按顺序排列的MotionAction_ServerId, 由空格分隔
    var numberOfGroups: String, //合集内部每个运动动作对应的组数, 和CollectionSort同序, 是由空格分隔的int
) {
    companion object {
        /**
         * Uses the given database during setup, otherwise the shared controller; the column order
         * here must match the index reads in getInstance and the insert binding order.
         */
        fun initTable(db: SQLiteDatabase? = null) {
            (db ?: sqlController).execSQL(
                """create table if not exists MotionActionCollection -- 一份运动合集
                    |    (
                    |        ServerId       integer primary key autoincrement, -- 唯一标记
                    |        UserId         int,                           -- 该运动的所有者, 默认为0, 表示不属于人
                    |        CreateDate     datetime,                      -- 创建时间
                    |        ChangeDate     datetime,                      -- 最后一次的修改时间
                    |        IsDelete       boolean,                       -- 是否删除
                    |    
                    |        CollectionName varchar(32),                   -- 运动合集名
                    |        CollectionSort text,                          -- 合集的排序, 按顺序排列的MotionAction_ServerId, 由空格分隔
                    |        NumberOfGroups text                           -- 合集内部每个运动动作对应的组数, 和CollectionSort同序, 是由空格分隔的int
                    |    );""".trimMargin()
            )
        }

        private fun getInstance(cursor: Cursor): MotionActionCollection? {
            // Each call advances the cursor by one row, so repeated calls walk the whole result.
            return if (cursor.moveToNext()) {  // 游标无法移到下一条记录时返回空值
                MotionActionCollection(
                    serverId = cursor.getInt(0),
                    userId = cursor.getInt(1),
                    createDate = cursor.getDate(2),
                    changeDate = cursor.getDate(3),
                    isDelete = cursor.getBoolean(4),
                    collectionName = cursor.getString(5),
                    collectionSort = cursor.getString(6),
                    numberOfGroups = cursor.getString(7),
                )
            } else null
        }

        private fun getAllInstance(cursor: Cursor): List<MotionActionCollection> {
            val result = mutableListOf<MotionActionCollection>()
            // Stops at the first null, so an empty result gives an empty list.
            do {
                val item = getInstance(cursor)
                if (item != null) result.add(item) else break
            } while (true)
            return result
        }


        fun getAllInstance(db: SQLiteDatabase? = null): List<MotionActionCollection> {
            // Returns nothing when there is no user data; otherwise every row is returned,
            // including those with IsDelete set and those of any UserId.
            if (UserBasisData.getInstance() == null) return listOf()

            return (db ?: sqlController).rawQuery("""select * from MotionActionCollection;""", null).use {
                getAllInstance(it)
            }
        }

        fun getOrder(list: List<MotionActionCollection>): List<MotionActionCollection> {
            val sp = ApplicationController.context.getSharedPreferences("MotionActionCollectionOrder", Context.MODE_PRIVATE)
            val so = sp.getString("order", "")?.split(" ") ?: listOf()

            // Collections missing from the saved order sort last with Int.MAX_VALUE, and
            // sortedWith is stable, so they keep their input order; e.g. saved "5 2" with ids [2,
            // 7, 5] gives [5, 2, 7].
            return list.sortedWith(Comparator { a, b ->
                val aI = so.indexOf(a.serverId.toString()).takeIf { it != -1 } ?: Int.MAX_VALUE
                val bI = so.indexOf(b.serverId.toString()).takeIf { it != -1 } ?: Int.MAX_VALUE

                aI.compareTo(bI)
            })
        }

        fun setOrder(list: List<MotionActionCollection>) {
            val sp = ApplicationController.context.getSharedPreferences("MotionActionCollectionOrder", Context.MODE_PRIVATE)
            // Replaces the whole saved order with the ids of the given list, so collections left
            // out fall to the end on the next getOrder.
            sp.edit {
                putString("order", list.joinToString(" ") { it.serverId.toString() })
            }
        }

        val head3: List<MotionActionCollection> get() {
            val ordered = getOrder(getAllInstance())
            // Returns at most the first three collections after ordering.
            return if (ordered.size > 3) ordered.subList(0, 3)
            else ordered
        }
    }


    fun insert() {
        // ServerId 自增, 在这里手动赋值一下
        val maxId = getAllInstance().maxOfOrNull { it.serverId } ?: 0
        serverId = maxId + 1


        // Values are bound by position in table column order, so serverId is written explicitly.
        executeSQL(
            sqlController,
            """insert into MotionActionCollection values (?, ?, ?, ?, ?, ?, ?, ?);""",
            listOf(
                serverId, userId, createDate, changeDate, isDelete,
                collectionName, collectionSort, numberOfGroups
            )
        )
    }

    fun delete() {
        // Child MotionAction rows are removed before the collection row; the two deletes are
        // separate statements.
        executeSQL(sqlController, """delete from MotionAction where CollectionId = ?;""", listOf(serverId))
        executeSQL(sqlController, """delete from MotionActionCollection where ServerId = ?;""", listOf(serverId))
    }

    fun changeName(name: String) {
        collectionName = name
        executeSQL(
            sqlController,
            """update MotionActionCollection set CollectionName = ? where ServerId = ?;""",
            listOf(collectionName, serverId)
        )
    }

    fun change(maList : List<MotionAction>) {
        // The old actions are deleted outside the transaction that follows, so only the inserts
        // are grouped together.
        executeSQL(sqlController, """delete from MotionAction where CollectionId = ?;""", listOf(serverId))
        sqlController.transaction {
            maList.forEach {
                // Changes the passed objects as well, giving each one this collection's serverId
                // before it is inserted.
                it.collectionId = serverId
                it.insert()
            }
        }
    }

    val motionAction: List<MotionAction> get() {
        // Loads every MotionAction and filters in memory on each access.
        return MotionAction.getAllInstance().filter { it.collectionId == serverId }
    }

    fun addMotionAction(motionAction: MotionAction) {
        val userData = UserBasisData.getInstance()
        if (userData != null) {
            // Inserts a copy, not the argument itself, with its first six values replaced by 0,
            // the current user's id, this serverId, two current timestamps and false; nothing is
            // inserted when there is no user data.
            motionAction.copy(0, userData.user_id, serverId, Date(), Date(), false).insert()
        }
    }
}
