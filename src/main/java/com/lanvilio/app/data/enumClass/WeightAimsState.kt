/*
 * Weight goal choices, maintain, lose or gain, each labelled for display.
 */
package com.lanvilio.app.data.enumClass

//三种体重目标状态, 保持体重, 减重/减肥, 增重/增肌
enum class WeightAimsState(override val hintName: String) : DataClassEnumValue {
    MAINTAIN_WEIGHT("保持体重"),
    LOSE_WEIGHT("减重/减肥"),
    GAIN_WEIGHT("增重/增肌")
    ;

    override fun toString(): String = hintName

    companion object {
        /**
         * Matches the full label including its slash, so text holding only the part before the
         * slash throws rather than matching.
         */
        fun fromHintName(hintName: String): WeightAimsState =
            when (hintName) {
                "保持体重" -> MAINTAIN_WEIGHT
                "减重/减肥" -> LOSE_WEIGHT
                "增重/增肌" -> GAIN_WEIGHT
                else -> throw Exception("错误的hintName: $hintName, 必须为 保持体重, 减重/减肥, 增重/增肌 其中之一")
            }
    }
}
