/*
 * Food kinds, ingredient or dish, with labels round-tripped through toString and fromHintName.
 */
package com.lanvilio.app.data.enumClass

//食物的种类
enum class FoodClazzState(override val hintName: String) : DataClassEnumValue {
    INGREDIENTS("食材"),
    COOKBOOK("菜肴")
    ;

    override fun toString(): String = hintName

    companion object {
        /**
         * COOKBOOK accepts two labels, its own and one alternative, so either one parses to it.
         */
        fun fromHintName(hintName: String): FoodClazzState =
            when (hintName) {
                "食材" -> INGREDIENTS
                "菜肴", "菜谱" -> COOKBOOK
                else -> throw Exception("错误的hintName: $hintName, 必须为 食材, 菜谱 其中之一")
            }
    }
}
