/*
 * Lets the user write feedback text, send it, and keep an unsent draft. onCreate fills the editor
 * from the private preferences file "UserFeedbackActivity" under the key "editTextView". onDestroy
 * writes the trimmed text back to that key only while isSubmit is still false. A successful submit
 * sets isSubmit, so leaving through submit skips the save.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.net.RequestsUtil
import com.lanvilio.app.util.toast
import kotlinx.android.synthetic.main.activity_user_feedback.*

class UserFeedbackActivity : BaseActivity() {

    // Set only by a successful submit. onDestroy reads it to decide whether to write a draft.
    private var isSubmit = false

    companion object {
        fun startActivity(activity: BaseActivity) {
            activity.startActivity(Intent(activity, UserFeedbackActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_feedback)

        titleView!!.setFinishClickListener(this)
        titleView!!.setRightViewClickListener {
            // Trimmed text is checked empty first, then for more than 2048 characters. A
            // 2049-character input shows the too-long toast and is not sent.
            val inputStr = editTextView!!.text.toString().trim()
            if (inputStr.isEmpty()) {
                toast("输入内容为空!")
            } else if (inputStr.length > 2048) {
                toast("内容过长!")
            } else {
                isSubmit = true
                val userBasisData = UserBasisData.getInstance()
                // The request is only made when a UserBasisData instance exists. The toast and
                // finish below run either way.
                userBasisData?.let { RequestsUtil.feedback(it, inputStr) }
                toast("正在提交反馈")
                finish()
            }
        }

        // This uses the same file and key that onDestroy writes, so a draft left on the last exit
        // comes back here. The default is "" when nothing was saved.
        val sharedPreferences = getSharedPreferences("UserFeedbackActivity", MODE_PRIVATE)
        editTextView!!.setText(sharedPreferences?.getString("editTextView", ""))
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!isSubmit) {
            val edit = getSharedPreferences("UserFeedbackActivity", Context.MODE_PRIVATE).edit()
            // 未提交时保存已输入的内容
            val content = editTextView?.text.toString()
            edit.putString("editTextView", content.trim())
            edit.apply()
        }
    }
}
