/*
 * Salted MD5 helpers: the salt bytes are scrambled using the input length and then hashed together
 * with the input.
 */
package com.lanvilio.app.util

import java.security.MessageDigest

fun createMd5(string: String, garble: String): String = createMd5(string.toByteArray(), garble)

fun createMd5(string: String): String = createMd5(string.toByteArray())

fun createMd5(byteArray: ByteArray, garble: String = "这是一个用来混淆加密的数组"): String {
    val bytes = garble.toByteArray()
    // Each salt byte becomes byte * inputSize + index, truncated to 8 bits. For example, 112 with
    // input size 6 at index 0 gives 672, which becomes -96.
    for (i in bytes.indices) {
        bytes[i] = (bytes[i] * byteArray.size + i).toByte()
    }
    val totalMd5 = MessageDigest.getInstance("MD5").digest(bytes + byteArray)

    // The hex form of each digest byte is concatenated without separators.
    return totalMd5.joinToString("") { Integer.toHexString(it.toInt()).trim() }
}
fun ByteArray.createMd5() = createMd5(this)
fun createPasswordMd5(password: String) = createMd5(password, "password")
fun createImageMd5(imageByteArray: ByteArray) = createMd5(imageByteArray, "image")

fun main() {
    println(createPasswordMd5("123456"))
}
