/*
 * Signs in with an SMS captcha or with QQ, and links to password login. The captcha path mirrors
 * ForgetPasswordActivity: getCaptcha starts TimerCaptcha and asks RequestsUtil for a code, and
 * login validates the phone number and code before sending them. QQ login goes through the Tencent
 * SDK. A click calls Tencent.login with loginListener, and the SDK's result comes back through
 * onActivityResult, which forwards it to that listener. A JSONObject response leads to qqLogin.
 * Every server call receives the companion-held timer state, which is separate from the one in
 * ForgetPasswordActivity.
 */
package com.lanvilio.app.activity.loginActivity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.net.Net
import com.lanvilio.app.net.RequestsUtil
import com.lanvilio.app.util.checkPhoneNumber
import com.lanvilio.app.util.isLong
import com.lanvilio.app.util.printlnDebug
import com.lanvilio.app.util.toast
import com.lanvilio.app.view.test.LoadPopupWindow
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import kotlinx.android.synthetic.main.activity_phone_number_login.*
import org.json.JSONObject

class PhoneNumberLoginActivity : BaseActivity() {


    companion object {
        /**
         * It lives in the companion object, so it is kept across instances of this screen and
         * shared by the captcha, phone and QQ login paths.
         */
        private var clickGetCaptchaTime = TimerCaptcha.ClickGetCaptchaTime()

        /**
         * 启动此活动
         * @param activity 上下文
         */
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, PhoneNumberLoginActivity::class.java)
            activity.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_number_login)
        titleView.setFinishClickListener(this)


        TimerCaptcha(this, clickGetCaptchaTime, false).execute()
    }


    /**
     * 事件处理
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            getCaptchaView.id -> getCaptcha()
            toPasswordLogin.id -> PasswordLoginActivity.startActivity(this)
            userNameView.id -> login()
            // Each click creates a new Tencent instance with the package name, and the login
            // result for scope "all" goes to loginListener.
            qqLoginView.id -> Tencent.createInstance("YOUR_QQ_APP_ID", applicationContext, "com.lanvilio.app").login(this, "all", loginListener)
        }
    }

    /**
     * 点击后的逻辑执行
     */
    private fun getCaptcha() {
        //获取文本数据
        val phoneNumber = phoneNumberVIew.text.toString()

        //无网络时 退出
        if (!Net.isHaveNetwork()) {
            toast("网络连接错误!")
            return
        }

        //正在执行动画 退出
        if (getCaptchaView.text.toString() != "获取验证码") {
            toast("每次获取验证码需间隔60s")
            return
        }

        //手机号码检测
        if (!checkPhoneNumber(phoneNumber)) {
            toast("手机号格式错误")
            return
        }

        //启动倒计时
        TimerCaptcha(this, clickGetCaptchaTime).execute()

        //网络连接
        captcha.requestFocus()
        RequestsUtil.getCaptchaFromPhoneLogin(phoneNumber, clickGetCaptchaTime)
    }


    /**
     * 点击后的逻辑执行
     */
    private fun login() {
        //获取文本数据
        val phoneNumber = phoneNumberVIew.text.toString()
        val captchaCode = captcha.text.toString()


        //无网络时 退出
        if (!Net.isHaveNetwork()) {
            toast("网络连接错误!")
            return
        }

        // Here the phone number is checked by isLong plus an exact length of 11 rather than by
        // checkPhoneNumber. A 10-character entry is rejected on length alone.
        if (!isLong(phoneNumber) || phoneNumber.length != 11) {
            toast("手机号格式错误")
            return
        }

        if (!isLong(captchaCode) || captchaCode.length != 4) {
            toast("验证码格式错误")
            return
        }

        //关闭输入法
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        //显示加载动画
        val loadPopupWindow = LoadPopupWindow(this)
        val view = window.decorView
        loadPopupWindow.showAsDropDown(view)

        // Unlike the password login call, this one also receives the activity itself.
        RequestsUtil.loginFromPhoneCaptcha(this, phoneNumber, captchaCode, clickGetCaptchaTime, loadPopupWindow)
    }



    private val loginListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            // Responses of any other type are ignored: no toast, no popup and no request.
            if (response is JSONObject) {
                val qqInfo = QQInfo.getQQInfo(response)
                qqLogin(qqInfo)
                printlnDebug("onComplete-----$response")
            }
        }

        override fun onError(error: UiError?) {
            // Each callback wraps its toast in runOnUiThread, so it does not depend on the thread
            // the SDK calls back on.
            runOnUiThread { toast("请求qq登录失败: onError") }
        }

        override fun onCancel() {
            runOnUiThread { toast("请求qq登录失败: onCancel") }
        }

        override fun onWarning(code: Int) {
            // The warning code is passed straight to toast as an Int.
            runOnUiThread { toast(code) }
        }

    }


    /**
     * 逻辑执行
     */
    private fun qqLogin(qqInfo: QQInfo) {
        //关闭输入法
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        //显示加载动画
        val loadPopupWindow = LoadPopupWindow(this)
        val view = window.decorView
        loadPopupWindow.showAsDropDown(view)

        // Only the openid from the parsed QQInfo is sent, together with the shared timer state and
        // the loading popup.
        RequestsUtil.loginFromQQ(this, qqInfo.openid, clickGetCaptchaTime, loadPopupWindow)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == com.tencent.connect.common.Constants.REQUEST_LOGIN)
            // The SDK's login result reaches loginListener only through this forward.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener)
        else {
            // Any other request code also ends here, so a result from an unrelated request shows
            // this QQ failure toast too.
            runOnUiThread { toast("请求qq登录失败: 11101") }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


}
