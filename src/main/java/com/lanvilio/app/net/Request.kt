/*
 * Sends a Request to a server over a plain TCP socket and returns the decoded Respond to a
 * Callback. execute serialises the whole object with gson, sends it with a 4-byte length prefix,
 * then reads a length-prefixed JSON reply on an IO coroutine. Results and failures both go through
 * RunUiFunc.runUiFunc, and the socket is closed on every path. A reply with stateCode 800 skips
 * the callback and clears stored user and image data instead.
 */
package com.lanvilio.app.net

import com.lanvilio.app.base.ActivityCollector
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.util.RunUiFunc
import com.lanvilio.app.util.ToJson
import com.lanvilio.app.util.gson
import com.lanvilio.app.util.printlnDebug
import com.lanvilio.app.util.toast
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

data class Request (
    var url: String = "",
    var clientVersion: Int = 1,
    var userId: Int = -1,
    var loginKey: String? = "",
    var info: Map<String, String>? = emptyMap(),
    var byteArray: ByteArray? = byteArrayOf(),
    var json: String = ""
) : ToJson {


    /**
     * Receives either the parsed Respond or the exception that ended the exchange, each passed
     * through RunUiFunc.runUiFunc.
     */
    abstract class Callback {
        abstract fun response(respond: Respond)
        abstract fun failure(exception: Exception)
    }



    /**
     * With no network it only shows a toast and returns, so the callback is never called in that
     * case.
     */
    fun execute(callback: Callback){
        val jsonStr = gson.toJson(this)
        printlnDebug("net-",jsonStr)
        printlnDebug("net-",this)
        if (!Net.isHaveNetwork()) {
            toast("网络连接失败!")
            return
        }
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                var socket: Socket? = null
                val timeout = 1000
                // Read deadline is 1000 * 5 + 1000 = 6000 ms, measured from t1, which is taken
                // before connecting, so connect time counts against it.
                val timeoutLong = (timeout * 5 + 1000).toLong()
                try {
                    val t1 = System.currentTimeMillis()
                    socket = Socket()
                    socket.connect(InetSocketAddress(System.getProperty("lanvilio.server.host", "203.0.113.10"), Integer.getInteger("lanvilio.server.port", 9527)), timeout)
                    socket.soTimeout = 5000
                    val out = socket.getOutputStream()
                    val inp = socket.getInputStream()
                    // Frame: 4-byte big-endian length followed by the UTF-8 JSON payload
                    val bytes = jsonStr.toByteArray(Charsets.UTF_8)
                    out.write(bytes.size.toByteArray())
                    out.write(bytes)
                    var len = 0
                    // The 4-byte header may arrive in pieces, so each read fills buf from offset
                    // len. A 300-byte body is announced as 0, 0, 1, 44, which toInt decodes to
                    // 300. From then on, len holds the body length. A read of zero or fewer bytes
                    // waits 10 ms and retries until the deadline.
                    run {
                        val buf = ByteArray(4)
                        while (true) {
                            val l = inp.read(buf, len, buf.size - len)
                            if (System.currentTimeMillis() - t1 > timeoutLong)
                                throw Exception("读取超时!")
                            if (l > 0) {
                                len += l
                                if (len == buf.size) {
                                    len = buf.toInt()
                                    break
                                }
                            }
                            else
                                delay(10)
                        }
                    }
                    // A negative decoded length is rejected before it can size the body buffer.
                    if (len < 0)
                        throw Exception("数据长度错误!")
                    val total = len
                    val body = ByteArrayOutputStream(minOf(total, 8192))
                    val buf = ByteArray(8192)
                    len = 0
                    // Each read asks only for what remains, so no bytes beyond this frame are
                    // consumed. For example, a 10000-byte body is read as at most 8192 bytes, then
                    // at most 1808.
                    while (len != total) {
                        val l = inp.read(buf, 0, minOf(buf.size, total - len))
                        printlnDebug("net-",total,len,l)
                        if (System.currentTimeMillis() - t1 > timeoutLong)
                            throw Exception("读取超时!")
                        if (l > 0) {

                            body.write(buf, 0, l)
                            len += l
                        }
                        else
                            delay(10)
                    }
                    val str = String(body.toByteArray(), Charsets.UTF_8)
                    printlnDebug("net-",str)
                    val respond: Respond = gson.fromJson(str, Respond::class.java)
                    printlnDebug("net-",respond)
                    // The callback is not called for this state. Stored data is cleared and
                    // ActivityCollector.finishAllToLogin runs on the UI path.
                    if (respond.stateCode==800) {
                        toast("登录过期!")
                        RunUiFunc.runUiFunc {
                            AllUserData.clearAllData()
                            ImageData.clearAllData()
                            ActivityCollector.finishAllToLogin()
                        }
                        return@withContext
                    }
                    RunUiFunc.runUiFunc {
                        callback.response(respond)
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                    try {RunUiFunc.runUiFunc {
                        callback.failure(e)
                    }
                    }catch (e1: Exception){
                        e1.printStackTrace()
                    }
                }
                finally {
                    try { socket?.close() }catch (e: Exception){
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Request

        if (url != other.url) return false
        if (clientVersion != other.clientVersion) return false
        if (userId != other.userId) return false
        if (loginKey != other.loginKey) return false
        if (info != other.info) return false
        // The generated data-class equals would compare byteArray by reference, so it is compared
        // by content here.
        if (!byteArray.contentEquals(other.byteArray)) return false
        if (json != other.json) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + clientVersion
        result = 31 * result + userId
        // Kotlin's nullable hashCode and contentHashCode return 0 for null, so a null loginKey,
        // info or byteArray does not throw.
        result = 31 * result + loginKey.hashCode()
        result = 31 * result + info.hashCode()
        result = 31 * result + byteArray.contentHashCode()
        result = 31 * result + json.hashCode()
        return result
    }


}
