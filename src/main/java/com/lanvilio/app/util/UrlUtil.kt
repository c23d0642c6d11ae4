/*
 * Percent-encodes and decodes strings using UTF-8 form encoding, where URLEncoder turns a space
 * into "+" and URLDecoder turns "+" back into a space.
 */
package com.lanvilio.app.util

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

@Throws(UnsupportedEncodingException::class)
fun String.encodeString(): String {
    return URLEncoder.encode(this, "utf-8")
}

@Throws(UnsupportedEncodingException::class)
fun String.deCodeString(): String {
    return URLDecoder.decode(this, "utf-8")
}
