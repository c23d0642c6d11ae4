/*
 * Settings screen whose click handler routes each row. Account settings opens only when a
 * UserBasisData instance exists, otherwise login opens. The other rows clear the cache, open the
 * app store page or sign out. onCreate hides the sign-out row when no user data is present.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.lanvilio.app.R
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.base.ActivityCollector
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.util.toast
import kotlinx.android.synthetic.main.activity_set_up.*

/**
 * 设置
 */
class SetUpActivity : BaseActivity() {

    companion object {
        fun startActivity(activity: BaseActivity) {
            activity.startActivity(Intent(activity, SetUpActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_up)
        titleView.setFinishClickListener(this)

        if (UserBasisData.getInstance()==null)signOutShow.visibility=View.GONE

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            accountSetUp.id -> {
                if (UserBasisData.getInstance() == null) {
                    PhoneNumberLoginActivity.startActivity(this)
                } else {
                    AccountSettingsActivity.startActivity(this)
                }
            }
            clearCache.id -> {
                // listFiles returns null if the directory cannot be read, and then nothing is
                // deleted; the success toast shows either way.
                cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                toast("清除缓存成功!")
            }
            toScore.id -> {
                //打开应用商店
                try {
                    val marketLaunchIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                    )
                    marketLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(marketLaunchIntent)
                } catch (e: Exception) {
                    Toast.makeText(
                        this,
                        "您的手机没有安装Android应用市场",
                        Toast.LENGTH_SHORT
                    ).show()
                    e.printStackTrace()
                }
            }
            signOut.id -> {
                AllUserData.clearAllData()
                ImageData.clearAllData()
                getDir("", 0).deleteOnExit()

                // Local user and image data are cleared before ActivityCollector.finishAllToLogin
                // runs.
                ActivityCollector.finishAllToLogin()
            }
        }
    }

}
