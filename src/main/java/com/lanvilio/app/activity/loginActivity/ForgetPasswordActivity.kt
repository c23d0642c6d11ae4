/*
 * Resets a password by phone number in two steps: request an SMS captcha, then submit the phone
 * number, the captcha and a new password. Each step checks the network and the input locally,
 * stops with a toast at the first failure, and then hands off to RequestsUtil along with the
 * companion-held timer state. Because that state outlives any one instance, a reopened screen
 * passes TimerCaptcha the same data as before.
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
import com.lanvilio.app.util.checkPassword
import com.lanvilio.app.util.checkPhoneNumber
import com.lanvilio.app.util.createPasswordMd5
import com.lanvilio.app.util.isLong
import com.lanvilio.app.util.toast
import com.lanvilio.app.view.test.LoadPopupWindow
import kotlinx.android.synthetic.main.activity_forget_password.*

class ForgetPasswordActivity : BaseActivity() {


    companion object {
        /**
         * This is shared by every instance of this screen. PhoneNumberLoginActivity keeps its own
         * separate one.
         */
        private var clickGetCaptchaTime = TimerCaptcha.ClickGetCaptchaTime()

        /**
         * 启动此活动
         * @param activity 上下文
         */
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, ForgetPasswordActivity::class.java)
            activity.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_forget_password)
        // After setup, onCreate runs TimerCaptcha on the shared state with false as the third
        // argument, while the click path leaves that argument at its default.
        titleView.setFinishClickListener(this)

        //启动倒计时
        TimerCaptcha(this, clickGetCaptchaTime, false).execute()
    }


    /**
     * 事件处理
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            getCaptchaView.id -> getCaptcha()
            ok.id -> ok()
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
            // While a countdown runs, the button label differs from the idle text, so repeat
            // requests are refused inside the 60 s window.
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
        // Focus moves to the captcha field first, so the user can type the code without tapping
        // it.
        RequestsUtil.getCaptchaFromResetPassword(phoneNumber, clickGetCaptchaTime)
    }

    /**
     * 点击后的逻辑处理
     */
    private fun ok() {
        //获取输入的文本
        val phoneNumber = phoneNumberVIew.text.toString()
        val cap = captcha.text.toString()
        val password = this.password.text.toString()
        // The password is hashed before any check. Only the hash is passed on to RequestsUtil.
        val md5 = createPasswordMd5(password)

        //无网络时 退出
        if (!Net.isHaveNetwork()) {
            toast("网络连接错误!")
            return
        }

        //手机号码检测
        if (!checkPhoneNumber(phoneNumber)) {
            toast("手机号格式错误")
            return
        }

        //密码检测
        if (!checkPassword(password)) {
            toast("密码最少为6位")
            return
        }

        //验证码检测
        if (!isLong(cap) || cap.length != 4) {
            // The captcha must be exactly four characters and also pass isLong. "123" lands here
            // on length alone.
            toast("验证码格式错误")
            return
        }

        //关闭输入法
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        //显示加载动画
        val loadPopupWindow = LoadPopupWindow(this)
        val view = window.decorView
        // The loading popup is anchored to the window's decor view and handed to RequestsUtil.
        // Nothing in this class dismisses it.
        loadPopupWindow.showAsDropDown(view)

        //网络连接
        RequestsUtil.resetPassword(phoneNumber, cap, md5, clickGetCaptchaTime, loadPopupWindow)

    }


}
