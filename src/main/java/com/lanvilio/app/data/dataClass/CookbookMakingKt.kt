@file:JvmName("CookbookMakingKt")

package com.lanvilio.app.data.dataClass

private const val tableName: String = "cookbook_making"

/**
 * 插入数据
 *
 */
internal val insertSql = (CookbookMaking::class.java.declaredFields.size - 1)
    .let {
        // One ? per column: the declared fields minus Companion give ten, bound in allFieldList
        // order.
        StringBuilder().append("insert into ").append(tableName).append(" values ( ")
            .append(MutableList(it) { "?" }.joinToString(", ")).append(");").toString()
    }

/**
 * 更新本条数据
 *
 */
internal const val updateSql =
    "update cookbook_making set server_id = ?, client_id = ?, creator_user_id = ?, create_date = ?, change_date = ?, data_state = ?, is_delete = ?, food_id = ?, food_value = ?, food_unit = ? where client_id = ?;"
internal const val deleteSql =
    "delete from cookbook_making where client_id = ?;"
internal const val getAllInstanceSql =
    "select * from cookbook_making;"
/**
 * Returns only the highest client_id, or no row on an empty table.
 */
internal const val getMaxClientIdSql =
    "select client_id from cookbook_making order by client_id desc limit 0, 1;"//获得最大客户端id
internal const val deleteAllSql = "delete from cookbook_making;"
