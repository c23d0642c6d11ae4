/*
 * Checks the conditions for requesting a captcha.
 */
package com.lanvilio.app.util

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.net.Net

object LoginUtil {
    /**
     * There are three checks in order: network available, captcha field empty, phone number
     * well-formed. The first check that fails shows a toast and returns early.
     */
    fun getCaptcha(captchaView: MaterialTextView, phoneNumberVIew: TextInputEditText) {
        val phoneNumber = phoneNumberVIew.text.toString()
        if(!Net.isHaveNetwork()){
            toast("")
            return
        }
        if(captchaView.text.toString() != ""){
            toast("")
            return
        }
        if(!checkPhoneNumber(phoneNumber)){
            toast("手机号格式错误")
            return
        }
    }
}
