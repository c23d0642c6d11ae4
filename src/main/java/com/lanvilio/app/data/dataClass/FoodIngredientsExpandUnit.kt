/*
 * Maps rows of a SQLite table of extra units per food, each a unit name with a conversion rate
 * into grams, to a data class and writes it back. Every query accepts an optional database and
 * otherwise uses sqlController, and cursors are closed by use once read. Reading goes through one
 * helper that turns the next cursor row into an object by column position, and the list readers
 * call it until it returns null. Writing goes through insert, which chooses between update,
 * merging into an existing row for the same food and unit, and a fresh insert. The insert
 * placeholder count comes from reflection: declaredFields also counts the static Companion field
 * Kotlin generates for the companion object, so subtracting one leaves ten placeholders, one per
 * property.
 */
@file:JvmName("FoodIngredientsExpandUnitKt")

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

// 存储表名
private const val tableName = "food_ingredients_expand_unit"

// 插入语句
private val insertSql = "insert into $tableName values ( ${List(FoodIngredientsExpandUnit::class.java.declaredFields.size - 1) { "?" }.joinToString(", ")});"

// 更新语句
private const val updateSql = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, food_id = ?, food_expand_name = ?, unit_conversion = ? where client_id = ?;"

// 查询未同步的数据
private const val getAllInstanceFromNoSyncSql = "select * from $tableName where data_state != '已同步';"

// 执行查询语句
private const val isExistSql1 = "select * from $tableName where client_id = ?;"

// 执行查询语句
private const val isExistSql2 = "select * from $tableName where food_id = ? and food_expand_name = ?;"

// 查询语句
private const val fromFoodIdGetAllInstanceSql = "select * from $tableName where food_id=?;"

// 通过单位名称查询
private const val fromFoodIdAndUnitGetInstanceSql = "select * from $tableName where food_id=? and food_expand_name=?;"

// 获取目前数据库中最大的client_id
private const val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"

