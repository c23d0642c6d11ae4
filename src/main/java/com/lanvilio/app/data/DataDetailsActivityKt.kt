@file:JvmName("DataDetailsActivityKt")

package com.lanvilio.app.data

import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.interface_.Food

val nutritionList = listOf(
    "热量", "蛋白质", "脂肪", "碳水化合物",
    "烟酸", "维生素A", "维生素B1(硫胺素)", "维生素B2(核黄素)",
    "维生素C", "维生素E", "胡萝卜素", "膳食纤维",
    "胆固醇", "钙", "磷", "钾", "钠",
    "镁", "铁", "锌", "铜", "锰", "硒"
)

/**
 * Initial wheel selections passed to both weight pickers in AddFragment; empty by default.
 */
var mInitSelect: List<String> = listOf()

/**
 * Loaded when this file is first accessed; throws if cookbook id 1 cannot be found.
 */
var def: Food = CookbookData.getInstanceFromId(null, 1)!!
