@file:JvmName("FoodIngredientsExpandUnitKt")

package com.lanvilio.app.data.dataClass

// 存储表名
internal const val tableName = "food_ingredients_expand_unit"

// 插入语句
internal val insertSql = "insert into $tableName values ( ${List(FoodIngredientsExpandUnit::class.java.declaredFields.size - 1) { "?" }.joinToString(", ")});"

// 更新语句
internal const val updateSql = "update $tableName set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, food_id = ?, food_expand_name = ?, unit_conversion = ? where client_id = ?;"

// 查询未同步的数据
internal const val getAllInstanceFromNoSyncSql = "select * from $tableName where data_state != '已同步';"

// 执行查询语句
internal const val isExistSql1 = "select * from $tableName where client_id = ?;"

// 执行查询语句
internal const val isExistSql2 = "select * from $tableName where food_id = ? and food_expand_name = ?;"

// 查询语句
internal const val fromFoodIdGetAllInstanceSql = "select * from $tableName where food_id=?;"

// 通过单位名称查询
internal const val fromFoodIdAndUnitGetInstanceSql = "select * from $tableName where food_id=? and food_expand_name=?;"

// 获取目前数据库中最大的client_id
internal const val getMaxClientIdSql = "select client_id from $tableName order by client_id desc limit 0, 1;"
