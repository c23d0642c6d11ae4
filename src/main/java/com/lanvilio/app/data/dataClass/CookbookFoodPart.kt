/*
 * Stores the ingredient lines of a cookbook, one row per food with its quantity and unit, in a
 * local SQLite table, and turns such a line into nutrient amounts. Writes go through insert, which
 * falls back to update when a row with the same client_id exists and otherwise assigns the next
 * client_id. Reads map each cursor row by column position into the data class. The positional
 * order of allFieldList, the insert placeholders, the update SET list and the cursor indexes must
 * stay aligned with the table's column order.
 */
@file:JvmName("CookbookFoodPartKt")

package com.lanvilio.app.data.dataClass

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.util.executeQuery
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getBoolean
import com.lanvilio.app.util.getDataState
import com.lanvilio.app.util.getDate
import com.lanvilio.app.util.ToJson
import java.util.Date

private const val tableName: String = "cookbook_food_part"
/**
 * The placeholder count is the class's declared field count minus one, because the companion
 * object adds a static field; with the 11 properties that gives 12 - 1 = 11 placeholders, matching
 * allFieldList.
 */
private val insertSql: String = "insert into $tableName values ( ${List(CookbookFoodPart::class.java.declaredFields.size-1){"?"}.joinToString(", ")});"
/**
 * Binds the 11 values of allFieldList followed by one more client_id for the WHERE clause, so 12
 * arguments in total.
 */
private const val updateSql: String = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, cookbook_id = ?, food_id = ?, food_value = ?, food_unit = ? where client_id = ?;"
private const val isExistSql: String = "select * from $tableName where client_id = ?;"
private const val getAllInstanceFromNoSyncSql: String = "select * from $tableName where data_state != '已同步';"
private const val fromCookbookIdGetInstanceSql: String = "select * from $tableName where cookbook_id=?;"
private const val getMaxClientIdSql: String = "select client_id from $tableName order by client_id desc limit 0, 1;"

/**
 * CookbookFoodPart 类表示食谱食材类
 *
 * @property server_id 服务器 ID
 * @property client_id 客户端 ID
 * @property creator_user_id 创建者用户 ID
 * @property create_date 创建日期
 * @property change_date 更改日期
 * @property data_state 数据状态
 * @property is_delete 是否已删除
 * @property cookbook_id 食谱 ID
 * @property food_id 食材 ID
 * @property food_value 参数
 * @property food_unit 单位
 */
