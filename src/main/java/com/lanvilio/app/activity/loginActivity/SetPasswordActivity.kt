/*
 * Drives a screen that either sets a password or binds a phone number, picking the mode by
 * comparing its title with 绑定手机号 or 密码设定. The captcha button runs getCaptcha and the confirm
 * button runs ok. Each of them checks the network and the field formats before calling
 * RequestsUtil. The 60-second captcha cooldown is a deadline kept in the companion object and
 * shared with TimerCaptcha, so it carries over when the screen is reopened.
 */
package com.lanvilio.app.activity.loginActivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.net.Net
import com.lanvilio.app.net.RequestsUtil
import com.lanvilio.app.util.checkPassword
import com.lanvilio.app.util.checkPhoneNumber
import com.lanvilio.app.util.isLong
import com.lanvilio.app.util.toast
import com.lanvilio.app.util.createPasswordMd5
import com.lanvilio.app.view.TitleView
import com.lanvilio.app.view.test.LoadPopupWindow

//上一次使用的标题，没有传入标题时作为默认值
private var def = ""

class SetPasswordActivity : BaseActivity() {
    private val title: String = BaseActivity.getDataAndDelete("title", def) as String

    /**
     * Copying the resolved title into def lets a later instance opened with no title fall back to
     * this one.
     */
    init {
        def = title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)

        //设置Activity 标题
        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
        findViewById<TitleView>(R.id.titleView).findViewById<MaterialTextView>(R.id.title).text = title
        // Only the 绑定手机号 mode changes the password field hint; other titles keep the layout's
        // hint.
        if (title == "绑定手机号"){
            findViewById<TextInputEditText>(R.id.password).hint = "请输入密码"
        }

        //开始倒计时，如果之前点击了获取验证码则继续倒计时，如果没有点击则不动
        TimerCaptcha(this, clickGetCaptchaTime, false).execute()
    }

    override fun onClick(v: View?) {
        when(v?.id){
            findViewById<MaterialTextView>(R.id.getCaptchaView).id ->{
                getCaptcha()
            }
            findViewById<MaterialTextView>(R.id.ok).id ->{
                ok()
            }
        }
    }

    /**
     * 获取验证码
     */
    private fun getCaptcha() {
        val userBasisData = UserBasisData.getInstance() ?: return
        val phoneNumber = findViewById<TextInputEditText>(R.id.phoneNumberVIew).text.toString()
        if (Net.isHaveNetwork()){
            // The button's own text marks the cooldown: any text other than 获取验证码 means a
            // countdown is showing.
            if (findViewById<MaterialTextView>(R.id.getCaptchaView).text.toString() != "获取验证码"){
                toast("每次获取验证码需间隔60s")
            }else {
                //如果手机号对了
                if (checkPhoneNumber(phoneNumber)){
                    // In 密码设定 mode the number must also equal the account's stored number. A
                    // mismatch shows the same message as a bad format.
                    if (phoneNumber != userBasisData.user_phone_number && title == "密码设定")
                        toast("手机号格式错误!")
                    else {
                        //到这手机号对了，开始倒计时
                        TimerCaptcha(this, clickGetCaptchaTime).execute()

                        //验证码输入框获取焦点
                        findViewById<TextInputEditText>(R.id.captcha).apply {
                            requestFocus()
                        }

                        //向服务器发起获取验证码
                        //绑定手机号
                        if (title == "绑定手机号"){
                            RequestsUtil.getCaptchaFromBingPhoneNumber(UserBasisData.getInstance()!!, phoneNumber, clickGetCaptchaTime)
                        }
                        //密码设定
                        else if (title == "密码设定"){
                            RequestsUtil.getCaptchaFromSetPassword(UserBasisData.getInstance()!!, clickGetCaptchaTime)
                        }
                    }
                }else {
                    toast("手机号格式错误!")
                }
            }
        }else {
            toast("网络连接错误!")
        }
    }

    private fun ok() {
        //获取用户信息
        val userBasisData = UserBasisData.getInstance() ?: return

        //获取输入的手机号
        val phoneNumber = findViewById<TextInputEditText>(R.id.phoneNumberVIew).text.toString().trim()
        val captcha = findViewById<TextInputEditText>(R.id.captcha).text.toString().trim()
        val password = findViewById<TextInputEditText>(R.id.password).text.toString().trim()
        val passwordMd5 = createPasswordMd5(password)

        //先查看网络
        if (Net.isHaveNetwork()){
            if (!checkPhoneNumber(phoneNumber)){
                toast("手机号格式错误")
            }
            //如果是设置密码页面
            else if (phoneNumber != userBasisData.user_phone_number && title == "密码设定"){
                toast("手机号格式错误!")
            }
            else if (!checkPassword(password)){
                toast("密码最少为6位")
            }
            else if (!isLong(captcha) || captcha.length != 4){
                toast("验证码格式错误")
            }else {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                //loading界面
                val loadPopupWindow = LoadPopupWindow(this)
                // Nothing in this method dismisses the popup; it is passed on to setPassword
                // together with the activity.
                loadPopupWindow.showAsDropDown(window.decorView)
                //向服务器上传信息
                RequestsUtil.setPassword(this, userBasisData, phoneNumber, captcha, passwordMd5, clickGetCaptchaTime, loadPopupWindow)
            }
        }else {
            toast("网络连接错误!")
        }
    }

    companion object {
        /**
         * Held in the companion so every instance and every TimerCaptcha share one deadline; its
         * default time of -1 means the captcha was never requested.
         */
        private var clickGetCaptchaTime = TimerCaptcha.ClickGetCaptchaTime()   //点击获取验证码需要等待的时间

        fun startActivity(activity: Activity?) {
            // A null caller throws a plain Exception instead of being ignored.
            if (activity == null) throw Exception("空指针错误, activity不存在")
            activity.startActivity(Intent(activity, SetPasswordActivity::class.java))
        }
    }

}
