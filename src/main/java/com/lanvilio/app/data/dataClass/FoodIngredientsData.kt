/*
 * Stores food ingredient records in the food_ingredients_data table, each with descriptive columns
 * and 23 nutrient amounts. An object maps to a 36-column row by position: allFieldList gives the
 * write order, and getInstance reads the same order back by index. insert chooses between an
 * update and a new row by client_id, and assigns the next free id when client_id is -1, the value
 * createDefaultInstance sets. The companion lookups filter by name, id, creator, category or sync
 * state, and each opens a cursor on the given database or sqlController and closes it through use.
 */
package com.lanvilio.app.data.dataClass

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.enumClass.FoodBasisUnitState
import com.lanvilio.app.data.interface_.Food
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.util.ToJson
import com.lanvilio.app.util.executeQuery
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getBoolean
import com.lanvilio.app.util.getDataState
import com.lanvilio.app.util.getDate
import com.lanvilio.app.util.getFoodBasisUnitState
import java.util.Date

private val tableName = "food_ingredients_data"
private val getInstanceFromNameSql = "select * from $tableName where food_name=?;"
private val getInstanceFromIdSql = "select * from $tableName where client_id=? and data_state = '\u5df2\u540c\u6b65';"
private val getLowerNutritionCountSql =
    "select count(client_id) from $tableName where %s < ?;"
private val getFoodDataCountSql: String = "select count(client_id) from $tableName;"
private val isExistSql = "select * from $tableName where client_id = ?;"
private val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"
private val updateSql =
    "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, food_name = ?, food_clazz = ?, food_basis_unit = ?, food_recommend_info = ?, food_image_md5 = ?, food_element_image_md5 = ?, energy_kcal = ?, protein_g = ?, fat_g = ?, carbohydrate_g = ?, dietary_fiber_g = ?, carotene_mcg = ?, cholesterol_mg = ?, niacin_mg = ?, vitamin_a_mcg = ?, vitamin_b1_mg = ?, vitamin_b2_mg = ?, vitamin_c_mg = ?, vitamin_e_mg = ?, element_ca_mg = ?, element_p_mg = ?, element_k_mg = ?, element_na_mg = ?, element_mg_mg = ?, element_fe_mg = ?, element_zn_mg = ?, element_cu_mg = ?, element_mn_mg = ?, element_se_mg = ? where client_id = ?;"
private val searchFoodAndClazzSql = "select * from $tableName where food_name like ? and food_clazz = ? and data_state == '\u5df2\u540c\u6b65';"
private val searchFoodSql = "select * from $tableName where food_name like ? and data_state = '\u5df2\u540c\u6b65' limit 0, ?;"
private val getMyFoodDataSql = "select * from $tableName where creator_user_id = ? and data_state != '\u5220\u9664\u672a\u540c\u6b65';"
private val getAllInstanceFromNoSyncSql = "select * from $tableName where data_state != '\u5df2\u540c\u6b65';"

// One placeholder per column; the declared fields include the companion object, hence the - 1
private val insertSql = "insert into $tableName values ( ${List(FoodIngredientsData::class.java.declaredFields.size - 1) { "?" }.joinToString(", ")});"

/**
 * The nutrient fields override Food. Only energy_kcal has no default, so every caller must pass
 * it.
 */
