/*
 * Sync states for stored records, each labelled with display text that toString returns.
 */
package com.lanvilio.app.data.enumClass

enum class DataState(override val hintName: String) : DataClassEnumValue {
    CREATE_NO_SYNC("创建未同步"),
    CHANGE_NO_SYNC("更改未同步"),
    ALREADY_SYNC("已同步")
    ;

    override fun toString(): String = hintName

    companion object {
        /**
         * Exact, case-sensitive match on the label; a new entry needs its own branch here, or
         * parsing its own label will throw.
         */
        fun fromHintName(hintName: String): DataState =
            when (hintName) {
                "创建未同步" -> CREATE_NO_SYNC
                "更改未同步" -> CHANGE_NO_SYNC
                "已同步" -> ALREADY_SYNC
                else -> throw Exception("错误的hintName: $hintName, 必须为 创建未同步, 更改未同步, 已同步 其中之一")
            }
    }
}
