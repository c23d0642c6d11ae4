/*
 * Maps rows of the food_ingredients_tag table to FoodIngredientsTag objects and writes them back.
 * Each method uses the shared sqlController connection when no database is passed. getInstance
 * reads each cursor row by column position, so the table's column order must match the constructor
 * order. insert chooses between three paths: updating the row with the same client_id, merging
 * into a row with the same food_id and food_tag, or appending a row with a new client_id. Writes
 * bind allFieldList, whose order must match the table columns and updateSql.
 */
@file:JvmName("FoodIngredientsTagKt")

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
import java.util.Date

private const val tableName = "food_ingredients_tag"

// One placeholder per column; the companion object field is not counted.
private val insertSql: String = "insert into $tableName values ( ${
    MutableList<String>(
        FoodIngredientsTag::class.java.declaredFields.size - 1
    ) { "?" }.joinToString(", ")
});"

/**
 * The last parameter is the client_id used to find the row, so update binds client_id twice and
 * the row keeps its id.
 */
private const val updateSql = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, food_id = ?, food_tag = ? where client_id = ?;"

private const val isExistSql1 = "select * from $tableName where client_id = ?;"

private const val isExistSql2 = "select * from $tableName where food_id = ? and food_tag = ?;"

/**
 * Selects each row whose data_state differs from one fixed state literal.
 */
private const val getAllInstanceFromNoSyncSql = "select * from $tableName where data_state != '\u5df2\u540c\u6b65';"

/**
 * Yields at most one row, the largest client_id; on an empty table it yields no row.
 */
private const val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"

data class FoodIngredientsTag(
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    var food_id: Int,
    var food_tag: String
): ToJson {
    /**
     * Rebuilt on every access, so it always holds the current property values; its order matches
     * the insert placeholders and the first nine updateSql parameters.
     */
    private val allFieldList: List<Any>
        get() = listOf(
            server_id,
            client_id,
            creator_user_id,
            create_date,
            change_date,
            data_state,
            is_delete,
            food_id,
            food_tag
        )

    companion object {
        // Advances the cursor by one row and reads it, or returns null when no row is left.
        private fun getInstance(cursor: Cursor): FoodIngredientsTag? {
            return if (cursor.moveToNext()) {
                // Reads columns 0 to 8 by index, which assumes select * returns them in
                // constructor order.
                val server_id = cursor.getLong(0)
                val client_id = cursor.getInt(1)
                val creator_user_id = cursor.getInt(2)
                val create_date = getDate(cursor, 3)
                val change_date = getDate(cursor, 4)
                val data_state = getDataState(cursor, 5)
                val is_delete = getBoolean(cursor, 6)
                val food_id = cursor.getInt(7)
                val food_tag = cursor.getString(8)

                FoodIngredientsTag(
                    server_id,
                    client_id,
                    creator_user_id,
                    create_date,
                    change_date,
                    data_state,
                    is_delete,
                    food_id,
                    food_tag
                )
            } else {
                null
            }
        }

        // True when at least one row has this food_id and food_tag; use closes the cursor even on
        // the early return.
        fun isExist(database: SQLiteDatabase? = null, food_id: Int, food_tag: String): Boolean {
            executeQuery(database ?: sqlController, isExistSql2, listOf(
                food_id,
                food_tag
            )).use {
                return it.moveToNext()
            }
        }

        private fun getAllInstance(cursor: Cursor): List<FoodIngredientsTag> {
            val arrayList: ArrayList<FoodIngredientsTag> = arrayListOf()

            while (true) {
                // getInstance returns null after the last row, and the elvis break ends the loop;
                // a three-row cursor adds three objects and stops on the fourth call.
                arrayList.add(getInstance(cursor) ?: break)
            }

            return arrayList
        }

        // Returns only the first matching row, or null when no row matches.
        fun getInstanceFromFoodIdAndTag(database: SQLiteDatabase? = null, food_id: Int, food_tag: String): FoodIngredientsTag? {
            val sql = "select * from $tableName where food_id = ? and food_tag = ?"

            executeQuery(database ?: sqlController, sql, listOf(food_id, food_tag)).use {
                return getInstance(it)
            }
        }

        fun getAllInstanceFromNoSync(database: SQLiteDatabase? = null): List<FoodIngredientsTag> {
            (database ?: sqlController).rawQuery(getAllInstanceFromNoSyncSql, null).use {
                return getAllInstance(it)
            }
        }

        // With client_ids 1, 4 and 7 this returns 7; an empty table returns 0, so the first new
        // row gets 1.
        fun getMaxClientId(database: SQLiteDatabase? = null): Int {
            (database ?: sqlController).rawQuery(getMaxClientIdSql, null).use {
                return if (it.moveToNext()) {
                    it.getInt(0)
                } else {
                    0
                }
            }
        }
    }

    fun insert(database: SQLiteDatabase? = null) {
        // A row with this client_id exists, so it is overwritten in place.
        if (isExist(database)) {
            update(database)
        } else {
            // Another row already has this food_id and food_tag; the copy takes that row's
            // server_id and client_id, so the update rewrites it rather than adding a duplicate,
            // while this object stays unchanged.
            if (isExist(database, food_id, food_tag)) {
                val remoteInstance = getInstanceFromFoodIdAndTag(database, food_id, food_tag)

                if (remoteInstance != null) {
                    copy(server_id = remoteInstance.server_id, client_id = remoteInstance.client_id).update(database)
                }
            } else {
                // -1 marks an unassigned id; if the largest client_id is 7, the new row gets 8,
                // set before allFieldList is read so the insert carries it.
                if (this.client_id == -1) {
                    this.client_id = getMaxClientId(database) + 1
                }

                executeSQL(database ?: sqlController, insertSql, allFieldList)
            }
        }
    }

    fun update(database: SQLiteDatabase? = null) {
        executeSQL(
            database ?: sqlController,
            updateSql,
            allFieldList + listOf(client_id)
        )
    }

    /**
     * Matches on client_id only, not on food_id or food_tag.
     */
    fun isExist(database: SQLiteDatabase? = null): Boolean {
        executeQuery(database ?: sqlController, isExistSql1, listOf(client_id)).use {
            return it.moveToNext()
        }
    }
}