// 食物可供扩展的单位
data class FoodIngredientsExpandUnit(
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    var food_id: Int,  // 对应的食物ID
    var food_expand_name: String,  // 扩展的单位名称，比如个
    var unit_conversion: Double,  // 单位转换率，1个等于多少g
): ToJson {

    /**
     * Lookups by food_id and unit name use the first matching row, since nothing here keeps that
     * pair unique beyond the merge step in insert. An empty result gives an empty list, null,
     * false, or 0 for the maximum client_id.
     */
    companion object{

        // 判断某条数据是否存在
        fun isExist(database: SQLiteDatabase? = null,  food_id: Int, food_expand_name: String): Boolean { return  (database ?: sqlController).executeQuery(isExistSql2, listOf(food_id, food_expand_name)).use { it.moveToNext() }}

        // 从游标中读取下一条数据，没有则返回null
        private fun getInstance(cursor: Cursor): FoodIngredientsExpandUnit? { return if (cursor.moveToNext()) {
            // The column indices 0 to 9 assume the table's physical column order matches the
            // constructor order. insertSql binds values positionally and allFieldList follows the
            // same order, so adding or reordering a column means changing all three together.
            FoodIngredientsExpandUnit(
                cursor.getLong(0),
                cursor.getInt(1),
                cursor.getInt(2),
                cursor.getDate(3),
                cursor.getDate(4),
                cursor.getDataState(5),
                cursor.getBoolean(6),
                cursor.getInt(7),
                cursor.getString(8),
                cursor.getDouble(9)
            )
        }else null }

        // 获取游标中的全部数据
        private fun getAllInstance(cursor: Cursor): List<FoodIngredientsExpandUnit> { return ArrayList<FoodIngredientsExpandUnit>().apply { while (true){ add(getInstance(cursor) ?: break) } } }

        // 获取这个表全部需要同步操作的数据
        fun getAllInstanceFromNoSync(database: SQLiteDatabase? = null): List<FoodIngredientsExpandUnit> { return (database ?: sqlController).rawQuery(getAllInstanceFromNoSyncSql, null).use { cursor -> getAllInstance(cursor) } }

        // 创建默认的扩展单位对象
        fun createDefaultInstance(userBasisData: UserBasisData, food_id: Int, food_expand_name: String, unit_conversion: Double): FoodIngredientsExpandUnit { return FoodIngredientsExpandUnit(-1L, -1, userBasisData.user_id, Date(), Date(), DataState.CREATE_NO_SYNC, false, food_id, food_expand_name, unit_conversion) }

        // 获取某个食物的全部扩展单位
        fun fromFoodIdGetAllInstance(database: SQLiteDatabase? = null, id: Int): List<FoodIngredientsExpandUnit> { return (database ?: sqlController).executeQuery(fromFoodIdGetAllInstanceSql, listOf(id)).use { getAllInstance(it) } }

        // 通过食物ID和单位名称查询
        private fun fromFoodIdAndUnitGetInstance(database: SQLiteDatabase? = null, id: Int, unit: String): FoodIngredientsExpandUnit? { return (database ?: sqlController).executeQuery(fromFoodIdAndUnitGetInstanceSql, listOf(id, unit)).use { getInstance(it) } }

        // 获得某个单位对应的转换率，克和毫升为1，如果没有转换率则返回0
        fun fromFoodIdAndUnitGetConversion(database: SQLiteDatabase? = null, id: Int, unit: String): Double{
            // Grams and milliliters return 1.0 without touching the database. Any other unit reads
            // the stored rate, so a row for 个 with 50 returns 50.0, while a unit with no row
            // returns 0.0 rather than null.
            return if (unit == "克" || unit == "毫升") 1.0
            else fromFoodIdAndUnitGetInstance(database, id, unit)?.unit_conversion ?: 0.0
        }

        // 获取当前数据库中最大的client_id
        fun getMaxClientId(database: SQLiteDatabase? = null): Int { return (database ?: sqlController).rawQuery(getMaxClientIdSql, null).use { if(it.moveToNext()) it.getInt(0) else 0 } }

    }

    /**
     * The order must equal the table's column order for the positional insert and the order of the
     * set clause in updateSql.
     */
    private fun allFieldList(): List<Any> = listOf(server_id, client_id, creator_user_id, create_date, change_date, data_state, is_delete, food_id, food_expand_name, unit_conversion)
    /**
     * Resolution order: a row with this client_id is updated; otherwise a row with the same
     * food_id and unit name takes this row's values under its own ids instead of adding a
     * duplicate; only otherwise is a new row
     * inserted. A client_id of -1 becomes the current maximum plus one, e.g. 7 gives 8, and an
     * empty table gives 1.
     */
    fun insert(database: SQLiteDatabase? = null) { if (isExist(database)) { update(database) }else {if(isExist(database, food_id, food_expand_name)){ fromFoodIdAndUnitGetInstance(database, food_id, food_expand_name)?.let { copy(server_id = it.server_id, client_id = it.client_id).update(database) } }else{ if (client_id == -1) client_id = getMaxClientId(database) + 1; (database ?: sqlController).executeSQL(insertSql, allFieldList()) } } }
    /**
     * Binds eleven values: the ten fields for the set clause, then client_id again for the where
     * clause. Because the match is by client_id, an object whose client_id is still -1 updates
     * nothing.
     */
    fun update(database: SQLiteDatabase? = null) { (database ?: sqlController).executeSQL(updateSql, allFieldList() + listOf(client_id)) }
    /**
     * Matches only on client_id. The companion overload matches on food_id and unit name instead,
     * and insert checks both in that order.
     */
    fun isExist(database: SQLiteDatabase? = null): Boolean { return (database ?: sqlController).executeQuery(isExistSql1, listOf(client_id)).use { it.moveToNext() } }

}
