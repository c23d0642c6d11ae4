package com.lanvilio.app.activity.recordFragmentToActivity

val addFoodList = listOf("添加早餐", "添加午餐", "添加晚餐", "添加其它")

/**
 * Nine entries; "零食,点心和饮品" is a single entry whose comma is inside the string.
 */
val clazzFoodList = listOf("主食", "肉蛋", "蔬菜菌藻", "水果", "奶类及豆类制品", "坚果", "零食,点心和饮品", "油脂及调味品", "其它")

val createCookbookList = listOf("菜肴制作")

val selectRawFoodList = listOf("选择对比食材")

val selectCookbookList = listOf("选择对比菜肴")

val myFoodList = listOf("我的食物")

val browsingHistoryList = listOf("浏览历史")

var def: String = ""
