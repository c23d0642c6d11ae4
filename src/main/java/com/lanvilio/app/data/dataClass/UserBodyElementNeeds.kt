package com.lanvilio.app.data.dataClass

private const val tableName = "user_body_element_needs"

/**
 * Each declared property except the companion field needs a column, or the insert's placeholder
 * count will be wrong.
 */
private val insertSql = "insert into $tableName values ( ${List(UserBodyElementNeeds::class.java.declaredFields.size - 1) { "?" }.joinToString(", ") }${");"}"

private const val updateSql = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, user_age = ?, user_sex = ?, niacin_mg = ?, vitamin_a_mcg = ?, vitamin_b1_mg = ?, vitamin_b2_mg = ?, vitamin_c_mg = ?, vitamin_e_mg = ?, element_ca_mg = ?, element_p_mg = ?, element_k_mg = ?, element_na_mg = ?, element_mg_mg = ?, element_fe_mg = ?, element_zn_mg = ?, element_cu_mg = ?, element_mn_mg = ?, element_se_mg = ? where client_id = ?;"

/**
 * Needs are looked up by the combination of age and sex.
 */
private const val getInstanceSql = "select * from $tableName where user_age = ? and user_sex = ?;"

private const val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"
