/*
 * Lets the user add exercise for a chosen date, through two tabs over a ViewPager2 and a title bar
 * button that opens CreateMotionProjectActivity. startActivity stores the date in the shared
 * companion field recordCalendar before launching. The tab labels by position must match Pager's
 * two pages.
 */
package com.lanvilio.app.activity.recordFragmentToActivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.material.tabs.TabLayoutMediator
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import kotlinx.android.synthetic.main.activity_add_motion.*
import java.util.Calendar

class AddMotionActivity : BaseActivity() {

    companion object {
        fun startActivity(activity: Activity, recordCalendar: Calendar) {
            // recordCalendar is lateinit, so reading it before any startActivity call throws
            // UninitializedPropertyAccessException.
            this.recordCalendar = recordCalendar
            activity.startActivity(Intent(activity, AddMotionActivity::class.java))
        }

        lateinit var recordCalendar: Calendar
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_motion)
        titleView!!.setFinishClickListener(this)
        titleView!!.setRightViewClickListener {
            CreateMotionProjectActivity.startActivity(this)
        }
        viewPager!!.adapter = Pager(this)
        // Labels 0 and 1 match Pager's getItemCount of 2. Any other position throws.
        TabLayoutMediator(tabLayout!!, viewPager!!) { tab, position ->
            when (position) {
                0 -> {
                    tab.text = "常见"
                }

                1 -> {
                    tab.text = "我的"
                }

                else -> {
                    throw Exception("不可能的错误: $position")
                }
            }
        }.attach()
    }
}
