/*
 * Maps the cookbook_making table to the CookbookMaking data class and back: each instance inserts,
 * updates or deletes its own row, while companion functions read rows through a Cursor and create
 * new unsaved objects. Every operation uses the given SQLiteDatabase, or sqlController when none
 * is passed. A new object from createDefaultInstance carries -1 as client_id until insert replaces
 * it with the current maximum plus one. Column order in the table must match the constructor
 * order, because rows are written by position and read back by column index.
 */
@file:JvmName("CookbookMakingKt")

package com.lanvilio.app.data.dataClass

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.util.ToJson
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getBoolean
import com.lanvilio.app.util.getDataState
import com.lanvilio.app.util.getDate
import java.util.Date

private const val tableName: String = "cookbook_making"

/**
 * 插入数据
 *
 */
private val insertSql = (CookbookMaking::class.java.declaredFields.size - 1)
    .let {
        // The placeholder count is declaredFields.size - 1. The companion object adds a static
        // field to the ten property fields, so the result is one "?" per property. These are bound
        // in allFieldList order.
        StringBuilder().append("insert into ").append(tableName).append(" values ( ")
            .append(MutableList(it) { "?" }.joinToString(", ")).append(");").toString()
    }

/**
 * 更新本条数据
 *
 */
private const val updateSql =
    "update cookbook_making set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, food_id = ?, food_value = ?, food_unit = ? where client_id = ?;"
/**
 * Rows are identified by client_id, so update and delete act on every row that shares that id.
 */
private const val deleteSql =
    "delete from cookbook_making where client_id = ?;"
/**
 * The row order is whatever the database returns. getInstance reads these columns by index 0 to 9.
 */
private const val getAllInstanceSql =
    "select * from cookbook_making;"
/**
 * Sorting descending and taking only the first row gives the largest client_id.
 */
private const val getMaxClientIdSql =
    "select client_id from cookbook_making order by client_id desc limit 0, 1;"//获得最大客户端id
private const val deleteAllSql = "delete from cookbook_making;"

/**
 * 食谱做法
 *
 * @property server_id Long 服务器id
 * @property client_id Int 本地id
 * @property creator_user_id Int 创建人id
 * @property create_date Date 创建日期
 * @property change_date Date 更改日期
 * @property data_state DataState 数据状态
 * @property is_delete Boolean 是否删除
 * @property food_id Int 食物编号
 * @property food_value Double 食物数量
 * @property food_unit String 食物单位
 */
data class CookbookMaking(
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    var food_id: Int,
    var food_value: Double,
    var food_unit: String
) : ToJson {
    /**
     * 获取全部字段列表
     *
     * @return List<[Any]>
     */
    private fun allFieldList() = listOf(
        server_id,
        client_id,
        creator_user_id,
        create_date,
        change_date,
        data_state,
        is_delete,
        food_id,
        food_value,
        food_unit
    )

    /**
     * 插入一行数据
     *
     */
    fun insert(database: SQLiteDatabase? = null) {
        // -1 is the value createDefaultInstance assigns. If the stored maximum is 7, the new row
        // gets 8. On an empty table it gets 1.
        if (client_id == -1)
            client_id = getMaxClientId(database) + 1
        (database ?: sqlController).executeSQL(insertSql, allFieldList())
    }

    /**
     * 更新本条数据
     *
     */
    fun update(database: SQLiteDatabase? = null) {
        (database ?: sqlController).executeSQL(updateSql, allFieldList() + client_id)
    }

    /**
     * 删除本条数据
     *
     */
    fun delete(database: SQLiteDatabase? = null) {
        (database ?: sqlController).executeSQL(deleteSql, listOf(client_id))
    }

    /**
     * These helpers act on the table as a whole rather than on one instance.
     */
    companion object {
        /**
         * 从cursor中获取一条数据
         *
         * @param cursor Cursor
         * @return CookbookMaking?
         */
        private fun getInstance(cursor: Cursor): CookbookMaking? {
            // Each call moves the cursor forward one row. It returns false once the rows are used
            // up.
            return when (cursor.moveToNext()) {
                // The indices follow the constructor order. This matches both the insert
                // placeholders and the update column list.
                true -> CookbookMaking(
                    cursor.getLong(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getDate(3),
                    cursor.getDate(4),
                    cursor.getDataState(5),
                    cursor.getBoolean(6),
                    cursor.getInt(7),
                    cursor.getDouble(8),
                    cursor.getString(9)
                )
                // null signals the end of the cursor to getAllInstance.
                false -> null
            }
        }

        /**
         * Drains the cursor from its current position. It does not close the cursor, because the
         * caller's use block does that.
         */
        private fun getAllInstance(cursor: Cursor): List<CookbookMaking> {
            val result = mutableListOf<CookbookMaking>()
            while (true) {
                // The elvis break ends the loop on the first null. An empty cursor therefore
                // yields an empty list.
                result.add(getInstance(cursor) ?: break)
            }
            return result
        }

        /**
         * 创建默认的对象（自动补充部分默认值）
         *
         * @param userBasisData UserBasisData 创建人信息
         * @param food_id Int 食物编号
         * @param food_value Double 食物数量
         * @param food_unit String 食物单位
         * @return CookbookMaking
         */
        fun createDefaultInstance(
            userBasisData: UserBasisData,
            food_id: Int,
            food_value: Double,
            food_unit: String
        ): CookbookMaking {
            // Both ids start at -1 to mark the object as not yet stored. Creation and change dates
            // are set to the same current time.
            return CookbookMaking(
                -1,
                -1,
                userBasisData.user_id,
                Date(),
                Date(),
                DataState.CREATE_NO_SYNC,
                false,
                food_id,
                food_value,
                food_unit
            )
        }

        /**
         * 获取最大的客户端id
         *
         * @return Int
         */
        fun getMaxClientId(database: SQLiteDatabase? = null): Int {
            // use closes the cursor even if reading it throws.
            return (database ?: sqlController).rawQuery(getMaxClientIdSql, null).use { cursor ->
                if (cursor.moveToNext())
                    // The table is empty when there is no row, and 0 is returned. The next
                    // client_id then becomes 1.
                    cursor.getInt(0)
                else
                    0
            }
        }

        /**
         * 获取所有数据
         *
         * @return List<CookbookMaking>
         */
        fun getAllInstance(database: SQLiteDatabase? = null): List<CookbookMaking> {
            // The list is fully built before use closes the cursor.
            return (database ?: sqlController).rawQuery(getAllInstanceSql, null).use {
                getAllInstance(it)
            }
        }

        /**
         * 删除所有数据
         *
         */
        fun deleteAll(database: SQLiteDatabase? = null) {
            (database ?: sqlController).execSQL(deleteAllSql)
        }
    }
}
