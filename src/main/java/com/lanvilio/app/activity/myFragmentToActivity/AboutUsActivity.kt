/*
 * Shows the about-us screen and sends taps on its rows to other screens, to a QQ share, or to a QQ
 * group link. onCreate sets the layout and passes the title bar's finish click to this activity.
 * onClick then checks the tapped view's id against each row in turn. Only the first matching row
 * acts.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.LinearLayoutCompat

import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.view.TitleView
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

class AboutUsActivity : BaseActivity() {
    companion object{
        fun startActivity(activity: BaseActivity) {
            activity.startActivity(Intent(activity,AboutUsActivity::class.java))
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)

        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // Each branch looks up its row and compares ids. A null view gives a null id, which
        // matches no row, so the tap does nothing.
        if (id == findViewById<LinearLayoutCompat>(R.id.businessCooperation).id) {
            BusinessCooperationActivity.startActivity(this)
        }
        else if (id == findViewById<LinearLayoutCompat>(R.id.recommendToFriends).id) {
            val title = "芒贝"
            val summary = "一款饮食记录app"
            // A new Tencent instance is made on each share tap. The bundle carries req_type 1 plus
            // the title, summary and app name, and the outcome goes to listener.
            val mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", applicationContext, "com.lanvilio.app")
            val params = Bundle()
            params.putInt("req_type", 1)
            params.putString("title", title)
            params.putString("summary", summary)
            params.putString("appName", "芒贝")
            mTencent.shareToQQ(this, params, listener)
        }
        else if (id == findViewById<LinearLayoutCompat>(R.id.userAgreement).id) {
            // This row and the next open the same screen. Only the title string passed in tells
            // them apart.
            UserAgreementActivity.startActivity(this,"用户协议")
        }
        else if (id == findViewById<LinearLayoutCompat>(R.id.wordHint).id) {
            UserAgreementActivity.startActivity(this,"名词解释")
        }
        else if (id == findViewById<LinearLayoutCompat>(R.id.feedback).id) {
            UserFeedbackActivity.startActivity(this)
        }
        else if (id == findViewById<LinearLayoutCompat>(R.id.toQQGroup).id) {
            joinQQGroup()
        }
    }

    private val listener: IUiListener =
        object : IUiListener {
            override fun onCancel() {
            }

            override fun onComplete(response: Any) {
            }

            override fun onWarning(i: Int) {
            }

            override fun onError(e: UiError) {
            }
        }

    /**
     * Puts the group key at the end of the encoded URL inside a QQ deep link and starts it in a
     * new task. It returns true once the activity starts. It returns false if starting throws,
     * such as when no app can handle the link. onClick ignores the result.
     */
    private fun joinQQGroup(): Boolean {
        val key = "YOUR_QQ_GROUP_KEY"
        val intent = Intent()
        intent.data = Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D$key")
        // 此Flag可根据具体产品需要自定义，如设置，则在加群界面按返回，返回手Q主界面，不设置，按返回会返回到呼起产品界面
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            startActivity(intent)
            true
        } catch (e: Exception) {
            // 未安装手Q或安装的版本不支持
            false
        }
    }
}
