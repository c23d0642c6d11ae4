package com.lanvilio.app.data.dataClass

private val tableName = "food_ingredients_data"
private val getInstanceFromNameSql = "select * from $tableName where food_name=?;"
private val getInstanceFromIdSql = "select * from $tableName where client_id=? and data_state = '\u5df2\u540c\u6b65';"
/**
 * The %s must be replaced with a column name before the query runs, because placeholders bind
 * values, not identifiers. Only the threshold is bound.
 */
private val getMttNutritionNameSql =
    "select count(client_id) from $tableName where %s < ?;"
private val getFoodDataCountSql: String = "select count(client_id) from $tableName;"
private val isExistSql = "select * from $tableName where client_id = ?;"
private val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"
/**
 * The set list follows the table's column order. client_id is bound once more at the end for the
 * where clause.
 */
private val updateSql =
    "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, food_name = ?, food_clazz = ?, food_basis_unit = ?, food_recommend_info = ?, food_image_md5 = ?, food_element_image_md5 = ?, energy_kcal = ?, protein_g = ?, fat_g = ?, carbohydrate_g = ?, dietary_fiber_g = ?, carotene_mcg = ?, cholesterol_mg = ?, niacin_mg = ?, vitamin_a_mcg = ?, vitamin_b1_mg = ?, vitamin_b2_mg = ?, vitamin_c_mg = ?, vitamin_e_mg = ?, element_ca_mg = ?, element_p_mg = ?, element_k_mg = ?, element_na_mg = ?, element_mg_mg = ?, element_fe_mg = ?, element_zn_mg = ?, element_cu_mg = ?, element_mn_mg = ?, element_se_mg = ? where client_id = ?;"
/**
 * In SQLite, "==" compares the same way as "=".
 */
private val searchFoodAndClazzSql = "select * from $tableName where food_name like ? and food_clazz = ? and data_state == '\u5df2\u540c\u6b65';"
/**
 * The second placeholder caps how many rows come back.
 */
private val searchFoodSql = "select * from $tableName where food_name like ? and data_state = '\u5df2\u540c\u6b65' limit 0, ?;"
private val getMyFoodDataSql = "select * from $tableName where creator_user_id = ? and data_state != '\u5220\u9664\u672a\u540c\u6b65';"
private val getAllInstanceFromNoSyncSql = "select * from $tableName where data_state != '\u5df2\u540c\u6b65';"

// One placeholder per column; the declared fields include the companion object, hence the - 1
private val insertSql = "insert into $tableName values ( ${List(FoodIngredientsData::class.java.declaredFields.size - 1) { "?" }.joinToString(", ")});"
