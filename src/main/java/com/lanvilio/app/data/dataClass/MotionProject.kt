/*
 * Maps rows of the motion_project table to MotionProject objects and back. allFieldList gives the
 * nine values in column order for writes, and the private getInstance reads them back from a
 * cursor by the same positions. insert works as an upsert: it matches first on client_id, then on
 * motion_name, so callers can save an object without knowing whether its row exists. The companion
 * queries split rows on whether data_state equals '已同步', look rows up by server_id or name, and
 * supply the next client_id. Each method uses the given database when one is passed and
 * sqlController otherwise.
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

private const val tableName = "motion_project"

// One placeholder per column; the companion field is not a column
private val insertSql = "insert into $tableName values ( ${List(MotionProject::class.java.declaredFields.size - 1) { "?" }.joinToString(", ") });"

private const val isExistSql1 = "select * from $tableName where client_id = ?;"

private const val isExistSql2 = "select * from $tableName where motion_name = ?;"

private const val updateSql = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, motion_name = ?, motion_energy_kcal = ? where client_id = ?;"

/**
 * Takes only rows whose data_state is exactly '已同步'; the next query takes the rows whose
 * data_state differs from it.
 */
private const val getAllInstanceSql = "select * from $tableName where data_state = '已同步';"

private const val getAllInstanceFromNoSyncSql = "select * from $tableName where data_state != '已同步';"

private const val fromIdGetInstanceSql = "select * from $tableName where server_id = ? and data_state = '已同步';"

/**
 * Descending order with limit 0, 1 yields the largest client_id, or no row at all when the table
 * is empty.
 */
private const val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"

data class MotionProject(
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    var motion_name: String,
    var motion_energy_kcal: Double
): ToJson {
    private fun allFieldList(): List<Any?> {
        // The order must match the table's column order, because insertSql binds these values by
        // position without naming columns.
        return listOf(server_id, client_id, creator_user_id, create_date, change_date, data_state, is_delete, motion_name, motion_energy_kcal)
    }

    /**
     * A row with this client_id is overwritten first; failing that, a row with the same
     * motion_name is overwritten under its own ids; only when neither exists is a new row added.
     */
    fun insert(db: SQLiteDatabase? = null) {
        if (isExist(db)) update(db)
        else if (isExist(db, motion_name)) {
            // If several rows share the name, only the first row the cursor returns is rewritten,
            // and this object keeps its own ids.
            val temp = getInstanceFromName(db, motion_name)
            // The copy takes the stored row's ids, so that row gets this object's values.
            if (temp != null) copy(server_id = temp.server_id, client_id = temp.client_id).update(db)
        } else {
            // -1 marks an id not yet stored, as createDefaultInstance sets it. With a stored
            // maximum of 7 the new row gets 8, and an empty table gives 0 + 1 = 1. The id stays on
            // this object so later update calls reach the new row.
            if (client_id == -1) client_id = getMaxClientId(db) + 1
            executeSQL(db ?: sqlController, insertSql, allFieldList())
        }
    }

    fun update(db: SQLiteDatabase? = null) {
        // client_id is appended as the last value for the where clause; the set list also rewrites
        // client_id with the same value.
        executeSQL(db ?: sqlController, updateSql, allFieldList() + listOf(client_id))
    }

    fun isExist(db: SQLiteDatabase? = null): Boolean {
        (db ?: sqlController).executeQuery(isExistSql1, listOf(client_id)).use {
            // True when the query returns at least one row; use closes the cursor when the method
            // returns.
            return it.moveToNext()
        }
    }

    companion object {
        /**
         * Advances the cursor one row per call and returns null once it runs out, so repeated
         * calls walk the result set; indices 0..8 follow allFieldList order.
         */
        private fun getInstance(cursor: Cursor): MotionProject? {
            return if (cursor.moveToNext()) {
                MotionProject(
                    cursor.getLong(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getDate(3),
                    cursor.getDate(4),
                    cursor.getDataState(5),
                    cursor.getBoolean(6),
                    cursor.getString(7),
                    cursor.getDouble(8)
                )
            } else null
        }

        fun isExist(db: SQLiteDatabase? = null, motion_name: String): Boolean {
            (db ?: sqlController).executeQuery(isExistSql2, listOf(motion_name))
                .use {
                    return it.moveToNext()
                }
        }

        fun getInstanceFromName(db: SQLiteDatabase? = null, motion_name: String): MotionProject? {
            (db ?: sqlController).executeQuery("select * from $tableName where motion_name = ?", listOf(motion_name)).use {
                return getInstance(it)
            }
        }

        private fun getAllInstance(cursor: Cursor): List<MotionProject> {
            val ans = mutableListOf<MotionProject>()
            while (true) {
                // The elvis break ends the loop at the first null, which comes after the last row.
                ans.add(getInstance(cursor) ?: break)
            }
            return ans
        }

        fun getAllInstance(db: SQLiteDatabase? = null): List<MotionProject> {
            (db ?: sqlController).rawQuery(getAllInstanceSql, null).use {
                return getAllInstance(it)
            }
        }

        fun getAllInstanceFromNoSync(db: SQLiteDatabase? = null): List<MotionProject> {
            (db ?: sqlController).rawQuery(getAllInstanceFromNoSyncSql, null).use {
                return getAllInstance(it)
            }
        }

        /**
         * The id is bound as text against server_id, and only rows in the '已同步' state match; only
         * the first match is returned.
         */
        fun fromIdGetInstance(db: SQLiteDatabase? = null, id: Int): MotionProject? {
            (db ?: sqlController).rawQuery(fromIdGetInstanceSql, arrayOf(id.toString())).use {
                return getInstance(it)
            }
        }

        fun createDefaultInstance(userBasisData: UserBasisData, motion_name: String, motion_energy_kcal: Double): MotionProject {
            // -1 for both ids marks an unstored object: insert replaces client_id but leaves
            // server_id at -1. creator_user_id comes from the profile's user_id, and both dates
            // are set to now.
            return MotionProject(-1, -1, userBasisData.user_id, Date(), Date(), DataState.CREATE_NO_SYNC, false, motion_name, motion_energy_kcal)
        }

        fun getMaxClientId(db: SQLiteDatabase? = null): Int {
            (db ?: sqlController).rawQuery(getMaxClientIdSql, null)
                .use {
                    // Returns 0 on an empty table, so the first client_id that insert assigns is
                    // 1.
                    return if (it.moveToNext()) it.getInt(0)
                    else 0
                }
        }
    }
}
