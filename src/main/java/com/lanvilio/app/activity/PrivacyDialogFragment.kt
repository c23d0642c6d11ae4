/*
 * Shows a consent dialog that holds the hosting activity and a callback stored in the companion.
 * The companion show stores the callback and adds a new instance to the activity's fragment
 * manager. onStart then sizes the window, blocks cancelling, and wires the read-agreement link,
 * the tick row, and the cancel and confirm buttons. Tapping the row flips privacyOk and recolors
 * the tick, its label and the confirm text; confirm calls the stored callback only while privacyOk
 * is true and otherwise shows a toast, while cancel dismisses the dialog and finishes the
 * activity.
 */
package com.lanvilio.app.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.myFragmentToActivity.UserAgreementActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.util.toast

// 隐私协议要求
//1、可以看到清晰的政策内容
//2、可以拒绝政策内容的选择，直接关掉APP
//3、阅读完政策内容有明确的同意进行操作
// 隐私协议弹窗
class PrivacyDialogFragment(private val activity: BaseActivity) : DialogFragment() {
    /**
     * Starts unticked for each new instance, so the user must tap the row once before confirm will
     * call back.
     */
    private var privacyOk = false
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_privacy, container, false)
    }

    override fun onStart() {
        super.onStart()

        //让对话框背景全屏
        val params = dialog?.window?.attributes
        // Full width and content height. Because the dialog cannot be cancelled by back press or
        // by an outside touch, the user can only leave through the cancel or confirm buttons.
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
        dialog?.window?.attributes = params
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)

        //阅读用户协议
        view?.findViewById<MaterialTextView>(R.id.read)!!.setOnClickListener {
            UserAgreementActivity.startActivity(activity, "用户协议")
        }

        //勾选或取消勾选同意协议
        view?.findViewById<LinearLayoutCompat>(R.id.linearLayout)!!.setOnClickListener {
            // Each branch applies the look of the state being entered: if the box was ticked it
            // turns grey, otherwise green, and only then does privacyOk flip.
            if (privacyOk) {
                view?.findViewById<AppCompatImageView>(R.id.linearLayoutImageView)!!
                    .setImageResource(R.drawable.image_ok_747474)
                view?.findViewById<MaterialTextView>(R.id.linearLayoutTextView)!!
                    .setTextColor(Color.parseColor("#747474"))
                view?.findViewById<MaterialTextView>(R.id.ok)!!.setTextColor(Color.parseColor("#747474"))
            } else if (!privacyOk) {
                view?.findViewById<AppCompatImageView>(R.id.linearLayoutImageView)!!
                    .setImageResource(R.drawable.image_ok_91dec4)
                view?.findViewById<MaterialTextView>(R.id.linearLayoutTextView)!!
                    .setTextColor(Color.parseColor("#00B176"))
                view?.findViewById<MaterialTextView>(R.id.ok)!!.setTextColor(Color.parseColor("#00B176"))
            }
            privacyOk = !privacyOk
        }

        //注册提示
        view?.findViewById<MaterialTextView>(R.id.longText)!!.text =
            "      在此特别提醒您, 在注册成为芒贝用户之前, 请认真阅读 <服务协议和隐私政策>，确保您充分理解本协议中各条款。请您审慎阅读并选择接受或不接受本协议。您同意并点击确认本协议条款且完成注册程序后，才能成为芒贝的正式注册用户，并享受芒贝的各类服务,若您不同意本协议，或对本协议中的条款存在任何疑问，请您立即停止芒贝程序，并可以选择不使用本APP服务。"
        setCancel()
        setOk()
    }

    private fun setCancel() {
        view?.findViewById<MaterialTextView>(R.id.cancel)!!.setOnClickListener {
            dismiss()
            // Finishing the host activity on refusal means the app cannot be used without consent.
            activity.finish()
        }
    }

    private fun setOk() {
        view?.findViewById<MaterialTextView>(R.id.ok)!!.setOnClickListener {
            if (privacyOk) {
                // The dialog is passed in so the caller decides when to dismiss it.
                func(this)
            } else if (!privacyOk) {
                "请先勾选同意服务协议和隐私政策".toast()
            }

        }
    }

    private fun show() {
        this.show(activity.supportFragmentManager, "PrivacyDialogFragment")
    }

    companion object {
        /**
         * Held in the companion, so one callback is shared by all instances and each show call
         * replaces it.
         */
        private lateinit var func: (PrivacyDialogFragment) -> Unit

        fun show(activity: BaseActivity, func: (PrivacyDialogFragment) -> Unit) {
            this.func = func
            PrivacyDialogFragment(activity).show()
        }

    }
}
