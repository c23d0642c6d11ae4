/*
 * Stand-in for the app's backend server (the TCP service that net/Request.kt reaches on port 9527):
 * a small working replacement, written from the app's own requests, with all state in memory.
 * Frames: [4-byte big-endian length][UTF-8 JSON]; one request and one reply per connection.
 * Accounts (phone, password hash, QQ openid), captchas, sessions, synced data rows, images,
 * feedback and check-ins. The "SMS" is this console: each captcha sent is printed, and
 * lastCaptcha(phone, purpose) reads it back.
 * Run alone: main(args), port from args[0] or 9527, on 127.0.0.1.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lanvilio.app.util.createImageMd5
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.concurrent.thread

private val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()

private class Req(
    val url: String?, val clientVersion: Int, val userId: Int, val loginKey: String?,
    val info: Map<String, String>?, val byteArray: ByteArray?, val json: String?
)

private class Reply(
    val stateCode: Int, val serverVersion: Int = 1, val info: Map<String, String>,
    val byteArray: ByteArray = byteArrayOf(), val json: String = ""
)

/** Captcha purposes, as the requests use them. */
object Purpose { const val LOGIN = "login"; const val RESET = "reset"; const val ACCOUNT = "account" }

class BackendServer(port: Int = 0) {
    private val serverSocket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = serverSocket.localPort

    private class Captcha(val code: String, val until: Long, var used: Boolean = false)
    private class Feedback(val userId: Int, val text: String, val date: Date)

    private val users = mutableMapOf<Int, JsonObject>()
    private val captchas = mutableMapOf<String, Captcha>()
    /** userId -> list name -> client_id -> row */
    private val rows = mutableMapOf<Int, MutableMap<String, MutableMap<Int, JsonObject>>>()
    private val images = mutableMapOf<String, ByteArray>()
    private val feedbacks = mutableListOf<Feedback>()
    private val checkIns = mutableSetOf<String>()
    /** Server ids start above those of the reference rows shipped in the app's database. */
    private var nextServerId = 100_000L

