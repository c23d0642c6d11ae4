/*
 * Converts between an Int and its four big-endian bytes, used for network length prefixes.
 */
package com.lanvilio.app.net

import java.nio.ByteBuffer

fun Int.toByteArray(): ByteArray {
    val buffer = ByteBuffer.allocate(4)
    buffer.putInt(this)
    buffer.flip()
    return buffer.array()
}

fun ByteArray.toInt(): Int {
    val buffer = ByteBuffer.allocate(4)
    buffer.put(this)
    buffer.flip()
    return buffer.int
}
