/*
 * Holds the daily nutrient needs per age and sex in the user_body_element_needs table and computes
 * a user's daily energy target. getInstance reads the current UserBasisData, derives age and sex
 * from it, and returns the matching needs row; fromNameGetElement then picks one nutrient from
 * that row by its Chinese name. getOneDayEnergy chains getBEE, getTEE and calculateAims over the
 * profile and a UserHistoryBodyData weight. getMealDistribution and getNutritionDistribution then
 * split that figure by meal or by nutrient class. Saving follows the same pattern as the other
 * tables: insert assigns the next client_id when it is -1, and update rewrites the row with the
 * same client_id.
 */
package com.lanvilio.app.data.dataClass

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.enumClass.SexState
import com.lanvilio.app.data.enumClass.WeightAimsState
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.util.ToJson
import com.lanvilio.app.util.executeQuery
import com.lanvilio.app.util.executeSQL
import com.lanvilio.app.util.getBoolean
import com.lanvilio.app.util.getDataState
import com.lanvilio.app.util.getDate
import com.lanvilio.app.util.getSexState
import java.util.Date

private const val tableName = "user_body_element_needs"

/**
 * 25 constructor properties plus the companion field make 26 declared fields, so 25 placeholders
 * are generated.
 */
private val insertSql = "insert into $tableName values ( ${List(UserBodyElementNeeds::class.java.declaredFields.size - 1) { "?" }.joinToString(", ") });"

private const val updateSql = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, user_age = ?, user_sex = ?, niacin_mg = ?, vitamin_a_mcg = ?, vitamin_b1_mg = ?, vitamin_b2_mg = ?, vitamin_c_mg = ?, vitamin_e_mg = ?, element_ca_mg = ?, element_p_mg = ?, element_k_mg = ?, element_na_mg = ?, element_mg_mg = ?, element_fe_mg = ?, element_zn_mg = ?, element_cu_mg = ?, element_mn_mg = ?, element_se_mg = ? where client_id = ?;"

private const val getInstanceSql = "select * from $tableName where user_age = ? and user_sex = ?;"

private const val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"

