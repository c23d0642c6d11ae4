/*
 * Shows account settings. The labels for the password row and for QQ binding are refreshed in
 * onResume from the QQInfo login state and the cached UserBasisData. Tapping the password row has
 * two outcomes. With no UserBasisData, it opens phone-number login. Otherwise it saves the row's
 * current label under "title" with setData and opens the password screen. Since onResume always
 * runs before the user can tap, the saved label is the one on screen.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.activity.loginActivity.QQInfo
import com.lanvilio.app.activity.loginActivity.SetPasswordActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.view.TitleView

class AccountSettingsActivity : BaseActivity() {
    companion object{
        fun startActivity(activity: BaseActivity) {
            activity.startActivity(Intent(activity,AccountSettingsActivity::class.java))
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_settings)
        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
    }
    override fun onClick(v: View?) {
        val id = v?.id
        if (id == findViewById<RelativeLayout>(R.id.passwordSettingView).id) {
            // A null UserBasisData instance counts as not logged in.
            if (UserBasisData.getInstance()==null) {
                PhoneNumberLoginActivity.startActivity(this)
            }else{
                // setData runs before the next screen starts, so "title" already holds 绑定手机号 or
                // 密码设定 when SetPasswordActivity opens.
                setData("title",findViewById<MaterialTextView>(R.id.passwordSettingTextView).text.toString())
                SetPasswordActivity.startActivity(this)
            }
        }
        else if (id == findViewById<RelativeLayout>(R.id.weChatView).id) {

        }
        else if (id == findViewById<RelativeLayout>(R.id.qqView).id) {

        }
    }

    override fun onResume() {
        super.onResume()

        //改变密码设定的显示文字
        val passwordSettingTextView:MaterialTextView = findViewById(R.id.passwordSettingTextView)
        // For a QQ login, a missing user or an empty or null phone number (null becomes "") shows
        // 绑定手机号. Any other case shows 密码设定.
        if (QQInfo.getQQInfo().isLogin) {
            passwordSettingTextView.text = if ((UserBasisData.getInstance()?.user_phone_number ?: "")=="") "绑定手机号" else "密码设定"
        } else {
            passwordSettingTextView.text = "密码设定"
        }

        //改变qq绑定的显示文字
        val qqViewTextView:MaterialTextView = findViewById(R.id.qqViewText)
        // Shows 已绑定 only when open_id is non-null and non-empty. A null user instance also gives
        // 未绑定.
        qqViewTextView.text = if ((UserBasisData.getInstance()?.open_id ?: "")!="") "已绑定" else "未绑定"
    }
}
