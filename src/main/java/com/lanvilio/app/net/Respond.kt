/*
 * Holds one server reply: a status code (200 by default), a server version, a string map, raw
 * bytes and a JSON string, and it implements ToJson. Equality and hashing cover all five fields.
 */
package com.lanvilio.app.net

import com.lanvilio.app.util.ToJson

/**
 * 服务器返回对象，数据项封装为json字符串
 */
data class Respond(
    var stateCode: Int = 200,
    var serverVersion: Int = -1,
    var info: Map<String, String> = mapOf(),
    var byteArray: ByteArray = byteArrayOf(),
    var json: String = ""
) : ToJson {

    // byteArray is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Respond

        if (stateCode != other.stateCode) return false
        if (serverVersion != other.serverVersion) return false
        if (info != other.info) return false
        if (!byteArray.contentEquals(other.byteArray)) return false
        if (json != other.json) return false

        return true
    }

    override fun hashCode(): Int {
        var result = stateCode
        result = 31 * result + serverVersion
        result = 31 * result + info.hashCode()
        // Hashing the array by content keeps hashCode consistent with equals, so equal replies
        // give equal hashes in maps and sets.
        result = 31 * result + byteArray.contentHashCode()
        result = 31 * result + json.hashCode()
        return result
    }
}
