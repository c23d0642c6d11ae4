/*
 * Meal slot: breakfast, lunch, dinner or other, each with a display label that toString returns.
 */
package com.lanvilio.app.data.enumClass

//用餐状态, 早餐, 午餐, 晚餐, 其它
enum class MealState(override val hintName: String) : DataClassEnumValue {
    BREAKFAST("早餐"),
    LUNCH("午餐"),
    DINNER("晚餐"),
    OTHER("其它")
    ;

    override fun toString(): String = hintName

    companion object {
        /**
         * Inverse of hintName: each label maps to one entry, and unknown text raises a generic
         * Exception that callers must catch.
         */
        fun fromHintName(hintName: String): MealState =
            when (hintName) {
                "早餐" -> BREAKFAST
                "午餐" -> LUNCH
                "晚餐" -> DINNER
                "其它" -> OTHER
                else -> throw Exception("错误的hintName: $hintName, 必须为 早餐, 午餐, 晚餐, 其它 其中之一")
            }
    }
}
