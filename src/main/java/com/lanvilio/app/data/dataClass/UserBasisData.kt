package com.lanvilio.app.data.dataClass

private const val tableName = "user_basis_data"

/**
 * The placeholder count follows the declared fields, so every property needs a matching column.
 */
private val insertSql = "insert into $tableName values ( ${List(UserBasisData::class.java.declaredFields.size - 1) { "?" }.joinToString(", ") }${");"}"

/**
 * The row with the highest client_id is treated as the current one.
 */
private const val getInstanceSql = "select * from $tableName order by client_id desc limit 0, 1;"

/**
 * The final placeholder is the client_id used in the where clause.
 */
private const val updateSql1 = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, user_id = ?, user_name = ?, user_password_md5 = ?, user_email = ?, user_phone_number = ?, open_id = ?, user_avatar_md5 = ?, user_registered_time = ?, user_sex = ?, user_date_of_birth = ?, user_activity_level = ?, user_weight_aims = ?, user_start_weight = ?, user_end_weight = ?, user_week_weight = ?, user_carbohydrate_aims = ?, user_protein_aims = ?, user_fat_aims = ?, user_login_code = ? where client_id = ?;"
