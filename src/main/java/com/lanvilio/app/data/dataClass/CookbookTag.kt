/*
 * Stores cookbook tags as rows of the cookbook_tag table and maps each CookbookTag to a row by
 * position, reading rows back in the same column order. Writes go through insert, which first
 * checks client_id and then the cookbook_id and cookbook_tag pair, so each call either updates an
 * existing row or adds a new one with the next client_id. Every method uses the passed database
 * when one is given and sqlController otherwise, so calls in one transaction should pass the same
 * db throughout. Reads open a cursor, map its rows through getInstance and close it through use.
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
import java.util.Date

private val tableName = "cookbook_tag"
private val isExistSql1 = "select * from $tableName where client_id = ?;"
/**
 * Sorts client_id from highest to lowest and keeps at most one row.
 */
private val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"
private val isExistSql2 = "select * from $tableName where cookbook_id = ? and cookbook_tag = ?;"
/**
 * Binds the nine columns in allFieldList order, then client_id once more for the WHERE clause, ten
 * values in all.
 */
private val updateSql =
    "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, cookbook_id = ?, cookbook_tag = ? where client_id = ?;"
private val getAllInstanceFromNoSyncSql =
    "select * from $tableName where data_state != '\u5df2\u540c\u6b65';"
private val getAllInstanceFromTagSql =
    "select * from $tableName where cookbook_tag = ?;"

// One placeholder per column; the declared fields include the companion object, hence the - 1
private val insertSql = "insert into $tableName values ( ${List(CookbookTag::class.java.declaredFields.size - 1) { "?" }.joinToString(", ")});"

data class CookbookTag(
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    var cookbook_id: Int,
    var cookbook_tag: String,
) : ToJson {
    /**
     * The order must match the table's column order, because insertSql supplies its values by
     * position with no column list and updateSql binds them in this order.
     */
    private fun allFieldList(): List<Any> {
        return listOf(
            server_id, client_id, creator_user_id, create_date, change_date, data_state, is_delete, cookbook_id, cookbook_tag
        )
    }

    /**
     * A row with this client_id is updated rather than duplicated. A stored pair with the same
     * cookbook_id and cookbook_tag takes this row's values under its own ids and is never inserted
     * a second time.
     */
    fun insert(db: SQLiteDatabase? = null) {
        if (isExist(db)) {
            update(db)
            return
        }
        // This branch runs when this client_id is not stored but the pair is. The copy takes the
        // stored row's server_id and client_id, so update overwrites that row with this object's
        // other fields. This object keeps its own ids, and if the lookup returns null nothing is
        // written.
        if (isExist(db, cookbook_id, cookbook_tag)) {
            getInstanceFromCookbookIdAndTag(db, cookbook_id, cookbook_tag)?.let {
                copy(
                    server_id = it.server_id,
                    client_id = it.client_id
                ).update(db)
            }
        } else {
            // A client_id of -1 means no id is assigned yet. With stored ids 3 and 7 the new row
            // gets 8, and an empty table gives 0 + 1 = 1.
            if (client_id == -1) client_id = getMaxClientId(db) + 1
            (db ?: sqlController).executeSQL(insertSql, allFieldList())
        }
    }

    fun update(db: SQLiteDatabase? = null) {
        (db ?: sqlController).executeSQL(updateSql, allFieldList() + listOf(client_id))
    }

    fun isExist(db: SQLiteDatabase? = null): Boolean {
        return (db ?: sqlController).executeQuery(
            isExistSql1, listOf(client_id)
        ).use {
            // True when at least one row matches.
            it.moveToNext()
        }
    }

    companion object {
        fun isExist(db: SQLiteDatabase? = null, cookbook_id: Int, cookbook_tag: String): Boolean {
            return (db ?: sqlController).executeQuery(
                isExistSql2, listOf(cookbook_id, cookbook_tag)
            ).use {
                it.moveToNext()
            }
        }

        private fun getInstance(cursor: Cursor): CookbookTag? {
            // Each call moves the cursor forward one row, so it serves both as a single lookup and
            // as one step of a loop. Columns 0 to 8 are read by index, in select * order.
            return when (cursor.moveToNext()) {
                true -> CookbookTag(
                    cursor.getLong(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getDate(3),
                    cursor.getDate(4),
                    cursor.getDataState(5),
                    cursor.getBoolean(6),
                    cursor.getInt(7),
                    cursor.getString(8),
                )
                false -> null
            }
        }

        private fun getAllInstance(cursor: Cursor): MutableList<CookbookTag> {
            val list = mutableListOf<CookbookTag>()
            while (true) {
                // The loop stops at the first null, when the cursor has passed its last row, so an
                // empty result gives an empty list.
                list.add(getInstance(cursor) ?: break)
            }
            return list
        }

        /**
         * Returns only the first matching row, or null when no row matches.
         */
        fun getInstanceFromCookbookIdAndTag(db: SQLiteDatabase? = null, cookbook_id: Int, cookbook_tag: String): CookbookTag? {
            return (db ?: sqlController).executeQuery(
                "select * from $tableName where cookbook_id = ? and cookbook_tag = ?", listOf(cookbook_id, cookbook_tag)
            ).use {
                getInstance(it)
            }
        }

        fun getAllInstanceFromNoSync(db: SQLiteDatabase? = null): List<CookbookTag> {
            // The query has no bound arguments, so rawQuery gets null.
            return (db ?: sqlController).rawQuery(getAllInstanceFromNoSyncSql, null).use {
                getAllInstance(it)
            }
        }

        fun getAllInstanceFromTag(db: SQLiteDatabase? = null, tag: String): List<CookbookTag> {
            return (db ?: sqlController).executeQuery(
                getAllInstanceFromTagSql, listOf(tag)
            ).use {
                getAllInstance(it)
            }
        }

        fun getMaxClientId(db: SQLiteDatabase? = null): Int {
            return (db ?: sqlController).rawQuery(getMaxClientIdSql, null).use {
                // Returns 0 when the table is empty, which makes the first assigned client_id 1.
                if (it.moveToNext()) it.getInt(0) else 0
            }
        }
    }
}