data class UserBodyElementNeeds (
    var server_id: Long,
    var client_id: Int,
    var creator_user_id: Int,
    var create_date: Date,
    var change_date: Date,
    var data_state: DataState,
    var is_delete: Boolean,
    val user_age: Int,
    val user_sex: SexState,
    val niacin_mg: Double,
    val vitamin_a_mcg: Double,
    val vitamin_b1_mg: Double,
    val vitamin_b2_mg: Double,
    val vitamin_c_mg: Double,
    val vitamin_e_mg: Double,
    val element_ca_mg: Double,
    val element_p_mg: Double,
    val element_k_mg: Double,
    val element_na_mg: Double,
    val element_mg_mg: Double,
    val element_fe_mg: Double,
    val element_zn_mg: Double,
    val element_cu_mg: Double,
    val element_mn_mg: Double,
    val element_se_mg: Double): ToJson {



    /**
     * Order must match the table columns, since insertSql binds these by position and
     * getInstance(cursor) reads them back by the same indices.
     */
    private fun allFieldList(): List<Any>{
        return listOf(
            this.server_id,
            this.client_id,
            this.creator_user_id,
            this.create_date,
            this.change_date,
            this.data_state,
            this.is_delete,
            this.user_age,
            this.user_sex,
            this.niacin_mg,
            this.vitamin_a_mcg,
            this.vitamin_b1_mg,
            this.vitamin_b2_mg,
            this.vitamin_c_mg,
            this.vitamin_e_mg,
            this.element_ca_mg,
            this.element_p_mg,
            this.element_k_mg,
            this.element_na_mg,
            this.element_mg_mg,
            this.element_fe_mg,
            this.element_zn_mg,
            this.element_cu_mg,
            this.element_mn_mg,
            this.element_se_mg
        )
    }

    /**
     * There is no existence check; after the first call client_id is no longer -1, so a repeat
     * call inserts again with the same client_id.
     */
    fun insert(database: SQLiteDatabase? = null){

        // With a stored maximum of 12 the new row gets 13, and an empty table gives 1; the id
        // stays on this object for later update calls.
        if (this.client_id == -1){
            this.client_id = getMaxClientId(database) + 1
        }
        executeSQL(
            database?:sqlController, insertSql, allFieldList()
        )

    }

    fun update(database: SQLiteDatabase? = null){
        // Binds the 25 values for the set list, then client_id for the where clause; rows with any
        // other client_id are left untouched.
        executeSQL(
            database?:sqlController,
            "update user_body_element_needs set " +
            "server_id = ?, " +
            "client_id = ?, " +
            "creator_user_id = ?, " +
            "create_date = ?, " +
            "change_date = ?, " +
            "data_state = ?, " +
            "is_delete = ?, " +
            "user_age = ?, " +
            "user_sex = ?, " +
            "niacin_mg = ?, " +
            "vitamin_a_mcg = ?, " +
            "vitamin_b1_mg = ?, " +
            "vitamin_b2_mg = ?, " +
            "vitamin_c_mg = ?, " +
            "vitamin_e_mg = ?, " +
            "element_ca_mg = ?, " +
            "element_p_mg = ?, " +
            "element_k_mg = ?, " +
            "element_na_mg = ?, " +
            "element_mg_mg = ?, " +
            "element_fe_mg = ?, " +
            "element_zn_mg = ?, " +
            "element_cu_mg = ?, " +
            "element_mn_mg = ?, " +
            "element_se_mg = ? " +
            "where client_id = ?;",
            allFieldList() + listOf(this.client_id))
    }

    /**
     * Vitamins B1 and B2 each accept two spellings; any name not listed throws a plain Exception
     * instead of returning 0, so callers must pass one of these exact strings.
     */
    fun fromNameGetElement(elementName: String): Double{
        return when (elementName){
            "维生素A" -> this.vitamin_a_mcg
            "维生素B1(硫胺素)", "维生素B1" -> this.vitamin_b1_mg
            "维生素B2(核黄素)", "维生素B2" -> this.vitamin_b2_mg
            "维生素C" -> this.vitamin_c_mg
            "维生素E" -> this.vitamin_e_mg
            "烟酸" -> this.niacin_mg
            "钙" -> this.element_ca_mg
            "磷" -> this.element_p_mg
            "镁" -> this.element_mg_mg
            "钠" -> this.element_na_mg
            "铁" -> this.element_fe_mg
            "锌" -> this.element_zn_mg
            "硒" -> this.element_se_mg
            "铜" -> this.element_cu_mg
            "锰" -> this.element_mn_mg
            "钾" -> this.element_k_mg
            else -> {
                throw Exception("没有这种元素: $elementName")
            }
        }
    }

    companion object{

        /**
         * Reads one row per call and returns null when the cursor is exhausted; the indices follow
         * allFieldList order.
         */
        private fun getInstance(cursor: Cursor): UserBodyElementNeeds?{
            return if (cursor.moveToNext()){
                UserBodyElementNeeds(
                    cursor.getLong(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    getDate(cursor, 3),
                    getDate(cursor, 4),
                    getDataState(cursor, 5),
                    getBoolean(cursor, 6),
                    cursor.getInt(7),
                    getSexState(cursor, 8),
                    cursor.getDouble(9),
                    cursor.getDouble(10),
                    cursor.getDouble(11),
                    cursor.getDouble(12),
                    cursor.getDouble(13),
                    cursor.getDouble(14),
                    cursor.getDouble(15),
                    cursor.getDouble(16),
                    cursor.getDouble(17),
                    cursor.getDouble(18),
                    cursor.getDouble(19),
                    cursor.getDouble(20),
                    cursor.getDouble(21),
                    cursor.getDouble(22),
                    cursor.getDouble(23),
                    cursor.getDouble(24)
                )
            }else null
        }

        fun getInstance(database: SQLiteDatabase? = null): UserBodyElementNeeds?{
            // The profile is the user_basis_data row with the highest client_id; without one, the
            // method returns null and runs no query.
            val basisData = UserBasisData.getInstance(database)
            return if (basisData != null) {
                // Age is recomputed from the birth date on each call, so the matched row can
                // change when the calendar year turns. If no row has that exact age and sex text,
                // null is returned. Sex is bound as its hintName.
                executeQuery(
                    database?:sqlController,
                    "select * from user_body_element_needs where user_age = ? and user_sex = ?;",
                    listOf(basisData.userAge, basisData.user_sex.hintName)

                ).use {
                    getInstance(it)
                }
            }else null
        }

        /**
         * Multiplying by 0.239 converts kJ to kcal. Because 18..30 is tested first, age 30 takes
         * that branch. Ages above 10240 throw, as do negative ages. For example,
         * a 25-year-old man weighing 70 gives (63*70+2896)*0.95*0.239 ≈ 1658.8.
         */
        private fun getBEE(
            userBasisData: UserBasisData,
            userHistoryBodyData: UserHistoryBodyData
        ): Double{
            return when(userBasisData.user_sex){
                SexState.MAN -> {
                    if (userBasisData.userAge in 0..17) {
                        (63 * userHistoryBodyData.user_weight + 2896) * 0.239
                    }else if (userBasisData.userAge in 18..30){
                        (63 * userHistoryBodyData.user_weight + 2896) * 0.95 * 0.239
                    }else if (userBasisData.userAge in (30..(10 * 1024))){
                        (48 * userHistoryBodyData.user_weight + 3653) * 0.95 * 0.239
                    }else throw Exception("不支持的岁数: ${userBasisData.userAge}")
                }
                // Uses the same three age bands with different coefficients: a 25-year-old
                // weighing 60 gives (62*60+2036)*0.95*0.239 ≈ 1306.9.
                SexState.GIRL -> {
                    if (userBasisData.userAge in 0..17) {
                        (62 * userHistoryBodyData.user_weight + 2036) * 0.239
                    }else if (userBasisData.userAge in 18..30){
                        (62 * userHistoryBodyData.user_weight + 2036) * 0.95 * 0.239
                    }else if (userBasisData.userAge in (30..(10 * 1024))){
                        (34 * userHistoryBodyData.user_weight + 3538) * 0.95 * 0.239
                    }else throw Exception("不支持的岁数: ${userBasisData.userAge}")
                }
                else -> throw Exception("不存在的性别: ${userBasisData.user_sex}")
            }
        }

        private fun getTEE(
            userBasisData: UserBasisData,
            bee: Double
        ): Double{
            // Scales the basal value by the activity level: a level of 1.5 turns 1658.8 into about
            // 2488.2.
            return userBasisData.user_activity_level * bee
        }

        private fun calculateAims(
            userBasisData: UserBasisData
        ): Double{
            // The when has no else, so these three cases cover every WeightAimsState. The result
            // is divided by 7 and multiplied by 8000 after the when, so MAINTAIN_WEIGHT always
            // adds 0.
            return when(userBasisData.user_weight_aims){
                WeightAimsState.MAINTAIN_WEIGHT -> {
                    0.0
                }
                // Losing weight lowers the target: a week weight of 0.5 gives -0.5 / 7 * 8000 ≈
                // -571.4, while GAIN_WEIGHT would give +571.4.
                WeightAimsState.LOSE_WEIGHT -> {
                    -userBasisData.user_week_weight
                }
                WeightAimsState.GAIN_WEIGHT -> {
                    userBasisData.user_week_weight
                }
            } / 7.0 * 8000
        }

        fun getOneDayEnergy(
            userBasisData: UserBasisData?,
            userHistoryBodyData: UserHistoryBodyData?): Double{
            // Returns 0.0 when either input is null instead of throwing; unsupported ages or sexes
            // still throw from getBEE.
            return if (userBasisData != null && userHistoryBodyData != null){
                val bee = getBEE(
                    userBasisData,
                    userHistoryBodyData
                )
                val tee = getTEE(
                    userBasisData,
                    bee
                )
                // A TEE of 2488.2 plus -571.4 for losing 0.5 a week gives about 1916.8.
                tee + calculateAims(userBasisData)
            }else 0.0
        }

        /**
         * The shares add up to 1.0 (0.3 + 0.4 + 0.25 + 0.05): an amount of 2000 gives 600 for 早餐,
         * 800 for 午餐, 500 for 晚餐 and 100 for 其它. Any other meal name throws.
         */
        fun getMealDistribution(amount: Double, meal: String): Double {
            return when(meal){
                "早餐" -> {
                    amount * 0.3
                }
                "午餐" -> {
                    amount * 0.4
                }
                "晚餐" -> {
                    amount * 0.25
                }
                "其它" -> {
                    amount * 0.05
                }
                else -> throw Exception("没有这个餐别:$meal")
            }
        }

        fun getNutritionDistribution(userBasisData: UserBasisData?, oneDayEnergy: Double, clazz: String): Double{
            // A null profile returns 0.0 before clazz is checked, so an unknown class name throws
            // only when a profile is present.
            if (userBasisData == null)return 0.0
            // The aims are used as fractions: with 2000 and a protein aim of 0.2, the result is
            // 2000 * (0.2 / 4) = 100. Fat divides by 9 instead, so an aim of 0.3 gives about 66.7.
            // The three energy names all return oneDayEnergy unchanged.
            return when (clazz) {
                "蛋白质" -> {
                    oneDayEnergy * (userBasisData.user_protein_aims / 4)
                }
                "脂肪" -> {
                    oneDayEnergy * (userBasisData.user_fat_aims / 9)
                }
                "碳水化合物" -> {
                    oneDayEnergy * (userBasisData.user_carbohydrate_aims / 4)
                }
                "能量" -> oneDayEnergy
                "热量" -> oneDayEnergy
                "卡路里" -> oneDayEnergy
                else -> throw Exception("没有这个营养类别:$clazz")
            }
        }

        /**
         * Returns 0 for an empty table, so the first id that insert assigns is 1.
         */
        fun getMaxClientId(database: SQLiteDatabase? = null): Int{
            return (database?:sqlController).rawQuery(
                "select client_id from user_body_element_needs order by client_id desc limit 0, 1;",
                null
            ).use {
                if (it.moveToNext()){
                    it.getInt(0)
                }else 0
            }
        }

    }
}
