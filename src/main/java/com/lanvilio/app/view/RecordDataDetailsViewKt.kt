@file:JvmName("RecordDataDetailsViewKt")

package com.lanvilio.app.view

/**
 * Index i labels the i-th nutritionView. The first four get meal-based targets.
 */
val nutritionList = listOf(
    "热量",
    "蛋白质",
    "脂肪",
    "碳水化合物",
    "烟酸",
    "维生素A",
    "维生素B1(硫胺素)",
    "维生素B2(核黄素)",
    "维生素C",
    "维生素E",
    "钙",
    "磷",
    "钾",
    "钠",
    "镁",
    "铁",
    "锌",
    "铜",
    "锰",
    "硒",
)
