/*
 * Shared constants for the protocol version, server timeout, port, and address.
 */
package com.lanvilio.app.util

object SetUtil {

    //通信版本号
    const val clientVersion = 1

    //服务器超时时间
    const val outTime = 6000L
    const val port = 9527

    const val serverIp = ""
}