data class CookbookFoodPart(
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    var cookbook_id: Int,
    var food_id: Int,
    var food_value: Double,
    var food_unit: String,

) : ToJson {

    /**
     * Field values in table column order, shared by insert and update as bind arguments.
     */
    private fun allFieldList(): List<Any>{
        return listOf(
            server_id,
            client_id,
            creator_user_id,
            create_date,
            change_date,
            data_state,
            is_delete,
            cookbook_id,
            food_id,
            food_value,
            food_unit,
        )
    }

    /**
     * 插入对象到数据库
     */
    fun insert(database: SQLiteDatabase? = null){
        // The lookup uses the current client_id, so an object already stored under its id is
        // overwritten instead of duplicated.
        if( this.isExist(database) ){
            this.update(database)
            return
        }

        // A client_id of -1, as set by createDefaultInstance, means "not yet numbered". It becomes
        // the largest stored id plus one, for example 7 becomes 8 and an empty table gives 1. This
        // mutates the object.
        if(client_id == -1)
            client_id = getMaxClientId(database) + 1

        executeSQL(database?: sqlController, insertSql, this.allFieldList())
    }

    /**
     * 更新数据库中对象的属性
     */
    fun update(database: SQLiteDatabase? = null){
        executeSQL(
            database?: sqlController,
            updateSql,
            this.allFieldList() + client_id
        )
    }

    /**
     * 判断数据库中是否存在此对象
     */
    fun isExist(database: SQLiteDatabase? = null): Boolean{
        // Any matching row counts as existing. The cursor is closed by use before the boolean is
        // returned.
        executeQuery(
            database?: sqlController,
            isExistSql,
            listOf(client_id)
        ).use { cursor ->
            return cursor.moveToNext()
        }
    }

    /**
     * 根据此对象的 food_id 从FoodIngredientsData数据集中查找对应的此对象
     */
    fun fromThisGetFoodData(database: SQLiteDatabase? = null): FoodIngredientsData? {
        return FoodIngredientsData.getInstanceFromId(
            database?: sqlController,
            this.food_id
        )
    }

    /**
     * 根据列名在此对象中获取成分表中的数值
     * 这里面集成了转换为100的转换和单位的转换
     */
    fun fromNameGetElement(elementName: String): Double {
        // A zero quantity is replaced by 1.0 on the object itself, so this call also changes
        // food_value.
        this.food_value = if(this.food_value == 0.0) 1.0 else this.food_value

        // Always reads from the default database. A food with no data yields 0.0 for every
        // element.
        val foodIngredientsData: FoodIngredientsData = this.fromThisGetFoodData()?: return 0.0
        var out: Double = foodIngredientsData.fromNameGetElement(elementName)

        // The element value is taken per 100 units of the food, then scaled by the unit conversion
        // and the quantity. For example, 20 per 100, a conversion of 1.0 and a quantity of 50 give
        // 20 × 1.0 × 50 / 100 = 10.
        out *= FoodIngredientsExpandUnit.fromFoodIdAndUnitGetConversion(null, this.food_id, this.food_unit)
        out *= this.food_value
        out /= 100.0

        return out
    }

    companion object {
        /**
         * Advances the cursor one row and reads columns 0 to 10 by position. It returns null once
         * rows run out.
         */
        private fun getInstance(cursor: Cursor): CookbookFoodPart? {
            if (cursor.moveToNext()) {
                val server_id = cursor.getLong(0)
                val client_id = cursor.getInt(1)
                val creator_user_id = cursor.getInt(2)
                val create_date = cursor.getDate(3)
                val change_date = cursor.getDate(4)
                val data_state = cursor.getDataState(5)
                val is_delete = cursor.getBoolean(6)
                val cookbook_id = cursor.getInt(7)
                val food_id = cursor.getInt(8)
                val food_value = cursor.getDouble(9)
                val food_unit = cursor.getString(10)
                return CookbookFoodPart(
                    server_id,
                    client_id,
                    creator_user_id,
                    create_date,
                    change_date,
                    data_state,
                    is_delete,
                    cookbook_id,
                    food_id,
                    food_value,
                    food_unit
                )
            }
            return null
        }

        private fun getAllInstance(cursor: Cursor): List<CookbookFoodPart> {
            val returnList: MutableList<CookbookFoodPart> = mutableListOf()
            while (true){
                // The loop stops at the first null from getInstance, so it drains every remaining
                // row. An empty result gives an empty list.
                returnList.add(getInstance(cursor) ?: break)
            }
            return returnList
        }

        /**
         * 从数据库中获取所有与 DataState的NO_SYNC数据(获取所有未提交的数据)
         */
        fun getAllInstanceFromNoSync(database: SQLiteDatabase? = null): List<CookbookFoodPart>{
            (database?: sqlController).rawQuery(getAllInstanceFromNoSyncSql, null).use { cursor ->
                return this.getAllInstance(cursor)
            }
        }

        /**
         * 创建一份默认的左右属性都为默认值的对象(这个对象不一定在数据库中)
         */
        fun createDefaultInstance(
            userBasisData: UserBasisData,
            cookbook_id: Int,
            food_id: Int,
            food_value: Double,
            food_unit:String
        ): CookbookFoodPart{
            // Both ids are -1 and both dates are the current time, so a later insert numbers the
            // row itself.
            return CookbookFoodPart(
                -1,
                -1,
                userBasisData.user_id,
                Date(),
                Date(),
                DataState.CREATE_NO_SYNC,
                false,
                cookbook_id,
                food_id,
                food_value,
                food_unit
            )
        }

        /**
         * Returns every line of one cookbook, or an empty list when it has none.
         */
        fun fromCookbookIdGetInstance(database: SQLiteDatabase? = null, id: Int): List<CookbookFoodPart>{
            executeQuery(
                database?: sqlController,
                fromCookbookIdGetInstanceSql,
                listOf(id)
            ).use { cursor ->
                return this.getAllInstance(cursor)
            }
        }

        /**
         * Reads the first row of the client_id descending query. An empty table gives 0, so the
         * first inserted id is 1.
         */
        fun getMaxClientId(database: SQLiteDatabase? = null): Int {
            (database?: sqlController)
                .rawQuery(getMaxClientIdSql, null)
                .use { cursor ->
                    if(cursor.moveToNext())
                        return cursor.getInt(0)
                    return 0
                }
        }
    }
}
