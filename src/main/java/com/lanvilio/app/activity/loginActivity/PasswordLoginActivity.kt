/*
 * Signs in with a phone number and a password. A click on userNameView runs login, which checks
 * the network, the phone format and the password in that order, stopping with a toast at the first
 * failure. It then hides the keyboard, shows a loading popup and calls
 * RequestsUtil.loginFromPhonePassword with the MD5 of the password. A click on toForgetPassword
 * opens ForgetPasswordActivity instead.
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
import com.lanvilio.app.util.toast
import com.lanvilio.app.view.test.LoadPopupWindow
import kotlinx.android.synthetic.main.activity_password_login.*

class PasswordLoginActivity : BaseActivity() {


    companion object {

        /**
         * 启动此活动
         * @param activity 上下文
         */
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, PasswordLoginActivity::class.java)
            activity.startActivity(intent)
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_password_login)
        titleView.setFinishClickListener(this)
    }


    /**
     * 事件处理
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            toForgetPassword.id -> {
                ForgetPasswordActivity.startActivity(this)
            }
            userNameView.id -> login()
        }
    }


    /**
     * 点击后的逻辑执行
     */
    private fun login() {
        //获取文本数据
        val phoneNumber = phoneNumberVIew.text.toString()
        val password = this.password.text.toString()
        //无网络时 退出
        if (!Net.isHaveNetwork()) {
            toast("网络连接错误!")
            return
        }

        if (!checkPhoneNumber(phoneNumber)) {
            toast("手机号格式错误")
            return
        }

        // Going by the toast text, a password shorter than six characters fails here.
        if (!checkPassword(password)) {
            toast("密码最少为6位")
            return
        }


        // Hashing happens only after every check passes, and only the hash goes to the request.
        val md5 = createPasswordMd5(password)
        // 关闭输入法
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)


        //显示加载动画
        val loadPopupWindow = LoadPopupWindow(this)
        val view = window.decorView
        // The popup is passed into the request call, and this method never closes it.
        loadPopupWindow.showAsDropDown(view)


        RequestsUtil.loginFromPhonePassword(phoneNumber, md5, loadPopupWindow)
    }


}
