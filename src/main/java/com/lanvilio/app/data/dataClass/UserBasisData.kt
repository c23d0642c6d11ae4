/*
 * Maps the user profile rows of the user_basis_data table to UserBasisData objects and back.
 * allFieldList supplies the 26 values in column order for insert and, with client_id appended, for
 * update. The private cursor reader reads the same positions back. The companion getInstance loads
 * the row with the highest client_id, and UserBodyElementNeeds relies on it for its age and sex
 * lookup. userAge is not stored: it is derived from user_date_of_birth each time it is read.
 */
package com.lanvilio.app.data.dataClass

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.enumClass.SexState
import com.lanvilio.app.data.enumClass.WeightAimsState
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.util.ToJson
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getBoolean
import com.lanvilio.app.util.getDataState
import com.lanvilio.app.util.getDate
import com.lanvilio.app.util.getSexState
import com.lanvilio.app.util.getWeightAimsState
import java.util.Calendar
import java.util.Date

private const val tableName = "user_basis_data"

/**
 * declaredFields counts the 26 constructor properties plus the companion field, hence the minus
 * one. userAge has only a getter and no backing field, so it adds no field.
 */
private val insertSql = "insert into $tableName values ( ${List(UserBasisData::class.java.declaredFields.size - 1) { "?" }.joinToString(", ") });"

private const val getInstanceSql = "select * from $tableName order by client_id desc limit 0, 1;"

private const val updateSql = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, user_id = ?, user_name = ?, user_password_md5 = ?, user_email = ?, user_phone_number = ?, open_id = ?, user_avatar_md5 = ?, user_registered_time = ?, user_sex = ?, user_date_of_birth = ?, user_activity_level = ?, user_weight_aims = ?, user_start_weight = ?, user_end_weight = ?, user_week_weight = ?, user_carbohydrate_aims = ?, user_protein_aims = ?, user_fat_aims = ?, user_login_code = ? where client_id = ?;"

data class UserBasisData(
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    var user_id: Int,
    var user_name: String,
    var user_password_md5: String,
    var user_email: String,
    var user_phone_number: String,
    var open_id: String,
    var user_avatar_md5: String,
    var user_registered_time: Date,
    var user_sex: SexState,
    var user_date_of_birth: Date,
    var user_activity_level: Double,
    var user_weight_aims: WeightAimsState,
    var user_start_weight: Double,
    var user_end_weight: Double,
    var user_week_weight: Double,
    var user_carbohydrate_aims: Double,
    var user_protein_aims: Double,
    var user_fat_aims: Double,
    var user_login_code: String
) : ToJson {
    // Difference between the current year and the birth year
    val userAge: Int get() = Calendar.getInstance().run {
        // The calendar starts at the current time, so the current year must be read before time
        // moves to the birth date; swapping the steps would read the birth year twice and give 0.
        val nowYear = get(Calendar.YEAR)
        time = user_date_of_birth
        val birthYear = get(Calendar.YEAR)
        // Only years are compared, so a user whose birthday has not yet come this year is counted
        // one year older; any birth date 30 calendar years back gives 30.
        nowYear - birthYear
    }

    /**
     * Values in table column order; insertSql and the set list of update both bind them by
     * position, so a new property must be added at the matching place in all three.
     */
    private fun allFieldList() =
        listOf(
            server_id,
            client_id,
            creator_user_id,
            create_date,
            change_date,
            data_state,
            is_delete,
            user_id,
            user_name,
            user_password_md5,
            user_email,
            user_phone_number,
            open_id,
            user_avatar_md5,
            user_registered_time,
            user_sex,
            user_date_of_birth,
            user_activity_level,
            user_weight_aims,
            user_start_weight,
            user_end_weight,
            user_week_weight,
            user_carbohydrate_aims,
            user_protein_aims,
            user_fat_aims,
            user_login_code
        )

    /**
     * Adds the row as-is: unlike MotionProject there is no existence check and no client_id
     * assignment, so client_id is stored exactly as the caller set it.
     */
    fun insert(
        db: SQLiteDatabase? = null
    ) = (db ?: sqlController).executeSQL(
        insertSql,
        allFieldList()
    )

    /**
     * Overwrites only the row whose client_id equals this object's; if none matches, nothing
     * changes. client_id is appended last for the where clause.
     */
    fun update(
        db: SQLiteDatabase? = null
    ) = (db ?: sqlController).executeSQL(
        "update user_basis_data set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, user_id = ?, user_name = ?, user_password_md5 = ?, user_email = ?, user_phone_number = ?, open_id = ?, user_avatar_md5 = ?, user_registered_time = ?, user_sex = ?, user_date_of_birth = ?, user_activity_level = ?, user_weight_aims = ?, user_start_weight = ?, user_end_weight = ?, user_week_weight = ?, user_carbohydrate_aims = ?, user_protein_aims = ?, user_fat_aims = ?, user_login_code = ? where client_id = ?;",
        allFieldList() + listOf(client_id)
    )

    companion object {
        // Reads at most one row: it advances once and returns null when there is none; index i
        // fills the ith constructor parameter.
        private fun getInstance(cursor: Cursor): UserBasisData? {
            cursor.run {
                var userBasisData: UserBasisData? = null
                if (moveToNext()) {
                    userBasisData = UserBasisData(
                        getLong(0),
                        getInt(1),
                        getInt(2),
                        getDate(3),
                        getDate(4),
                        getDataState(5),
                        getBoolean(6),
                        getInt(7),
                        getString(8),
                        getString(9),
                        getString(10),
                        getString(11),
                        getString(12),
                        getString(13),
                        getDate(14),
                        getSexState(15),
                        getDate(16),
                        getDouble(17),
                        getWeightAimsState(18),
                        getDouble(19),
                        getDouble(20),
                        getDouble(21),
                        getDouble(22),
                        getDouble(23),
                        getDouble(24),
                        getString(25)
                    )
                }
                return userBasisData
            }
        }

        // Loads the row with the highest client_id, or null when the table is empty
        fun getInstance(
            db: SQLiteDatabase? = null
        ) = (db ?: sqlController).rawQuery(
            "select * from user_basis_data order by client_id desc limit 0, 1;",
            null
        ).use { getInstance(it) }
    }
}
