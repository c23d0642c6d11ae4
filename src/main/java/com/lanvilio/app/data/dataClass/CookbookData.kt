package com.lanvilio.app.data.dataClass

/**
 * Every SQL string in this file is built from this name, so renaming the table only needs this
 * line.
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
private const val getMttNutritionNameSql = "select count(client_id) from $tableName where %s < ?;"

/**
 * 插入一行数据
 */
internal val insertSql = "insert into $tableName values ( ${
    run {
        val list = mutableListOf<String>()
        for (i in 0 until CookbookData::class.java.declaredFields.size - 1) list.add("?")
        list
    }.joinToString(", ")
});"
