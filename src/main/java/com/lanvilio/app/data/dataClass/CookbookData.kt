/*
 * Keeps user-made recipes and their nutrient totals in the cookbook_data SQLite table. Companion
 * functions run queries and turn cursors into objects through getInstance, which maps columns by
 * position, so the table's column order must follow the constructor order. Instance methods write
 * the object back, and insert falls through to update when a row with the same client_id exists.
 * allFieldList supplies the values in that same order for both insert and update. updateNutrition
 * recomputes each nutrient as a sum over the recipe's CookbookFoodPart rows, and delete only marks
 * the row as deleted and unsynced.
 */
package com.lanvilio.app.data.dataClass

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.data.nutritionList
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.interface_.Food
import com.lanvilio.app.util.ToJson
import com.lanvilio.app.util.executeQuery
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getBoolean
import com.lanvilio.app.util.getDataState
import com.lanvilio.app.util.getDate
import java.util.Date

/**
 * Used in insertSql, the statement that insert binds its values to. The queries in the class spell
 * out cookbook_data literally, so renaming the table means changing both places.
 */
private const val tableName = "cookbook_data"

/**
 * 从[CookbookData]表里获取所有的数据
 */
private const val getAllInstanceSql: String = "select * from $tableName"

/**
 * 从[CookbookData]表里获取本人所做的所有菜谱
 */
private const val getMyCookbookDataSql: String = "select * from $tableName where creator_user_id != 0;"

/**
 * 在[CookbookData]中查到数据个数
 */
private const val getCookbookDataCountSql = "select count(client_id) from $tableName;"

/**
 * 从[CookbookData]中查询未同步的所有数据
 */
private const val getAllInstanceFromNoSyncSql: String = "select * from $tableName where data_state != '已同步';"

/**
 * 在cookbook_name模糊匹配对应的数据，
 *
 * 第一个匹配项是，数据名称
 *
 * 第二个匹配项是，最大返回的数据个数
 */
private const val searchFoodSql: String = "select * from $tableName where cookbook_name like ? limit 0, ?;"

/**
 * 根据client_id从数据库中获取一行数据的sql语句
 */
private const val getInstanceFromIdSql: String = "select * from $tableName where client_id = ?;"

/**
 * 根据client_id更新一行数据
 */
private const val updateSql: String = "update $tableName set " +
        "server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, " +
        "data_state = ?, is_delete = ?," +
        " cookbook_name = ?, cookbook_summary = ?, cookbook_production_steps = ?, cookbook_remark = ?, cookbook_image_md5 = ?," +
        " energy_kcal = ?, protein_g = ?, fat_g = ?, carbohydrate_g = ?, dietary_fiber_g = ?," +
        " carotene_mcg = ?, cholesterol_mg = ?, niacin_mg = ?," +
        " vitamin_a_mcg = ?, vitamin_b1_mg = ?, vitamin_b2_mg = ?, vitamin_c_mg = ?, vitamin_e_mg = ?," +
        " element_ca_mg = ?, element_p_mg = ?, element_k_mg = ?, element_na_mg = ?, element_mg_mg = ?," +
        " element_fe_mg = ?, element_zn_mg = ?, element_cu_mg = ?, element_mn_mg = ?, element_se_mg = ?" +
        " where client_id = ?;"

/**
 * 是否已经存在此数据
 */
private const val isExistSql: String = "select * from $tableName where client_id = ?;"


/**
 * 根据 cookbook_name 精确查询
 */
private const val getInstanceFromNameSql: String = "select * from $tableName where cookbook_name=?;"

/**
 * 获取client_id的最大值
 */
private const val getMaxClientIdSql: String = "select client_id from $tableName order by client_id desc limit 0, 1;"

/**
 * 统计某一营养元素小于给定值的数据个数
 */
private const val getLowerNutritionCountSql = "select count(client_id) from $tableName where %s < ?;"

/**
 * 插入一行数据
 */
private val insertSql = "insert into $tableName values ( ${
    run {
        val list = mutableListOf<String>()
        for (i in 0 until CookbookData::class.java.declaredFields.size - 1) list.add("?")
        list
    }.joinToString(", ")
});"

/**
 * Field order matters. getInstance reads columns 0 to 34 and allFieldList emits values in this
 * same order, so a new property needs a column, a cursor index, a list entry and an assignment in
 * update's SQL. Every nutrient except energy_kcal defaults to 0.0.
 */