data class FoodIngredientsData(
    var server_id: Long,                        // 服务器序号
    var client_id: Int,                         // 在使用本地数据库时用的序号，服务器序号在服务器上用
    var creator_user_id: Int,                   // 创建用户的客户端序号
    var create_date: Date,                      // 创建事件
    var change_date: Date,                      // 最后一次变更时间
    var data_state: DataState,                  // 最后一次数据同步的状态  创建未同步、更新未同步、删除未同步、已同步
    var is_delete: Boolean,                     // 是否已经删除，用于处理 创建未同步、更新未同步、删除未同步、已同步
    var food_name: String,                      // 食材名称

    var food_clazz: String,                     // 食材类别
    var food_basis_unit: FoodBasisUnitState,    // 食材基准单位
    var food_recommend_info: String,            // 食材推荐信息
    var food_image_md5: String,                 // 食材图片Md5
    var food_element_image_md5: String,         // 食材营养素占比图 Md5

    override var energy_kcal: Double,           // 索引0：kcal，能量单位
    override var protein_g: Double = 0.0,       // 索引1：g，蛋白质
    override var fat_g: Double = 0.0,           // 索引2：g，脂肪
    override var carbohydrate_g: Double = 0.0,  // 索引3：g，碳水化合物
    override var dietary_fiber_g: Double = 0.0, // 索引4：g，膳食纤维
    override var carotene_mcg: Double = 0.0,    // 索引5：微克，胡萝卜素
    override var cholesterol_mg: Double = 0.0,  // 索引6：mg，胆固醇
    override var niacin_mg: Double = 0.0,       // 索引7：mg，烟酸
    override var vitamin_a_mcg: Double = 0.0,   // 索引8：微克，维生素A
    override var vitamin_b1_mg: Double = 0.0,   // 索引9：mg，维生素B1
    override var vitamin_b2_mg: Double = 0.0,   // 索引10：mg，维生素B2
    override var vitamin_c_mg: Double = 0.0,    // 索引11：mg，维生素C
    override var vitamin_e_mg: Double = 0.0,    // 索引12：mg，维生素E
    override var element_ca_mg: Double = 0.0,   // 索引13：mg，元素钙
    override var element_p_mg: Double = 0.0,    // 索引14：mg，元素磷
    override var element_k_mg: Double = 0.0,    // 索引15：mg，元素钾
    override var element_na_mg: Double = 0.0,   // 索引16：mg，元素钠
    override var element_mg_mg: Double = 0.0,   // 索引17：mg，元素镁
    override var element_fe_mg: Double = 0.0,   // 索引18：mg，元素铁
    override var element_zn_mg: Double = 0.0,   // 索引19：mg，元素锌
    override var element_cu_mg: Double = 0.0,   // 索引20：mg，元素铜
    override var element_mn_mg: Double = 0.0,   // 索引21：mg，元素锰
    override var element_se_mg: Double = 0.0    // 索引22：mg，元素硒
): ToJson, Food {
    // The list is built again on each access. Because this property has only a getter and no
    // backing field, it does not add to the declaredFields count that insertSql depends on. It
    // holds 13 descriptive values followed by the 23 nutrients, 36 in all, in table column order.
    private val allFieldList: List<Any> get() {
        return listOf(server_id, client_id, creator_user_id, create_date, change_date,
            data_state, is_delete, food_name, food_clazz, food_basis_unit,
            food_recommend_info, food_image_md5, food_element_image_md5, energy_kcal, protein_g, fat_g,
            carbohydrate_g, dietary_fiber_g, carotene_mcg, cholesterol_mg, niacin_mg, vitamin_a_mcg,
            vitamin_b1_mg, vitamin_b2_mg, vitamin_c_mg, vitamin_e_mg, element_ca_mg, element_p_mg,
            element_k_mg, element_na_mg, element_mg_mg, element_fe_mg, element_zn_mg,
            element_cu_mg, element_mn_mg, element_se_mg)
    }

    fun insert(database: SQLiteDatabase? = null) {
        if (isExist(database = database)) update(database = database)
        else {
            // A client_id of -1 means no id is assigned yet. If the highest stored client_id is
            // 41, the new row gets 42; an empty table gives 1.
            if (this.client_id == -1) this.client_id = getMaxClientId(database = database) + 1
            executeSQL(sqlDatabase = database?:sqlController,
                sqlString = insertSql,
                fieldValuesList = this.allFieldList
            )
        }
    }
    fun update(database: SQLiteDatabase? = null) {
        // The SQL has 36 SET placeholders and one for WHERE, so the bound list is allFieldList
        // followed by client_id again, 37 values. The row is found by the current client_id, and
        // client_id is written back with the same value.
        executeSQL(sqlDatabase = database?:sqlController,
            sqlString = "update food_ingredients_data set " +
                        "server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, " +
                        "change_date = ?, data_state = ?, is_delete = ?, food_name = ?, " +
                        "food_clazz = ?, food_basis_unit = ?, food_recommend_info = ?, food_image_md5 = ?, " +
                        "food_element_image_md5 = ?, energy_kcal = ?, protein_g = ?, " +
                        "fat_g = ?, carbohydrate_g = ?, dietary_fiber_g = ?, carotene_mcg = ?, " +
                        "cholesterol_mg = ?, niacin_mg = ?, vitamin_a_mcg = ?, vitamin_b1_mg = ?, " +
                        "vitamin_b2_mg = ?, vitamin_c_mg = ?, vitamin_e_mg = ?, element_ca_mg = ?, " +
                        "element_p_mg = ?, element_k_mg = ?, element_na_mg = ?, element_mg_mg = ?, " +
                        "element_fe_mg = ?, element_zn_mg = ?, element_cu_mg = ?, element_mn_mg = ?, " +
                        "element_se_mg = ? where client_id = ?;",
            fieldValuesList = this.allFieldList + listOf(this.client_id)
        )
    }
    fun isExist(database: SQLiteDatabase? = null): Boolean {
        // use closes the cursor before the non-local return reports whether any row matched.
        executeQuery(sqlDatabase = database?:sqlController,
            sqlString = "select * from food_ingredients_data where client_id = ?;",
            fieldValuesList = listOf(this.client_id)
        ).use { return it.moveToNext() }
    }
    // The row is kept and written again with is_delete set. Because no database is passed to
    // update, this always writes through sqlController.
    fun delete() {
        this.data_state = DataState.CREATE_NO_SYNC // 等待同步，如果已经存在于服务器的需要删除
        this.is_delete = true   // 用于在同步时处理
        this.update()
    }

    companion object {
        /**
         * Reads the next row and maps columns 0 to 35 by index, in allFieldList order. Returns
         * null once the cursor has no rows left.
         */
        private fun getInstance(cursor: Cursor): FoodIngredientsData? {
            if (cursor.moveToNext()) return FoodIngredientsData(
                cursor.getLong(0), cursor.getInt(1), cursor.getInt(2),
                cursor.getDate(3), cursor.getDate(4), cursor.getDataState(5),
                cursor.getBoolean(6), cursor.getString(7), cursor.getString(8),
                cursor.getFoodBasisUnitState(9), cursor.getString(10), cursor.getString(11), cursor.getString(12),
                cursor.getDouble(13), cursor.getDouble(14), cursor.getDouble(15), cursor.getDouble(16),
                cursor.getDouble(17), cursor.getDouble(18), cursor.getDouble(19), cursor.getDouble(20),
                cursor.getDouble(21), cursor.getDouble(22), cursor.getDouble(23), cursor.getDouble(24),
                cursor.getDouble(25), cursor.getDouble(26), cursor.getDouble(27), cursor.getDouble(28),
                cursor.getDouble(29), cursor.getDouble(30), cursor.getDouble(31), cursor.getDouble(32),
                cursor.getDouble(33), cursor.getDouble(34), cursor.getDouble(35)
            ) else return null
        }
        private fun getAllInstance(cursor: Cursor): List<FoodIngredientsData> {
            val dataList: MutableList<FoodIngredientsData> = mutableListOf()
            // The first null from getInstance breaks the loop, so an empty cursor gives an empty
            // list.
            do {
                dataList.add(getInstance(cursor) ?: break)
            } while (true)
            return dataList
        }
        fun getAllInstanceFromNoSync(database: SQLiteDatabase? = null): List<FoodIngredientsData> {
            // Returns every row whose data_state is not '已同步', including rows marked with
            // is_delete.
            val sql = "select * from food_ingredients_data where data_state != '已同步';"
            (database?:sqlController).rawQuery(sql, null).use { return getAllInstance(it) }
        }
        fun getInstanceFromId(database: SQLiteDatabase? = null,
                              id: Int): FoodIngredientsData? {
            // Matches only rows whose data_state is '已同步', so a record still waiting to sync
            // returns null even when its client_id exists.
            executeQuery(sqlDatabase = database?:sqlController,
                sqlString = "select * from food_ingredients_data where client_id=? and data_state = '已同步';",
                fieldValuesList = listOf(id)
            ).use { return getInstance(it) }
        }
        /**
         * Matches the name exactly and does not filter by state. When several rows share the name,
         * only the first is returned.
         */
        fun getInstanceFromName(database: SQLiteDatabase? = null,
                                food_name: String): FoodIngredientsData? {
            (database?:sqlController).rawQuery("select * from food_ingredients_data " +
                    "where food_name=?;", arrayOf(food_name)).use { return getInstance(it) }
        }

        fun createDefaultInstance(
            userBasisData: UserBasisData,
            food_name: String,
            food_clazz: String,
            food_basis_unit: FoodBasisUnitState,
            food_recommend_info: String,
            food_image_md5: String
        ): FoodIngredientsData {
            // Both ids are -1, so insert assigns client_id. food_element_image_md5 is empty, and
            // every nutrient starts at 0.0: energy_kcal is set here and the rest come from their
            // defaults.
            return FoodIngredientsData(
                server_id = -1, client_id = -1,
                creator_user_id = userBasisData.user_id,
                create_date = Date(), change_date = Date(),
                data_state = DataState.CREATE_NO_SYNC,
                is_delete = false, food_name = food_name,
                food_clazz = food_clazz, food_basis_unit = food_basis_unit,
                food_recommend_info = food_recommend_info,
                food_image_md5 = food_image_md5, food_element_image_md5 = "", energy_kcal = 0.0
            )
        }

        fun searchFood(database: SQLiteDatabase? = null, searchString: String, number: Int = 1024): List<FoodIngredientsData> {
            // The search string is wrapped as a substring pattern, so "egg" binds as "%egg%", and
            // any % or _ inside it also act as LIKE wildcards. number limits the rows returned,
            // 1024 by default.
            executeQuery(sqlDatabase = database?:sqlController,
                sqlString = "select * from food_ingredients_data where food_name like ? and " +
                        "data_state = '已同步' limit 0, ?;",
                fieldValuesList = listOf("%" + searchString + "%", number)
            ).use { return getAllInstance(it) }
        }

        fun getMyFoodData(database: SQLiteDatabase? = null): List<FoodIngredientsData> {
            // With no current user there is no creator id to filter by, so the method returns an
            // empty list.
            val userData = UserBasisData.getInstance() ?: return listOf()
            // Returns the user's own records in every state except '删除未同步'.
            executeQuery(sqlDatabase = database?:sqlController,
                sqlString = "select * from food_ingredients_data " +
                        "where creator_user_id = ? and data_state != '删除未同步';",
                fieldValuesList = listOf(userData.user_id)
            ).use { return getAllInstance(it) }
        }

        /**
         * Uses the same substring match as searchFood, but food_clazz must equal clazz exactly and
         * there is no row limit.
         */
        fun searchFoodAndClazz(database: SQLiteDatabase? = null, queryText: String, clazz: String): List<FoodIngredientsData> {
            (database?:sqlController).rawQuery("select * from food_ingredients_data where food_name like ? and " +
                    "food_clazz = ? and data_state == '已同步';",
                arrayOf("%" + queryText + "%", clazz)).use { return getAllInstance(it) }
        }
        
        /**
         * count always returns one row, so the 0 fallback only covers an empty cursor. Rows are
         * counted whatever their state.
         */
        fun getFoodDataCount(database: SQLiteDatabase? = null): Int {
            (database?:sqlController).rawQuery("select count(client_id) from food_ingredients_data;",
                null).use { return if (it.moveToNext()) it.getInt(0) else 0 }
        }

        @Throws(Exception::class)
        fun getLowerNutritionCount(database: SQLiteDatabase? = null, nutritionName: String, value: Double): Int {
            // A column name cannot be bound as a parameter, so the key from Food.getStringSqlKey
            // is formatted into the SQL text while the threshold stays bound.
            val sqlKey = Food.getStringSqlKey(nutritionName)
            // The value is bound as its string form, for example 12.5 as "12.5", and only rows
            // strictly below it are counted.
            val queryString = String.format("select count(client_id) from food_ingredients_data where %s < ?;", sqlKey)
            (database?:sqlController).rawQuery(queryString, arrayOf(value.toString())).use {
                return if (it.moveToNext()) it.getInt(0) else 0
            }
        }

        /**
         * Returns the highest client_id, or 0 for an empty table; insert adds 1 to this value.
         */
        fun getMaxClientId(database: SQLiteDatabase? = null): Int {
            (database?:sqlController).rawQuery("select client_id from food_ingredients_data order by client_id desc limit 0, 1;",
                null).use { return if (it.moveToNext()) it.getInt(0) else 0 }
        }
    }
}
