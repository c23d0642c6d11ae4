/*
 * Base unit for food amounts, grams or millilitres; toString gives the label and fromHintName
 * parses it back, throwing on anything else.
 */
package com.lanvilio.app.data.enumClass

//食物基本单位
enum class FoodBasisUnitState(override val hintName: String) : DataClassEnumValue {
    G("克"),
    ML("毫升")
    ;

    override fun toString(): String = hintName

    companion object {
        fun fromHintName(hintName: String): FoodBasisUnitState =
            when (hintName) {
                "克" -> G
                "毫升" -> ML
                else -> throw Exception("错误的hintName: $hintName, 必须为 克, 毫升 其中之一")
            }
    }
}
