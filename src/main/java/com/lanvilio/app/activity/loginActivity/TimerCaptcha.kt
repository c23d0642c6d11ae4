/*
 * Counts down on the captcha button. executeTask recomputes the remaining seconds from the shared
 * deadline every 100 ms and hands the button and its text to updateUi through toUpdateUi. It stops
 * when the time runs out or the activity finishes.
 */
package com.lanvilio.app.activity.loginActivity

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.util.UiTask

import kotlinx.coroutines.delay

class TimerCaptcha(private val activity: BaseActivity, private val clickGetCaptchaTime: ClickGetCaptchaTime, private val isClick: Boolean = true) : UiTask<Pair<MaterialTextView, String>, Unit>() {

    override suspend fun executeTask() {
        //第一次点击获取验证码
        if (isClick && (clickGetCaptchaTime.time - System.currentTimeMillis()) / 1000 < 0){
            clickGetCaptchaTime.time = System.currentTimeMillis() + 60000
        }
        //拿到获取验证码控件
        val getCaptchaView: MaterialTextView = activity.findViewById(R.id.getCaptchaView)

        while (!activity.isFinishing){
            // Truncates, e.g. 59,950 ms left shows 重新获取 59s.
            val time = (clickGetCaptchaTime.time - System.currentTimeMillis()) / 1000

            //如果经过了60s
            if (time <= 0){
                toUpdateUi(getCaptchaView to "获取验证码")
                break
            }

            //没经过60s
            toUpdateUi(getCaptchaView to "重新获取 ${time}s")
            delay(100)
        }
    }

    override fun updateUi(uiParams: Pair<MaterialTextView, String>) {
        val (getCaptchaView, text) = uiParams
        getCaptchaView.text = text
    }

    class ClickGetCaptchaTime(var time: Long = -1)
}
