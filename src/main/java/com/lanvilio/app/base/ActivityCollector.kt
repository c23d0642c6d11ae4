/*
 * Keeps a process-wide list of live activities. BaseActivity adds each one in onCreate and removes
 * it in onDestroy, so this list can finish every screen at once and then open either the login
 * page or the main page.
 */
package com.lanvilio.app.base

import android.app.Activity
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity

class ActivityCollector {
    companion object {
        private val activityList = mutableListOf<Activity>()

        // 添加活动
        fun addActivity(activity: Activity) {
            activityList.add(activity)
        }

        // 移除活动
        fun removeActivity(activity: Activity) {
            activityList.remove(activity)
        }

        // 销毁所有活动
        fun finishAll() {
            for (activity in activityList) {
                if (!activity.isFinishing) {
                    activity.finish()
                }
            }
        }

        fun finishAllToLogin() {
            finishAll()
            // finish() does not empty the list, so first() still supplies a context here; first()
            // throws if no activity was ever tracked.
            PhoneNumberLoginActivity.startActivity(activityList.first())
            activityList.clear()
        }

        fun finishAllToMain() {
            finishAll()
            MainActivity.startActivity(activityList.first())
            activityList.clear()
        }
    }
}
