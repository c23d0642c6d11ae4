/*
 * Creates a custom exercise entry from a name and an energy value typed by the user, and then
 * closes. Checks run in order: blank name, blank energy, then isDouble on the energy text. The
 * first failing check shows a toast and stops.
 */
package com.lanvilio.app.activity.recordFragmentToActivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.MotionProject
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.util.isDouble
import com.lanvilio.app.util.toast
import kotlinx.android.synthetic.main.activity_create_motin_project.*

class CreateMotionProjectActivity : BaseActivity() {
    companion object {
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, CreateMotionProjectActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_motin_project)
        titleView.setFinishClickListener(this)
        titleView.setRightViewClickListener {
            val motionName = projectNameText.text.toString()
            val caloriesBurned = caloriesBurnedText.text.toString()
            // Trimming is used only for the blank check. The name is stored as typed, including
            // any surrounding spaces.
            if (motionName.trim() == "") {
                toast("请输入运动名")
            } else if (caloriesBurned.trim() == "") {
                toast("请输入运动消耗的能量")
            } else {
                if (!caloriesBurned.isDouble()) {
                    toast("消耗的能量请输入数字")
                } else {
                    // The !! throws when no UserBasisData instance exists. Otherwise the entry is
                    // inserted and the screen finishes.
                    val motionProject = MotionProject.createDefaultInstance(
                        UserBasisData.getInstance()!!, motionName, caloriesBurned.toDouble()
                    )
                    motionProject.insert()
                    finish()
                }
            }
        }
    }
}