    fun start(): BackendServer {
        thread(isDaemon = true, name = "backend-server-$port") {
            while (!serverSocket.isClosed) {
                val socket = try { serverSocket.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { serve(socket) }
            }
        }
        return this
    }

    fun stop() = serverSocket.close()

    /** The last captcha "sent" to [phone] for [purpose] (login, reset, account), or null. */
    @Synchronized
    fun lastCaptcha(phone: String, purpose: String = Purpose.LOGIN): String? = captchas["$purpose:$phone"]?.code

    /** Whether an image (avatar or other) with this image hash has been uploaded. */
    @Synchronized
    fun hasImage(md5: String): Boolean = md5 in images

    /** Feedback texts received from [userId], oldest first. */
    @Synchronized
    fun feedbackOf(userId: Int): List<String> = feedbacks.filter { it.userId == userId }.map { it.text }

    private fun serve(socket: Socket) = socket.use {
        try {
            val input = DataInputStream(it.getInputStream())
            val body = ByteArray(input.readInt()).also { b -> input.readFully(b) }
            val req = gson.fromJson(String(body, Charsets.UTF_8), Req::class.java)
            val out = gson.toJson(synchronized(this) { handle(req) }).toByteArray(Charsets.UTF_8)
            DataOutputStream(it.getOutputStream()).apply { writeInt(out.size); write(out); flush() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun ok(toast: String = "成功!", json: String = "", bytes: ByteArray = byteArrayOf(), extra: Map<String, String> = emptyMap()) =
        Reply(200, info = extra + ("toast" to toast), byteArray = bytes, json = json)

    private fun fail(toast: String, code: Int = 400) = Reply(code, info = mapOf("toast" to toast))

    private fun handle(req: Req): Reply {
        val info = req.info ?: emptyMap()
        val phone = info["phoneNumber"] ?: ""
        return when (req.url) {
            "ping" -> ok()
            "echo" -> ok(bytes = req.byteArray ?: byteArrayOf())
            "getCaptchaFromPhoneLogin" -> sendCaptcha(phone, Purpose.LOGIN)
            "getCaptchaFromResetPassword" ->
                if (findBy("user_phone_number", phone) == null) fail("该手机号未注册!") else sendCaptcha(phone, Purpose.RESET)
            "loginFromPhoneCaptcha" -> {
                if (!checkCaptcha(phone, Purpose.LOGIN, info["phoneCaptcha"])) return fail("验证码错误!")
                login(findBy("user_phone_number", phone)) { newUser(phone = phone) }
            }
            "loginFromQQ" -> {
                val openid = info["openid"] ?: ""
                if (openid.isEmpty()) fail("openid为空!") else login(findBy("open_id", openid)) { newUser(openid = openid) }
            }
            "loginFromPhonePassword" -> {
                val user = findBy("user_phone_number", phone)
                val hash = info["passwordMd5"] ?: ""
                when {
                    user == null -> fail("该手机号未注册!")
                    user.str("user_password_md5").isEmpty() -> fail("未设置密码, 请用验证码登录!")
                    user.str("user_password_md5") != hash -> fail("密码错误!")
                    else -> login(user) { user }
                }
            }
            "resetPassword" -> {
                val user = findBy("user_phone_number", phone) ?: return fail("该手机号未注册!", 404)
                if (!checkCaptcha(phone, Purpose.RESET, info["phoneCaptcha"])) return fail("验证码错误!")
                user.addProperty("user_password_md5", info["newPasswordMd5"] ?: "")
                login(user) { user }
            }
            else -> {
                val user = users[req.userId]
                if (user == null || req.loginKey.isNullOrEmpty() || user.str("user_login_code") != req.loginKey)
                    return fail("登录过期!", 800)
                authed(req, user, info)
            }
        }
    }

    private fun authed(req: Req, user: JsonObject, info: Map<String, String>): Reply {
        val userId = req.userId
        return when (req.url) {
            "getCaptchaFromSetPassword" -> {
                val phone = user.str("user_phone_number")
                if (phone.isEmpty()) fail("未绑定手机号!") else sendCaptcha(phone, Purpose.ACCOUNT)
            }
            "getCaptchaFromBingPhoneNumber" -> {
                val phone = info["phoneNumber"] ?: ""
                val owner = findBy("user_phone_number", phone)
                if (owner != null && owner !== user) fail("该手机号已被绑定!") else sendCaptcha(phone, Purpose.ACCOUNT)
            }
            "setPassword" -> {
                val phone = info["phoneNumber"] ?: ""
                val owner = findBy("user_phone_number", phone)
                when {
                    owner != null && owner !== user -> fail("该手机号已被绑定!")
                    !checkCaptcha(phone, Purpose.ACCOUNT, info["phoneCaptcha"]) -> fail("验证码错误!")
                    else -> {
                        user.addProperty("user_phone_number", phone)
                        user.addProperty("user_password_md5", info["newPasswordMd5"] ?: "")
                        user.addProperty("change_date", now())
                        ok("设置成功!", user.toString())
                    }
                }
            }
            "getDataOnUserBasisData" -> ok(json = user.toString())
            "setDataOnUserBasisData" -> {
                val sent = gson.fromJson(req.json ?: "", JsonObject::class.java) ?: return fail("数据为空!")
                val kept = listOf("server_id", "user_id", "creator_user_id", "create_date", "user_registered_time",
                    "user_password_md5", "user_phone_number", "open_id", "user_login_code")
                sent.entrySet().filter { it.key !in kept }.forEach { user.add(it.key, it.value) }
                user.addProperty("data_state", "ALREADY_SYNC")
                user.addProperty("change_date", now())
                ok(json = user.toString())
            }
            "getDataOnAllData" -> ok(json = allData(userId, null).toString())
            "setDataOnAllData" -> {
                val sent = gson.fromJson(req.json ?: "", JsonObject::class.java) ?: return fail("数据为空!")
                ok(json = allData(userId, sent).toString())
            }
            "setUserAvatar" -> {
                val bytes = req.byteArray ?: byteArrayOf()
                if (bytes.isEmpty()) return fail("头像为空!")
                val md5 = createImageMd5(bytes)
                images[md5] = bytes
                user.addProperty("user_avatar_md5", md5)
                ok()
            }
            "getUserAvatar" -> images[user.str("user_avatar_md5")]?.let { ok(bytes = it) } ?: fail("没有头像!")
            "checkServerImage" -> {
                val list: List<String> = gson.fromJson(info["imageMd5List"] ?: "[]", object : TypeToken<List<String>>() {}.type)
                ok(extra = mapOf("imageMd5List" to gson.toJson(list.filter { it !in images })))
            }
            "setOtherImage" -> {
                val bytes = req.byteArray ?: byteArrayOf()
                if (bytes.isEmpty()) fail("图片为空!") else { images[createImageMd5(bytes)] = bytes; ok() }
            }
            "getOtherImage" -> images[info["imageMd5"] ?: ""]?.let { ok(bytes = it) } ?: fail("图片不存在!")
            "feedback" -> {
                val text = info["feedback"] ?: ""
                if (text.isBlank()) fail("反馈内容为空!") else { feedbacks += Feedback(userId, text, Date()); ok("提交反馈成功!") }
            }
            "signIn" -> {
                val clazz = info["checkClass"] ?: ""
                val day = SimpleDateFormat("yyyy-MM-dd").format(Date())
                when {
                    clazz !in listOf("天签到", "运动签到", "饮食签到") -> fail("错误的签到类别!")
                    !checkIns.add("$userId|$clazz|$day") -> fail("今天已经签到过了!")
                    else -> ok("签到成功!")
                }
            }
            else -> fail("未知请求: ${req.url}")
        }
    }

    private fun sendCaptcha(phone: String, purpose: String): Reply {
        if (phone.length != 11 || phone.any { !it.isDigit() }) return fail("手机号格式错误!")
        val code = (0..3).map { (0..9).random() }.joinToString("")
        captchas["$purpose:$phone"] = Captcha(code, System.currentTimeMillis() + 5 * 60_000)
        println("[SMS] to $phone ($purpose): captcha $code")
        return ok("验证码已发送!")
    }

    private fun checkCaptcha(phone: String, purpose: String, code: String?): Boolean {
        val c = captchas["$purpose:$phone"] ?: return false
        if (c.used || System.currentTimeMillis() > c.until || code == null || code.length != 4 || c.code != code) return false
        c.used = true
        return true
    }

    private fun findBy(field: String, value: String): JsonObject? =
        if (value.isEmpty()) null else users.values.firstOrNull { it.str(field) == value }

    /** Starts a session with a new login code; registers through [create] when [found] is null. */
    private fun login(found: JsonObject?, create: () -> JsonObject): Reply {
        val user = found ?: create()
        user.addProperty("user_login_code", UUID.randomUUID().toString().replace("-", ""))
        return ok(if (found == null) "第一次登录, 已自动注册!" else "登录成功!", user.toString())
    }

    private fun newUser(phone: String = "", openid: String = ""): JsonObject {
        val id = (users.keys.maxOrNull() ?: 0) + 1
        val date = now()
        val user = JsonObject().apply {
            addProperty("server_id", id); addProperty("client_id", 1); addProperty("creator_user_id", id)
            addProperty("create_date", date); addProperty("change_date", date)
            addProperty("data_state", "ALREADY_SYNC"); addProperty("is_delete", false)
            addProperty("user_id", id); addProperty("user_name", "用户$id"); addProperty("user_password_md5", "")
            addProperty("user_email", ""); addProperty("user_phone_number", phone); addProperty("open_id", openid)
            addProperty("user_avatar_md5", ""); addProperty("user_registered_time", date)
            addProperty("user_sex", "UNKNOWN"); addProperty("user_date_of_birth", "2000-01-01 00:00:00")
            addProperty("user_activity_level", 1.2); addProperty("user_weight_aims", "MAINTAIN_WEIGHT")
            addProperty("user_start_weight", 0.0); addProperty("user_end_weight", 0.0); addProperty("user_week_weight", 0.0)
            addProperty("user_carbohydrate_aims", 0.6); addProperty("user_protein_aims", 0.15); addProperty("user_fat_aims", 0.25)
            addProperty("user_login_code", "")
        }
        users[id] = user
        return user
    }

    /** Stores the rows of [sent] (by client_id, marked synced, given server ids) and returns them; null returns all rows. */
    private fun allData(userId: Int, sent: JsonObject?): JsonObject {
        val tables = rows.getOrPut(userId) { mutableMapOf() }
        val result = JsonObject()
        for (name in LISTS) {
            val table = tables.getOrPut(name) { mutableMapOf() }
            val out = JsonArray()
            if (sent == null) table.values.forEach { out.add(it) }
            else (sent.get(name) as? JsonArray)?.forEach { element ->
                val row = element.asJsonObject
                val clientId = row.get("client_id").asInt
                row.addProperty("server_id", table[clientId]?.get("server_id")?.asLong ?: nextServerId++)
                row.addProperty("data_state", "ALREADY_SYNC")
                table[clientId] = row
                out.add(row)
            }
            result.add(name, out)
        }
        return result
    }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    private fun JsonObject.str(field: String): String = get(field)?.takeIf { !it.isJsonNull }?.asString ?: ""

    companion object {
        val LISTS = listOf(
            "userHistoryBodyDataList", "userFoodCollectList", "userEatFoodRecordList", "userMotionRecordList",
            "foodIngredientsDataList", "foodIngredientsExpandUnitList", "foodIngredientsTagList", "cookbookDataList",
            "cookbookFoodPartList", "cookbookTagList", "motionProjectList"
        )
    }
}

fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toInt() ?: 9527).start()
    println("Backend server stand-in listening on 127.0.0.1:${server.port} (captchas are printed here)")
    Thread.currentThread().join()
}
