/*
 * Holds one QQ login result as string fields and mirrors it to a private SharedPreferences file
 * named QQInfo, with one key per field named after the property. getQQInfo(JSONObject) builds a
 * logged-in instance from a JSON login response and writes it through save(), while getQQInfo()
 * later rebuilds an instance from that file. Both paths use ApplicationController.context, so that
 * context must be set before either is called. The property names double as storage keys, so
 * renaming one stops values already saved from being read back.
 */
package com.lanvilio.app.activity.loginActivity

import android.content.Context

import com.lanvilio.app.base.ApplicationController

import org.json.JSONObject

/**
 * Every field has a default of false or an empty string, so a fresh instance equals what reading
 * an empty preferences file yields.
 */
data class QQInfo(var isLogin:Boolean=false,
                  var ret: String = "",
                  var openid: String = "",
                  var access_token: String = "",
                  var pay_token: String = "",
                  var expires_in: String = "",
                  var code: String = "",
                  var proxy_code: String = "",
                  var proxy_expires_in: String = "",
                  var pf: String = "",
                  var pfkey: String = "",
                  var msg: String = "",
                  var login_cost: String = "",
                  var query_authority_cost: String = "",
                  var authority_cost: String = "",
                  var expires_time: String = "") {
    companion object {

        /**
         * Reads every field back from the preferences file without touching JSON. On first launch
         * or after the file is cleared, no key exists, and the defaults give isLogin false with
         * all strings empty.
         */
        fun getQQInfo(): QQInfo {

            val sharedPreferences =
                ApplicationController.context.getSharedPreferences("QQInfo", Context.MODE_PRIVATE)
            val qqInfo = QQInfo()

            qqInfo.isLogin = sharedPreferences.getBoolean("isLogin", false)
            // The elvis keeps the property non-null, because getString is declared to return a
            // nullable String.
            qqInfo.ret = (sharedPreferences.getString("ret", "") ?: "")
            qqInfo.openid = (sharedPreferences.getString("openid", "") ?: "")
            qqInfo.access_token = (sharedPreferences.getString("access_token", "") ?: "")
            qqInfo.pay_token = (sharedPreferences.getString("pay_token", "") ?: "")
            qqInfo.expires_in = (sharedPreferences.getString("expires_in", "") ?: "")
            qqInfo.code = (sharedPreferences.getString("code", "") ?: "")
            qqInfo.proxy_code = (sharedPreferences.getString("proxy_code", "") ?: "")
            qqInfo.proxy_expires_in = (sharedPreferences.getString("proxy_expires_in", "") ?: "")
            qqInfo.pf = (sharedPreferences.getString("pf", "") ?: "")
            qqInfo.pfkey = (sharedPreferences.getString("pfkey", "") ?: "")
            qqInfo.msg = (sharedPreferences.getString("msg", "") ?: "")
            qqInfo.login_cost = (sharedPreferences.getString("login_cost", "") ?: "")
            qqInfo.query_authority_cost = (sharedPreferences.getString("query_authority_cost", "") ?: "")
            qqInfo.authority_cost = (sharedPreferences.getString("authority_cost", "") ?: "")
            qqInfo.expires_time = (sharedPreferences.getString("expires_time", "") ?: "")
            return qqInfo


        }

        /**
         * Builds a logged-in instance from a login response. Android's getString throws
         * JSONException when a key is absent, so the response must carry all fifteen keys.
         * Non-string values come back in string form, so a numeric ret of 0 is stored as "0".
         */
        fun getQQInfo(jsonObject: JSONObject): QQInfo {


            val qqInfo = QQInfo()

            qqInfo.isLogin = true
            qqInfo.ret = (jsonObject.getString("ret") ?: "")
            qqInfo.openid = (jsonObject.getString("openid") ?: throw Exception("openid不存在!"))
            qqInfo.access_token = (jsonObject.getString("access_token") ?: "")
            qqInfo.pay_token = (jsonObject.getString("pay_token") ?: "")
            qqInfo.expires_in = (jsonObject.getString("expires_in") ?: "")
            qqInfo.code = (jsonObject.getString("code") ?: "")
            qqInfo.proxy_code = (jsonObject.getString("proxy_code") ?: "")
            qqInfo.proxy_expires_in = (jsonObject.getString("proxy_expires_in") ?: "")
            qqInfo.pf = (jsonObject.getString("pf") ?: "")
            qqInfo.pfkey = (jsonObject.getString("pfkey") ?: "")
            qqInfo.msg = (jsonObject.getString("msg") ?: "")
            qqInfo.login_cost = (jsonObject.getString("login_cost") ?: "")
            qqInfo.query_authority_cost = (jsonObject.getString("query_authority_cost") ?: "")
            qqInfo.authority_cost = (jsonObject.getString("authority_cost") ?: "")
            qqInfo.expires_time = (jsonObject.getString("expires_time") ?: "")


            // Saving only after every field has parsed means a response that throws above leaves
            // the previously stored login unchanged.
            qqInfo.save()

            return qqInfo
        }
    }

    /**
     * Writes all sixteen values through one editor. apply updates the in-memory preferences at
     * once, so a getQQInfo() call straight after in the same process reads the new values.
     */
    fun save() {
        ApplicationController.context.getSharedPreferences("QQInfo", Context.MODE_PRIVATE).edit().run {
            // Inside run the receiver is the Editor, so this@QQInfo is needed to reach the data
            // class fields.
            putBoolean("isLogin", this@QQInfo.isLogin)
            putString("ret", this@QQInfo.ret)
            putString("openid", this@QQInfo.openid)
            putString("access_token", this@QQInfo.access_token)
            putString("pay_token", this@QQInfo.pay_token)
            putString("expires_in", this@QQInfo.expires_in)
            putString("code", this@QQInfo.code)
            putString("proxy_code", this@QQInfo.proxy_code)
            putString("proxy_expires_in", this@QQInfo.proxy_expires_in)
            putString("pf", this@QQInfo.pf)
            putString("pfkey", this@QQInfo.pfkey)
            putString("msg", this@QQInfo.msg)
            putString("login_cost", this@QQInfo.login_cost)
            putString("query_authority_cost", this@QQInfo.query_authority_cost)
            putString("authority_cost", this@QQInfo.authority_cost)
            putString("expires_time", this@QQInfo.expires_time)
            apply()
        }
    }
}
