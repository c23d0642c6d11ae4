/*
 * Maps user_eat_food_record rows to and from UserEatFoodRecord objects, using positional SQL that
 * depends on columns and constructor parameters sharing one order. Companion functions read rows
 * through getInstance and getAllInstance, and instance methods write rows back with insert, update
 * and delete. Records are keyed locally by client_id, which insert assigns as the current maximum
 * plus one when it is -1. represent_date is stored truncated to the start of its day, so the date
 * and meal lookups match it by equality. Each database call uses the given SQLiteDatabase or falls
 * back to sqlController.
 */
@file:JvmName("UserEatFoodRecordKt")

package com.lanvilio.app.data.dataClass

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.enumClass.FoodClazzState
import com.lanvilio.app.data.enumClass.MealState
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.util.ToJson
import com.lanvilio.app.util.executeQuery
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getBoolean
import com.lanvilio.app.util.getDataState
import com.lanvilio.app.util.getDate
import com.lanvilio.app.util.getFoodClazzState
import com.lanvilio.app.util.getMealState
import com.lanvilio.app.util.getStartOfDay
import java.util.Calendar
import java.util.Date

private const val tableName = "user_eat_food_record"
private const val isExistSql = "select * from $tableName where client_id = ?;"
private const val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"
/**
 * Returns every row whose data_state differs from the quoted literal.
 */
private const val getAllInstanceFromNoSyncSql = "select * from $tableName where data_state != \'已同步\';"
/**
 * Has 14 placeholders: the 13 values from allFieldList, then client_id for the where clause.
 */
private const val updateSql = "update $tableName set " +
        "server_id = ?, " +
        "client_id = ?, " +
        "creator_user_id = ?, " +
        "create_date = ?, " +
        "change_date = ?, " +
        "data_state = ?, " +
        "is_delete = ?, " +
        "represent_date = ?, " +
        "eat_clazz = ?, " +
        "eat_food_id = ?, " +
        "eat_value = ?, " +
        "eat_unit_name = ?, " +
        "eat_meal = ? where client_id = ?;"
/**
 * declaredFields also holds the static Companion field, so subtracting one leaves 13 placeholders,
 * one per property. With no column list, the values must follow the table's column order.
 */
private val insertSql: String = run {
    val sql = StringBuilder()
    sql.append("insert into ")
    sql.append(tableName)
    sql.append(" values ( ")
    sql.append(List(UserEatFoodRecord::class.java.declaredFields.size - 1) { "?" }.joinToString(", "))
    sql.append(");").toString()
}
private const val fromUserMealGetAllInstanceSql = "select * from $tableName where represent_date = ? and eat_meal = ?;"
private const val getAllInstanceFromDateSql = "select * from $tableName where represent_date = ?;"