data class CookbookData(
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    var cookbook_name: String,
    var cookbook_summary: String,
    var cookbook_production_steps: String,
    var cookbook_remark: String,
    var cookbook_image_md5: String,
    override var energy_kcal: Double,
    override var protein_g: Double = 0.0,
    override var fat_g: Double = 0.0,
    override var carbohydrate_g: Double = 0.0,
    override var dietary_fiber_g: Double = 0.0,
    override var carotene_mcg: Double = 0.0,
    override var cholesterol_mg: Double = 0.0,
    override var niacin_mg: Double = 0.0,
    override var vitamin_a_mcg: Double = 0.0,
    override var vitamin_b1_mg: Double = 0.0,
    override var vitamin_b2_mg: Double = 0.0,
    override var vitamin_c_mg: Double = 0.0,
    override var vitamin_e_mg: Double = 0.0,
    override var element_ca_mg: Double = 0.0,
    override var element_p_mg: Double = 0.0,
    override var element_k_mg: Double = 0.0,
    override var element_na_mg: Double = 0.0,
    override var element_mg_mg: Double = 0.0,
    override var element_fe_mg: Double = 0.0,
    override var element_zn_mg: Double = 0.0,
    override var element_cu_mg: Double = 0.0,
    override var element_mn_mg: Double = 0.0,
    override var element_se_mg: Double = 0.0
) : ToJson, Food {
    companion object {
        /**
         * Moves the cursor one row forward and builds an object from columns 0 to 34. It returns
         * null when no row remains, which ends the loop in getAllInstance(cursor).
         */
        private fun getInstance(cursor: Cursor): CookbookData? {
            if (cursor.moveToNext()) {
                val server_id = cursor.getLong(0)
                val client_id = cursor.getInt(1)
                val creator_user_id = cursor.getInt(2)
                val create_date = cursor.getDate(3)
                val change_date = cursor.getDate(4)
                val data_state = cursor.getDataState(5)
                val is_delete = cursor.getBoolean(6)
                val cookbook_name = cursor.getString(7)
                val cookbook_summary = cursor.getString(8)
                val cookbook_production_steps = cursor.getString(9)
                val cookbook_remark = cursor.getString(10)
                val cookbook_image_md5 = cursor.getString(11)

                // Columns 12 to 34 hold the Food nutrient values, in the order of the
                // constructor's nutrient parameters.
                val energy_kcal = cursor.getDouble(12)
                val protein_g =  cursor.getDouble(13)
                val fat_g =  cursor.getDouble(14)
                val carbohydrate_g =  cursor.getDouble(15)
                val dietary_fiber_g =  cursor.getDouble(16)
                val carotene_mcg =  cursor.getDouble(17)
                val cholesterol_mg =  cursor.getDouble(18)
                val niacin_mg =  cursor.getDouble(19)
                val vitamin_a_mcg =  cursor.getDouble(20)
                val vitamin_b1_mg =  cursor.getDouble(21)
                val vitamin_b2_mg =  cursor.getDouble(22)
                val vitamin_c_mg =  cursor.getDouble(23)
                val vitamin_e_mg =  cursor.getDouble(24)
                val element_ca_mg =  cursor.getDouble(25)
                val element_p_mg =  cursor.getDouble(26)
                val element_k_mg =  cursor.getDouble(27)
                val element_na_mg =  cursor.getDouble(28)
                val element_mg_mg =  cursor.getDouble(29)
                val element_fe_mg =  cursor.getDouble(30)
                val element_zn_mg =  cursor.getDouble(31)
                val element_cu_mg =  cursor.getDouble(32)
                val element_mn_mg =  cursor.getDouble(33)
                val element_se_mg =  cursor.getDouble(34)

                return CookbookData(
                    server_id,
                    client_id,
                    creator_user_id,
                    create_date,
                    change_date,
                    data_state,
                    is_delete,
                    cookbook_name,
                    cookbook_summary,
                    cookbook_production_steps,
                    cookbook_remark,
                    cookbook_image_md5,
                    energy_kcal,
                    protein_g,
                    fat_g,
                    carbohydrate_g,
                    dietary_fiber_g,
                    carotene_mcg,
                    cholesterol_mg,
                    niacin_mg,
                    vitamin_a_mcg,
                    vitamin_b1_mg,
                    vitamin_b2_mg,
                    vitamin_c_mg,
                    vitamin_e_mg,
                    element_ca_mg,
                    element_p_mg,
                    element_k_mg,
                    element_na_mg,
                    element_mg_mg,
                    element_fe_mg,
                    element_zn_mg,
                    element_cu_mg,
                    element_mn_mg,
                    element_se_mg
                )
            } else {
                return null
            }
        }

        private fun getAllInstance(cursor: Cursor): List<CookbookData> {
            val returnData = mutableListOf<CookbookData>()
            while (true) {
                val foodData = getInstance(cursor)
                // The break inside the elvis stops at the first null, so the list holds every
                // remaining row of the cursor.
                returnData.add(foodData ?: break)
            }
            return returnData
        }

        /**
         * No filter is applied, so rows with is_delete set are returned too.
         */
        fun getAllInstance(database: SQLiteDatabase? = null): List<CookbookData> {
            (database ?: sqlController).rawQuery("select * from cookbook_data", null).use { cursor ->
                return getAllInstance(cursor)
            }
        }

        /**
         * Keeps every row whose stored data_state text differs from the literal in the query.
         */
        fun getAllInstanceFromNoSync(database: SQLiteDatabase? = null): List<CookbookData> {
            return (database ?: sqlController).rawQuery("select * from cookbook_data where data_state != '已同步';", null).use { cursor ->
                return getAllInstance(cursor)
            }
        }

        /**
         * Builds an unsaved recipe owned by the given user. Both ids are -1, the texts are blank,
         * every nutrient is 0.0 and the state is CREATE_NO_SYNC. The -1 client_id is the marker
         * that insert replaces with a fresh id.
         */
        fun createDefaultInstance(userBasisData: UserBasisData): CookbookData {
            return CookbookData(
                -1, -1, userBasisData.user_id, Date(), Date(),
                DataState.CREATE_NO_SYNC, false, "", "", "", "", "", 0.0
            )
        }

        /**
         * Returns the row with this client_id, or null when there is none.
         */
        fun getInstanceFromId(database: SQLiteDatabase? = null, id: Int): CookbookData? {
            val selectSql = "select * from cookbook_data where client_id = ?;"
            return (database ?: sqlController).rawQuery(selectSql, arrayOf(id.toString())).use { cursor ->
                return getInstance(cursor)
            }
        }

        /**
         * This is an exact name match. When several rows share a name, only the first one the
         * cursor yields is returned.
         */
        fun getInstanceFromName(database: SQLiteDatabase? = null, cookbookName: String): CookbookData? {
            val selectSql = "select * from cookbook_data where cookbook_name=?;"
            executeQuery(database ?: sqlController, selectSql, listOf(cookbookName)).use { cursor ->
                return getInstance(cursor)
            }
        }

        fun searchFood(database: SQLiteDatabase? = null, searchString: String, number: Int): List<CookbookData> {
            val sql = "select * from cookbook_data where cookbook_name like ? limit 0, ?;"
            // The term is wrapped in % so it matches anywhere in cookbook_name; for example, egg
            // matches fried egg rice. limit 0, number returns at most number rows, counted from
            // the first.
            executeQuery(database ?: sqlController, sql, listOf("%$searchString%", number)).use { cursor ->
                return getAllInstance(cursor)
            }
        }

        fun getMyCookbookData(database: SQLiteDatabase? = null): List<CookbookData> {
            // Keeps every row whose creator_user_id is not 0.
            val sqlString = "select * from cookbook_data where creator_user_id != 0;"
            executeQuery(database ?: sqlController, sqlString).use { cursor ->
                return CookbookData.getAllInstance(cursor)
            }
        }

        fun getCookbookDataCount(database: SQLiteDatabase? = null): Int {
            val sqlString = "select count(client_id) from cookbook_data;"
            // A count query yields one row even on an empty table, so the 0 branch only guards a
            // cursor with no row.
            executeQuery(database ?: sqlController, sqlString).use { cursor ->
                if (cursor.moveToNext()) {
                    return cursor.getInt(0)
                } else {
                    return 0
                }
            }
        }

        // Counts the cookbooks whose value of the given nutrient is below value
        @Throws(Exception::class)
        fun getLowerNutritionCount(database: SQLiteDatabase? = null, nutritionName: String, value: Double): Int {
            // Column names cannot be bound as parameters, so the key from Food.getStringSqlKey is
            // formatted into the SQL text while the threshold is bound. Example: if the key is
            // protein_g and value is 10.0, the query counts rows where protein_g < 10.0.
            val name = Food.getStringSqlKey(nutritionName)
            val sql = String.format("select count(client_id) from cookbook_data where %s < ?;", name)
            (database ?: sqlController).rawQuery(sql, arrayOf(value.toString())).use { cursor ->
                if (cursor.moveToNext()) {
                    return cursor.getInt(0)
                } else {
                    return 0
                }
            }
        }

        fun getMaxClientId(database: SQLiteDatabase? = null): Int {
            // Sorts descending and takes one row, giving the largest client_id, or 0 for an empty
            // table. insert adds 1 to this, so the first recipe in an empty table gets 1.
            return (database?: sqlController).rawQuery("select client_id from cookbook_data order by client_id desc limit 0, 1;", null).use { cursor ->
                if (cursor.moveToNext()) {
                    cursor.getInt(0)
                } else {
                    0
                }
            }
        }
    }

    /**
     * Lists the values in column order, 35 in all. update appends client_id as a 36th value for
     * its where clause.
     */
    private fun allFieldList(): List<Any> {
        return listOf(
            this.server_id, this.client_id, this.creator_user_id, this.create_date, this.change_date,
            this.data_state, this.is_delete, this.cookbook_name, this.cookbook_summary, this.cookbook_production_steps,
            this.cookbook_remark, this.cookbook_image_md5, this.energy_kcal, this.protein_g, this.fat_g, this.carbohydrate_g,
            this.dietary_fiber_g, this.carotene_mcg, this.cholesterol_mg, this.niacin_mg, this.vitamin_a_mcg, this.vitamin_b1_mg,
            this.vitamin_b2_mg, this.vitamin_c_mg, this.vitamin_e_mg, this.element_ca_mg, this.element_p_mg, this.element_k_mg,
            this.element_na_mg, this.element_mg_mg, this.element_fe_mg, this.element_zn_mg, this.element_cu_mg,
            this.element_mn_mg, this.element_se_mg
        )
    }

    fun insert(database: SQLiteDatabase? = null) {
        // An existing client_id turns insert into a full update, so calling insert twice leaves a
        // single row.
        if (isExist(database)) {
            this.update(database)
            return
        }

        // Only the -1 marker gets a new id; with a largest stored id of 7, this object becomes 8.
        // The new id is written into the object itself, so later update or delete calls find the
        // row.
        if (this.client_id == -1) {
            this.client_id = getMaxClientId(database) + 1
        }

        // insertSql has one placeholder for each declared field of the class, minus one. That
        // count has to equal the 35 values from allFieldList.
        executeSQL(database?: sqlController, insertSql, allFieldList())
    }

    fun update(database: SQLiteDatabase? = null) {
        val sqlString = "update cookbook_data set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, " +
                "change_date = ?, data_state = ?, is_delete = ?, cookbook_name = ?, cookbook_summary = ?, " +
                "cookbook_production_steps = ?, cookbook_remark = ?, cookbook_image_md5 = ?, energy_kcal = ?, " +
                "protein_g = ?, fat_g = ?, carbohydrate_g = ?, dietary_fiber_g = ?, carotene_mcg = ?, " +
                "cholesterol_mg = ?, niacin_mg = ?, vitamin_a_mcg = ?, vitamin_b1_mg = ?, vitamin_b2_mg = ?, " +
                "vitamin_c_mg = ?, vitamin_e_mg = ?, element_ca_mg = ?, element_p_mg = ?, element_k_mg = ?, " +
                "element_na_mg = ?, element_mg_mg = ?, element_fe_mg = ?, element_zn_mg = ?, element_cu_mg = ?, " +
                "element_mn_mg = ?, element_se_mg = ? where client_id = ?;"
        // client_id is bound twice, once as a set value and once in the where clause. The row
        // updated is therefore the one matching the object's present id.
        executeSQL(database?: sqlController, sqlString, allFieldList() + this.client_id)
    }

    fun isExist(database: SQLiteDatabase? = null): Boolean {
        val sqlString = "select * from cookbook_data where client_id = ?;"
        // Returns true when at least one row has this client_id.
        executeQuery(database?: sqlController, sqlString, listOf(this.client_id)).use { cursor ->
            return cursor.moveToNext()
        }
    }

    /**
     * Soft delete: the row stays, with is_delete set to true and data_state reset to
     * CREATE_NO_SYNC. update is called without a database, so this always writes through
     * sqlController.
     */
    fun delete() {
        this.data_state = DataState.CREATE_NO_SYNC
        this.is_delete = true
        this.update()
    }

    fun updateNutrition(database: SQLiteDatabase? = null) {
        // Each name in nutritionList is recomputed from this recipe's parts and set on this object
        // only. Nothing reaches the table until update or insert runs.
        for (i in nutritionList) {
            this.fromNameSetElement(i, this.fromNamePartGetElement(database, i))
        }
    }

    private fun fromNamePartGetElement(database: SQLiteDatabase? = null, elementName: String): Double {
        var nutritionElement: Double = 0.0
        // Parts are looked up by this client_id, so the id must be assigned first. Example: parts
        // giving 3.0 and 4.5 for a nutrient yield 7.5, and a recipe with no parts yields 0.0.
        for (e in CookbookFoodPart.fromCookbookIdGetInstance(database, this.client_id)) {
            nutritionElement += e.fromNameGetElement(elementName)
        }
        return nutritionElement
    }
}
