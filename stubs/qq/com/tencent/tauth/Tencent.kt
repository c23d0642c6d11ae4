/*
 * QQ SDK stand-in (sign-in and share service): a plain local replacement with only the members the
 * app calls, so its QQ login and share code can run without QQ. Not the real SDK: login answers at
 * once with an openid made from the app id and a random id kept on this install; a share answers
 * onComplete.
 */
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tencent.connect.common.Constants
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

class Tencent private constructor(private val appId: String, private val context: Context) {

    /** Signs in and hands [listener] the login result (keys as a QQ login result has them). */
    fun login(activity: Activity, scope: String, listener: IUiListener): Int {
        val prefs = context.getSharedPreferences("tencent_stand_in", Context.MODE_PRIVATE)
        val localId = prefs.getString("local_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("local_id", it).apply() }
        val openid = MessageDigest.getInstance("MD5").digest("$appId:$localId".toByteArray())
            .joinToString("") { "%02X".format(it) }
        val expiresIn = 7776000L
        val result = JSONObject()
            .put("ret", "0").put("openid", openid)
            .put("access_token", UUID.randomUUID().toString().replace("-", "").uppercase())
            .put("pay_token", UUID.randomUUID().toString().replace("-", "").uppercase())
            .put("expires_in", expiresIn.toString()).put("code", "").put("proxy_code", "")
            .put("proxy_expires_in", "").put("pf", "stand_in").put("pfkey", "").put("msg", "")
            .put("login_cost", "0").put("query_authority_cost", "0").put("authority_cost", "0")
            .put("expires_time", (System.currentTimeMillis() + expiresIn * 1000).toString())
        activity.runOnUiThread { listener.onComplete(result) }
        return 0
    }

    /** Shares [params] and reports onComplete to [listener]. */
    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) {
        activity.runOnUiThread { listener.onComplete(JSONObject().put("ret", 0)) }
    }

    companion object {
        @JvmStatic
        fun createInstance(appId: String, context: Context, authority: String): Tencent =
            Tencent(appId, context.applicationContext ?: context)

        /** login() answers its listener directly, so a login result needs no further delivery. */
        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean =
            requestCode == Constants.REQUEST_LOGIN
    }
}