data class UserEatFoodRecord(
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    var represent_date: Date,
    val eat_clazz: FoodClazzState,
    val eat_food_id: Int,
    var eat_value: Double,
    var eat_unit_name: String,
    var eat_meal: MealState
) : ToJson {

    /**
     * Gives the binding order shared by insertSql and updateSql. represent_date is stored
     * truncated to the start of its day, so equality lookups by day can find it.
     */
    private fun allFieldList(): List<Any> =
        listOf(
            server_id,
            client_id,
            creator_user_id,
            create_date,
            change_date,
            data_state,
            is_delete,
            represent_date.getStartOfDay(),
            eat_clazz,
            eat_food_id,
            eat_value,
            eat_unit_name,
            eat_meal
        )

    companion object {
        // Moves the cursor forward one row and reads the columns by index 0 to 12. It returns null
        // once the rows run out.
        private fun getInstance(cursor: Cursor): UserEatFoodRecord? {
            return if (cursor.moveToNext()) UserEatFoodRecord(
                cursor.getLong(0),
                cursor.getInt(1),
                cursor.getInt(2),
                cursor.getDate(3),
                cursor.getDate(4),
                cursor.getDataState(5),
                cursor.getBoolean(6),
                cursor.getDate(7),
                cursor.getFoodClazzState(8),
                cursor.getInt(9),
                cursor.getDouble(10),
                cursor.getString(11),
                cursor.getMealState(12)
            ) else null
        }

        // Collects rows until getInstance returns null. An empty result gives an empty list.
        private fun getAllInstance(cursor: Cursor): List<UserEatFoodRecord> {
            val list = arrayListOf<UserEatFoodRecord>()
            while (true) {
                getInstance(cursor)?.also { list.add(it) } ?: break
            }
            return list
        }

        fun getAllInstanceFromNoSync(database: SQLiteDatabase? = null): List<UserEatFoodRecord> {
            (database ?: sqlController).rawQuery(getAllInstanceFromNoSyncSql, null).use { cursor ->
                return getAllInstance(cursor)
            }
        }

        // Uses -1 for both ids as an unassigned marker. insert replaces the client_id, and the
        // server_id is left as it is.
        fun createDefaultInstance(
            userBasisData: UserBasisData,
            represent_date: Date,
            eat_clazz: FoodClazzState,
            eat_food_id: Int,
            eat_value: Double,
            eat_unit_name: String,
            eat_meal: MealState
        ): UserEatFoodRecord =
            UserEatFoodRecord(
                -1,
                -1,
                userBasisData.user_id,
                Date(),
                Date(),
                DataState.CREATE_NO_SYNC,
                false,
                represent_date,
                eat_clazz,
                eat_food_id,
                eat_value,
                eat_unit_name,
                eat_meal
            )

        // Only rows whose represent_date equals the start of recordCalendar's day and whose
        // eat_meal matches are returned.
        fun fromUserMealGetAllInstance(
            database: SQLiteDatabase? = null,
            meal: MealState,
            recordCalendar: Calendar = Calendar.getInstance()
        ): List<UserEatFoodRecord> {
            (database ?: sqlController).executeQuery(
                fromUserMealGetAllInstanceSql,
                listOf(recordCalendar.time.getStartOfDay(), meal)
            ).use { cursor ->
                return getAllInstance(cursor)
            }
        }

        fun getAllInstanceFromDate(
            database: SQLiteDatabase? = null,
            recordCalendar: Calendar = Calendar.getInstance()
        ): List<UserEatFoodRecord> {
            (database ?: sqlController).executeQuery(getAllInstanceFromDateSql, listOf(recordCalendar.time.getStartOfDay()))
                .use { cursor ->
                    return getAllInstance(cursor)
                }
        }

        // Returns 0 when the table is empty, so the first inserted record gets client_id 1.
        fun getMaxClientId(database: SQLiteDatabase? = null): Int {
            (database ?: sqlController).rawQuery(getMaxClientIdSql, null).use { cursor ->
                return if (cursor.moveToNext()) cursor.getInt(0) else 0
            }
        }
    }

    /**
     * Works as an upsert: if a row with this client_id exists, it is updated instead of inserted.
     */
    fun insert(database: SQLiteDatabase? = null) {
        if (this.isExist(database)) this.update(database)
        else {
            // An unassigned id becomes the maximum plus one. For example, a maximum of 7 gives 8.
            // This mutates the object, so later updates and deletes target the new row.
            if (this.client_id == -1) {
                this.client_id = 1 + getMaxClientId(database)
            }
            (database ?: sqlController).executeSQL(insertSql, allFieldList())
        }
    }

    fun update(database: SQLiteDatabase? = null) {
        (database ?: sqlController).executeSQL(updateSql, allFieldList() + listOf(this.client_id))
    }

    fun isExist(database: SQLiteDatabase? = null): Boolean {
        (database ?: sqlController).executeQuery(isExistSql, listOf(this.client_id)).use { cursor ->
            return cursor.moveToNext()
        }
    }

    fun delete(database: SQLiteDatabase? = null) {
        (database ?: sqlController).executeSQL("delete from user_eat_food_record where client_id = ?;", listOf(this.client_id))
    }

    /**
     * @return 返回从这条信息中提取回来的元素
     */
    fun elementCount(elementName: String): Double {
        // Any failure, including a missing food or cookbook that makes the !! throw, is printed
        // and counted as 0.0.
        try {
            // The branch is chosen by eat_clazz. Both branches pass the eaten amount and unit to
            // fromNameGetElement on the looked-up item.
            return when (this.eat_clazz) {
                FoodClazzState.INGREDIENTS -> {
                    FoodIngredientsData.getInstanceFromId(null, this.eat_food_id)!!
                        .fromNameGetElement(elementName, this.eat_value, this.eat_unit_name)
                }
                FoodClazzState.COOKBOOK -> {
                    CookbookData.getInstanceFromId(null, this.eat_food_id)!!
                        .fromNameGetElement(elementName, this.eat_value, this.eat_unit_name)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return 0.0
        }
    }
}
