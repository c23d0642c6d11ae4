/*
 * Maps rows of the browsing_history table to BrowsingHistory objects and back. Rows are read by
 * cursor index 0 to 8 in constructor order, and allFieldList feeds insert and update in that same
 * order, so the table's columns, the constructor and the list must stay aligned. A record from
 * createDefaultInstance has client_id -1, which insert replaces with one more than the highest
 * stored client_id. Most methods take an optional database and otherwise use the shared
 * sqlController.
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

private const val tableName = "browsing_history"

// One placeholder per column; the companion field is not a column
private val insertSql =
    "insert into $tableName values ( ${
        (1..<BrowsingHistory::class.java.declaredFields.size).map {
            '?'
        }.joinToString(", ")
    });"

/**
 * The trailing placeholder is filled by the client_id that update appends, so the row is found by
 * the object's current client_id.
 */
private const val updateSql =
    "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, history_clazz = ?, history_id = ? where client_id = ?;"

private const val getAllInstance = "select * from $tableName;"

/**
 * Descending order with limit 0, 1 returns only the row with the largest client_id.
 */
private const val getMaxClientIdSql =
    "select client_id from $tableName order by client_id desc limit 0, 1;"

/**
 * Matches on food class and food id only, ignoring client_id and creator.
 */
private const val isExistSql =
    "select * from $tableName where history_clazz = ? and history_id = ?;"

private const val deleteSql =
    "delete from $tableName where client_id = ?;"

data class BrowsingHistory(
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    var history_clazz: FoodClazzState,
    var history_id: Int,
) : ToJson {
    companion object {

        /**
         * Advances the cursor one row per call and returns null once rows run out, which ends the
         * loop in the list reader.
         */
        private fun getInstance(c: Cursor): BrowsingHistory? =
            if (c.moveToNext()) BrowsingHistory(
                c.getLong(0),
                c.getInt(1),
                c.getInt(2),
                c.getDate(3),
                c.getDate(4),
                c.getDataState(5),
                c.getBoolean(6),
                c.getFoodClazzState(7),
                c.getInt(8)
            ) else null

        private fun getAllInstance(c: Cursor): List<BrowsingHistory> {
            val history = mutableListOf<BrowsingHistory>()
            while (true) {
                val i = getInstance(c) ?: break
                history.add(i)
            }
            return history
        }

        /**
         * Returns an empty list without querying when UserBasisData.getInstance() is null; use
         * closes the cursor after every row is read.
         */
        fun getAllInstance(
            db: SQLiteDatabase? = null
        ): List<BrowsingHistory> =
            if (UserBasisData.getInstance() == null) emptyList()
            else (db ?: sqlController).rawQuery(getAllInstance, null).use {
                getAllInstance(
                    it
                )
            }

        fun deleteAll(db: SQLiteDatabase? = null) =
            (db ?: sqlController).execSQL("delete from browsing_history;")

        fun createDefaultInstance(
            userId: Int,
            foodClazzState: FoodClazzState,
            id: Int
        ): BrowsingHistory {
            return BrowsingHistory(
                -1, -1, userId, Date(), Date(), DataState.CREATE_NO_SYNC, false, foodClazzState, id,
            )
        }

        /**
         * An empty table yields 0, so the first inserted record gets client_id 1.
         */
        fun getMaxClientId(db: SQLiteDatabase? = null) =
            (db ?: sqlController).rawQuery(getMaxClientIdSql, null).use {
                if (it.moveToNext()) it.getInt(0) else 0
            }
    }

    private fun allFieldList(): List<Any> = listOf(
        server_id,
        client_id,
        creator_user_id,
        create_date,
        change_date,
        data_state,
        is_delete,
        history_clazz,
        history_id,
    )

    fun insert(
        db: SQLiteDatabase? = null
    ) {
        // Example: if the largest stored client_id is 7, this object becomes 8 before the insert,
        // so later update or delete calls target the new row.
        if (client_id == -1) client_id = getMaxClientId(db) + 1
        (db ?: sqlController).executeSQL(insertSql, allFieldList())
    }

    fun update(db: SQLiteDatabase? = null) =
        (db ?: sqlController).executeSQL(updateSql, allFieldList() + listOf(client_id))

    fun isExist(db: SQLiteDatabase? = null): Boolean {
        (db ?: sqlController).executeQuery(
            isExistSql, listOf(history_clazz, history_id)
        ).use {
            // True when at least one matching row exists.
            return@isExist it.moveToNext()
        }
    }

    /**
     * Always runs on sqlController, since it takes no database argument.
     */
    fun delete() = sqlController.executeSQL(deleteSql, listOf(client_id))

    /**
     * Looks up the food by history_id in the source chosen by history_clazz, passing null as the
     * first argument.
     */
    fun toFood(): Food? = when (history_clazz) {
        FoodClazzState.INGREDIENTS -> FoodIngredientsData.getInstanceFromId(null, history_id)
        FoodClazzState.COOKBOOK -> CookbookData.getInstanceFromId(null, history_id)
    }
}
