/*
 * Stores a user's favourite foods in the user_food_collect SQLite table and turns rows back into
 * objects. Each record points at a food by its class plus that food's client id, and update and
 * delete find rows by this pair rather than by client_id. collect creates or rewrites a record for
 * a Food, and cancelCollect flags it deleted and unsynced. Queries go through getInstance, which
 * reads one cursor row per call. Each method uses the database passed to it, or the shared
 * sqlController when none is given.
 */
package com.lanvilio.app.data.dataClass

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.enumClass.FoodClazzState
import com.lanvilio.app.data.interface_.Food
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.util.ToJson
import com.lanvilio.app.util.executeQuery
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getBoolean
import com.lanvilio.app.util.getDataState
import com.lanvilio.app.util.getDate
import com.lanvilio.app.util.getFoodClazzState
import java.util.Date

// 用户收藏食物
data class UserFoodCollect (
    var server_id: Long, var client_id: Int, // ID
    var creator_user_id: Int,
    var create_date: Date, var change_date: Date,
    var data_state: DataState, var is_delete: Boolean, // 同步策略

    var collect_clazz: FoodClazzState, var collect_id: Int // 收藏ID
) : ToJson {
    /**
     * The order must match the table's column order, because the insert statement lists no column
     * names.
     */
    private fun allFieldList(): List<Any> { return listOf(server_id, client_id, creator_user_id, create_date, change_date, data_state, is_delete, collect_clazz, collect_id) }

    fun insert(database: SQLiteDatabase? = null) {
        // A row with this client_id already exists, so it is overwritten. That update still finds
        // its row by collect_clazz and collect_id, not by client_id.
        if (isExist(database)) { update(database) }
        else {
            if (isExist(
                    database,
                    this.collect_clazz, this.collect_id
                )
            ) {
                // The stored row for the same food is overwritten with this object's values,
                // including its server_id and client_id.
                getInstanceFromId(database, this.collect_clazz, this.collect_id)?.let {
                    this.copy(collect_clazz = it.collect_clazz, collect_id = it.collect_id).update(database)
                }
            } else {
                // -1 marks an id that has not been assigned. With an empty table getMaxClientId
                // returns 0, so the first record gets client_id 1.
                if (this.client_id == -1) { this.client_id = getMaxClientId(database) + 1 }
                executeSQL(database ?: sqlController, insertSql, allFieldList())
            }
        }
    }

    fun update(database: SQLiteDatabase? = null) {
        // The pair is appended a second time to fill the two where placeholders, giving 11
        // parameters for 11 question marks.
        allFieldList().toMutableList().also {
            it.add(this.collect_clazz)
            it.add(this.collect_id)
        }.let { executeSQL(database ?: sqlController, updateSql, it) }
    }

    /**
     * Matches on client_id only, unlike the companion isExist, which matches on the food pair.
     */
    fun isExist(database: SQLiteDatabase? = null): Boolean = executeQuery(database ?: sqlController, isExistSql1, listOf(this.client_id)).use { it.moveToNext() }

    /**
     * A hard delete of every row for this food. It always runs on sqlController.
     */
    fun delete() {
        executeSQL(sqlController, deleteSql, listOf(this.collect_clazz, this.collect_id))
    }

    /**
     * collect_id holds the food's client_id, so the matching food table is looked up by that id.
     */
    fun toFood(): Food? {
        return when (this.collect_clazz) {
            FoodClazzState.INGREDIENTS -> FoodIngredientsData.getInstanceFromId(null, this.collect_id)
            FoodClazzState.COOKBOOK -> CookbookData.getInstanceFromId(null, this.collect_id)
        }
    }

    // 静态方法
    companion object {
        /**
         * Reads only the next row. It returns null once the cursor is exhausted, so a single-row
         * lookup returns the first match. Column indexes 0 to 8 follow allFieldList.
         */
        private fun getInstance(cursor: Cursor): UserFoodCollect? {
            with (cursor) {
                while (moveToNext()) {
                    return UserFoodCollect(
                        getLong(0), getInt(1), getInt(2),
                        getDate(cursor, 3), getDate(cursor, 4),
                        getDataState(cursor, 5), getBoolean(cursor, 6),
                        getFoodClazzState(cursor, 7), getInt(8)
                    )
                }
                return null
            }
        }

        private fun getAllInstance(cursor: Cursor): List<UserFoodCollect> {
            val instances = mutableListOf<UserFoodCollect>()
            // Each call to getInstance advances the cursor by one row, and the first null ends the
            // loop.
            while (true) { instances.add(getInstance(cursor) ?: break) }
            return instances
        }

        // 通过收藏ID查找
        fun isExist(database: SQLiteDatabase? = null, collect_clazz: FoodClazzState, collect_id: Int): Boolean {
            executeQuery(database ?: sqlController, isExistSql2, listOf(collect_clazz, collect_id)).use {
                return it.moveToNext()
            }
        }

        fun getAllInstanceFromNoSync(database: SQLiteDatabase? = null): List<UserFoodCollect> {
            executeQuery(database ?: sqlController, getAllInstanceFromNoSyncSql).use {
                return getAllInstance(it)
            }
        }

        fun getMyFoodCollect(database: SQLiteDatabase? = null): List<UserFoodCollect> {
            // With no current user the result is an empty list. Otherwise rows are filtered only
            // by is_delete.
            if (UserBasisData.getInstance() == null) { return listOf() }
            (database ?: sqlController).rawQuery(getMyFoodCollectSql, null).use { return getAllInstance(it) }
        }

        // 通过收藏ID获取
        fun getInstanceFromId(database: SQLiteDatabase? = null, collect_clazz: FoodClazzState, collect_id: Int): UserFoodCollect? {
            executeQuery(database ?: sqlController, fromIdGetInstanceSql, listOf(collect_clazz, collect_id)).use {
                return getInstance(it)
            }
        }

        /**
         * New records start unsynced and not deleted, with both ids at -1 until insert assigns
         * client_id.
         */
        private fun createDefaultInstance(user: UserBasisData, clazz: FoodClazzState, collect_id: Int): UserFoodCollect {
            return UserFoodCollect(
                -1, -1, user.user_id, Date(), Date(),
                DataState.CREATE_NO_SYNC, false, clazz, collect_id
            )
        }
        @Throws(Exception::class)
        private fun getInstanceFromFood(user: UserBasisData, food: Food): UserFoodCollect {
            return when (food) {
                is FoodIngredientsData -> { createDefaultInstance(user, FoodClazzState.INGREDIENTS, food.client_id) }
                is CookbookData -> { createDefaultInstance(user, FoodClazzState.COOKBOOK, food.client_id) }
                else -> throw Exception("错误的类别")
            }
        }

        @Throws(Exception::class)
        fun collect(userBasisData: UserBasisData, food: Food) {
            val collection = getInstanceFromFood(userBasisData, food)
            // Collecting again rewrites the row with fresh values under its stored ids, which clears
            // is_delete.
            if (!isExist(sqlController, collection.collect_clazz, collection.collect_id))
            { collection.insert() }
            else { getInstanceFromId(sqlController, collection.collect_clazz, collection.collect_id)?.let { collection.copy(server_id = it.server_id, client_id = it.client_id).update(sqlController) } }
        }

        /**
         * Soft delete: the row stays and is set back to an unsynced state so the flag can sync.
         * Unknown food types and uncollected foods do nothing.
         */
        fun cancelCollect(food: Food) {
            // Other Food types match no branch and are ignored.
            when (food) {
                is FoodIngredientsData -> { getInstanceFromId(null, FoodClazzState.INGREDIENTS, food.client_id)?.let { it.data_state = DataState.CREATE_NO_SYNC; it.is_delete = true; it.update() } }
                is CookbookData -> { getInstanceFromId(null, FoodClazzState.COOKBOOK, food.client_id)?.let { it.data_state = DataState.CREATE_NO_SYNC; it.is_delete = true; it.update() } }
            }
        }

        /**
         * Returns 0 when the table has no rows.
         */
        fun getMaxClientId(database: SQLiteDatabase? = null): Int {
            (database ?: sqlController).rawQuery(getMaxClientIdSql, null).use { if (it.moveToNext()) { return it.getInt(0) } }
            return 0
        }
    }
}

