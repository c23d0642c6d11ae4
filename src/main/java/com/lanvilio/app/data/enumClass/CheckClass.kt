/*
 * Check-in categories, each carrying a display label that toString returns; fromHintName maps a
 * label back to its entry and throws on any other text.
 */
package com.lanvilio.app.data.enumClass

//签到类别
enum class CheckClass(override val hintName: String) : DataClassEnumValue {
    DAY("天签到"),
    MOTION("运动签到"),
    FOOD("饮食签到")
    ;

    override fun toString(): String = hintName

    companion object {
        fun fromHintName(hintName: String): CheckClass =
            when (hintName) {
                "天签到" -> DAY
                "运动签到" -> MOTION
                "饮食签到" -> FOOD
                else -> throw Exception("错误的hintName: $hintName, 必须为 天签到, 运动签到, 饮食签到 其中之一")
            }
    }
}
