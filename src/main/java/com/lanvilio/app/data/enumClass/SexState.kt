/*
 * Sex options with display labels, UNKNOWN being the third choice beside MAN and GIRL.
 */
package com.lanvilio.app.data.enumClass

//性别
enum class SexState(override val hintName: String) : DataClassEnumValue {
    MAN("男"),
    GIRL("女"),
    UNKNOWN("未知")
    ;

    override fun toString(): String = hintName

    companion object {
        /**
         * Parses a label back to its entry; anything outside the three labels throws.
         */
        fun fromHintName(hintName: String): SexState =
            when (hintName) {
                "男" -> MAN
                "女" -> GIRL
                "未知" -> UNKNOWN
                else -> throw Exception("错误的hintName: $hintName, 必须为 男, 女, 未知 其中之一")
            }
    }
}