private const val tableName = "user_food_collect"

// 字段数减去 Companion 字段，每列一个占位符
private val insertSql = "insert into $tableName values ( ${List(UserFoodCollect::class.java.declaredFields.size - 1) { "?" }.joinToString(", ")});"
/**
 * Removes the row physically. cancelCollect instead keeps the row so the deletion can sync.
 */
private const val deleteSql = "delete from $tableName where collect_clazz = ? and collect_id = ?;"
private const val updateSql = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, collect_clazz = ?, collect_id = ? where collect_clazz = ? and collect_id = ?;"

/**
 * getInstance returns only the first row matched here.
 */
private const val fromIdGetInstanceSql = "select * from $tableName where collect_clazz = ? and collect_id = ?;"
/**
 * Used by insert to decide whether this object's client_id is already stored.
 */
private const val isExistSql1 = "select * from $tableName where client_id = ?;"
private const val isExistSql2 = "select * from $tableName where collect_clazz = ? and collect_id = ?;"
/**
 * Soft-deleted rows are excluded by requiring is_delete to equal '0'.
 */
private const val getMyFoodCollectSql = "select * from $tableName where is_delete = '0';"
/**
 * Selects every row whose data_state differs from the synced label, including soft-deleted ones.
 */
private const val getAllInstanceFromNoSyncSql = "select * from $tableName where data_state != '已同步';"
/**
 * Sorting by client_id descending and taking one row yields the highest client_id.
 */
private const val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"
